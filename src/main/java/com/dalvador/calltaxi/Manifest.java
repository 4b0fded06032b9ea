/*
 * Holds the maps receive permission name as a string constant.
 */
package com.dalvador.calltaxi;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.weldalin.taxilal.client.permission.MAPS_RECEIVE";
    }
}
