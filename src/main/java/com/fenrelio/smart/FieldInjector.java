package com.fenrelio.smart;

import dagger.MembersInjector;

/**
 * injectMembers does nothing; fields are set only through the static helpers.
 */
public final class FieldInjector implements MembersInjector<FenrelioClient> {
    @Override
    public void injectMembers(FenrelioClient instance) {
        // Members are set through the static helpers below.
    }

    /**
     * Throws ClassCastException unless instance is a FenrelioClient.
     */
    public static void injectName(Object instance, String apiKey) {
        ((FenrelioClient) instance).apiKey = apiKey;
    }

    public static void injectCount(Object instance, Integer projectId) {
        ((FenrelioClient) instance).projectId = projectId;
    }
}
