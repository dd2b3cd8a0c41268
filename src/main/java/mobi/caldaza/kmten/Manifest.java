package mobi.caldaza.kmten;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Package-prefixed permission name used for cloud-to-device messages.
         */
        public static final String C2D_MESSAGE="mobi.caldaza.kmten.permission.C2D_MESSAGE";
    }
}
