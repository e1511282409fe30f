/*
 * Holds the C2D_MESSAGE permission name as a string constant under this package.
 */
package com.solbedor.gtdsmaacoandroid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solbedor.gtdsmaacoandroid.permission.C2D_MESSAGE";
    }
}
