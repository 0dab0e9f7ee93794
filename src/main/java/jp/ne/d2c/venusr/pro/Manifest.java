package jp.ne.d2c.venusr.pro;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name is the package name plus ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE = "jp.ne.d2c.venusr.pro.permission.C2D_MESSAGE";
    }
}
