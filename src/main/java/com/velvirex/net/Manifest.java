/*
 * Holds the custom C2D_MESSAGE permission name as a string constant for use in code.
 */
package com.velvirex.net;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.velvirex.net.permission.C2D_MESSAGE";
    }
}
