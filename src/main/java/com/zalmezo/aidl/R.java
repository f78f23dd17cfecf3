package com.zalmezo.aidl;

public final class R {

    private R() {
        // Non-instantiable
    }

    public static final class string {

        private string() {
            // Non-instantiable
        }

        public static final int app_name = 2131427367;
    }
}
