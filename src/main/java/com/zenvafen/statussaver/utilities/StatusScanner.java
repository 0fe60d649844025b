/*
 * Keeps the application context in one of two places. The constructor stores it per instance. The
 * single Holder constant stores it once init is called.
 */
package com.zenvafen.statussaver.utilities;

import android.content.Context;

/**
 * Holds the application context for the status screens; Holder.INSTANCE is the one shared holder.
 */
public class StatusScanner {
    private final Context context;

    public StatusScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    public enum Holder {
        INSTANCE;

        /**
         * Null until init runs; init keeps the application context, not the Context passed in.
         */
        private Context context;

        public void init(Context context) {
            this.context = context.getApplicationContext();
        }
    }
}
