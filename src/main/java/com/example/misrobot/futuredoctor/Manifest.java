/*
 * Holds permission name strings; JPUSH_MESSAGE is the permission MainActivity requires of
 * broadcast senders.
 */
package com.example.misrobot.futuredoctor;

public final class Manifest {
    public static final class permission {
        public static final String CHANGE_CONFIGURATION="android.permission.CHANGE_CONFIGURATION";
        public static final String JPUSH_MESSAGE="com.example.misrobot.futuredoctor.permission.JPUSH_MESSAGE";
    }
}
