package br.com.draderex.love.app;

public final class Manifest {
    /**
     * Permission names here begin with the application id used in BuildConfig.
     */
    public static final class permission {
        /**
         * Unique permission protecting C2D messaging for this app.
         */
        public static final String C2D_MESSAGE = "br.com.draderex.tinyautoshop.permission.C2D_MESSAGE";
    }
}
