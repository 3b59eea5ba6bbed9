/*
 * Defines one constant: the app's custom C2D_MESSAGE permission name, for use in code.
 */
package org.torlera;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.torlera.permission.C2D_MESSAGE";
    }

}
