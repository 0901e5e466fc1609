/*
 * A lazily created singleton holds the config. setLanguage writes straight to PrefsStore once the
 * config is present and otherwise queues a retry. The stored key is namespaced by a formatted form
 * of the API key. getLanguageProvider returns a provider that reads that key on each call, or
 * before configuration one that warns and returns null.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * User-preference store for the language setting; the active config is assigned in onConfigure,
 * and requests made before that are deferred onto a pending-actions list.
 */
class PreferenceService extends SdkLifecycleModule {
    private static PreferenceService instance = null;
    private SdkConfig config = null;
    private List<Runnable> pendingActions = null;

    /**
     * Before onConfigure the call is queued. When runPending replays it, config is already set, so
     * the second pass writes directly instead of queuing again.
     */
    public static void setLanguage(String language) {
        if (getInstance().config != null) {
            writeLanguage(getInstance().config, language);
        } else {
            getInstance().defer(() -> applyLanguage(language));
        }
    }

    /**
     * Keeps only the text before the first underscore, then before the first hyphen; for example
     * en_US becomes en and pt-BR becomes pt.
     */
    private static String baseLanguage(String raw) {
        return stripSuffix(stripSuffix(raw, "_"), "-");
    }

    private static String stripSuffix(String s, String suffix) {
        if (s.contains(suffix)) {
            int index = s.indexOf(suffix);
            return s.substring(0, index);
        } else {
            return s;
        }
    }

    /**
     * The preference key becomes the formatted API key followed by _lang, so settings stored under
     * different formatted keys stay apart.
     */
    private static String languagePrefix(SdkConfig config) {
        String apiKeyId = DescriptionFormatter.format(config.getApiKey());
        return apiKeyId + "_";
    }

    private static String languageKey(SdkConfig config) {
        return languagePrefix(config) + "lang";
    }

    static PreferenceService getInstance() {
        if (instance == null) {
            instance = new PreferenceService();
        }
        return instance;
    }

    private static Labeled providerFor(SdkConfig config) {
        return () -> readLanguage(config);
    }

    /**
     * The provider is bound to the config present at call time; a provider obtained before
     * onConfigure keeps warning and returning null even after configuration.
     */
    public static Labeled getLanguageProvider() {
        if (getInstance().config == null) {
            return uninitializedProvider();
        }
        return providerFor(getInstance().config);
    }

    @Override
    protected void onCreate(Context context) {
    }

    private static Labeled uninitializedProvider() {
        return () -> warnUninitialized();
    }

    @Override
    protected void onShutdown() {
    }

    /**
     * Order matters: config is stored first, so both applyDefaultLanguage and the replayed
     * setLanguage calls write directly. The replayed calls run after the default is written, so a
     * language set before configuration overrides the config's own language.
     */
    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        getInstance().config = config;
        applyDefaultLanguage(config);
        runPending();
    }

    private static String readLanguage(SdkConfig config) {
        return PrefsStore.getInstance().getString(languageKey(config), null);
    }

    @Override
    protected void onDestroy(Context context) {
    }

    private static void applyLanguage(String language) {
        setLanguage(language);
    }

    private static String warnUninitialized() {
        Logger.warn("Trying to use uninitialized PreferenceServices!");
        Logger.trace();
        return null;
    }

    /**
     * The list is cleared after replay, so each deferred action runs once.
     */
    private void runPending() {
        if (pendingActions != null) {
            for (Runnable action : pendingActions) {
                action.run();
            }
        }
        pendingActions = null;
    }

    /**
     * A null language clears the stored value back to the default. A non-null one is stored in its
     * base form only if the config supports it; otherwise the stored value is left unchanged.
     */
    private static void writeLanguage(SdkConfig config, String language) {
        String key = languageKey(config);
        if (language != null) {
            if (config.isLanguageSupported(language)) {
                String base = baseLanguage(language);
                PrefsStore.getInstance().putString(key, base);
                Logger.debug("language set: " + base);
            }
        } else {
            PrefsStore.getInstance().putString(key, null);
            Logger.debug("language set: default");
        }
    }

    private void applyDefaultLanguage(SdkConfig config) {
        writeLanguage(config, config.getLanguage());
    }

    /**
     * The list is created on first use; null means nothing is pending.
     */
    private void defer(Runnable action) {
        if (pendingActions == null) {
            pendingActions = new ArrayList<>();
        }
        pendingActions.add(action);
    }
}
