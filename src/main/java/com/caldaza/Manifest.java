/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.caldaza;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "mobi.caldaza.kmten.permission.C2D_MESSAGE";
    }
}
