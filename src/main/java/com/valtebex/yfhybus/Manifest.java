/*
 * Holds custom permission names; MainActivity's receiver requires BROADCAST before Android 13.
 */
package com.valtebex.yfhybus;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.valtebex.yfhybus.permission.MAPS_RECEIVE";
        public static final String BROADCAST="com.valtebex.yfhybus.permission.BROADCAST";
    }
}
