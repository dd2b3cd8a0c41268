/*
 * Holds the permission name string used for receiving push messages, grouped under a nested
 * permission class.
 */
package com.caldaza.ads;

public final class Manifest {
    public static final class permission {
        /**
         * Permission for receiving push messages.
         */
        public static final String C2D_MESSAGE = "mobi.caldaza.kmten.permission.C2D_MESSAGE";
    }
}
