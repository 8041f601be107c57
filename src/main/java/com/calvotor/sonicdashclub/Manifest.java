/*
 * Holds one package-scoped permission name as a compile-time string constant.
 */
package com.calvotor.sonicdashclub;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.calvotor.sonicdashclub.permission.C2D_MESSAGE";
    }
}
