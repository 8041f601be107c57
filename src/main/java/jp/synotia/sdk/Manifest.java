/*
 * Permission-name constant laid out like Android's generated Manifest.permission class.
 */
package jp.synotia.sdk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calvotor.sonicdashclub.permission.C2D_MESSAGE";
    }
}
