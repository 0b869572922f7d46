/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant for code.
 */
package com.torsatix.fish;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "fishing.fever.simulator.catching.free.android.permission.C2D_MESSAGE";
    }
}
