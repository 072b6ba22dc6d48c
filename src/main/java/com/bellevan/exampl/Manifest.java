package com.bellevan.exampl;

/**
 * Holds the app's permission name as a constant, prefixed with the package name.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Permission necessary to receive messages from the Google Cloud Messaging servers.
         */
        public static final String C2D_MESSAGE = "com.bellevan.exampl.permission.C2D_MESSAGE";

    }
}
