/*
 * Holds, as compile-time constants, the permission name strings the app refers to.
 */
package com.sytetix.voalteme;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_SYTETIX_RECEIVERS = "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS";
        public static final String C2D_MESSAGE = "com.sytetix.voalteme.permission.C2D_MESSAGE";
    }
}
