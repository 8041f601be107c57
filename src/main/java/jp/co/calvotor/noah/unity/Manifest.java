/*
 * Repeats the same permission string constant under a second package name.
 */
package jp.co.calvotor.noah.unity;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.calvotor.sonicdashclub.permission.C2D_MESSAGE";
    }
}
