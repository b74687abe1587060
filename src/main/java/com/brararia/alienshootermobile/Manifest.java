/*
 * Holds the app's C2D_MESSAGE permission name as one string constant.
 */
package com.brararia.alienshootermobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brararia.alienshootermobile.free.permission.C2D_MESSAGE";
    }
}
