/*
 * Exposes the package's custom permission name as a compile-time string constant.
 */
package com.zalvovan.ravenjp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalvovan.ravenjp.permission.C2D_MESSAGE";
    }
}
