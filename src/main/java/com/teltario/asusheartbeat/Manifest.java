/*
 * Holds one custom permission name as a constant, nested like android.Manifest.permission.
 */
package com.teltario.asusheartbeat;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.teltario.asusheartbeat.permission.C2D_MESSAGE";
    }
}
