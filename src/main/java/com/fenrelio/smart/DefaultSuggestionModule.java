/*
 * Connects SuggestionManager to the SDK lifecycle: its store is set up on create, loaded from the
 * config on configure, activated on start and deactivated on destroy, while network loss changes
 * nothing.
 */
package com.fenrelio.smart;

import android.content.Context;

class DefaultSuggestionModule extends SdkModuleBase {

	static {
		// Registers the only instance when the class loads; the private constructor allows no
		// other.
		SdkModuleBase.register(new DefaultSuggestionModule());
	}

	private DefaultSuggestionModule() {
	}

	@Override
	protected void onCreate(Context context) {
		SuggestionManager.initStore(context);
	}

	@Override
	protected void onConfigure(Context context, SdkConfig config) {
		SuggestionManager.load(context, config);
	}

	@Override
	protected void onStart(Context context, SdkConfig config) {
		SuggestionManager.activate();
	}

	@Override
	protected void onNetworkLost() {

	}

	@Override
	protected void onDestroy(Context context) {
		SuggestionManager.deactivate();
	}
}
