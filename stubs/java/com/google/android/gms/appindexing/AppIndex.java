/*
 * Stand-in for Google App Indexing (com.google.android.gms.appindexing): plain, no indexing service
 * behind it.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {
    public static final Object API = new Object();

    public static class AppIndexApi {
        public static void start(GoogleApiClient client, Action action) {
        }

        public static void end(GoogleApiClient client, Action action) {
        }
    }
}
