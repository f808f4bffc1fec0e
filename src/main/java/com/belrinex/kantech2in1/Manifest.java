/*
 * Exposes the Android flashlight permission name as a compile-time string constant.
 */
package com.belrinex.kantech2in1;

public final class Manifest { 
    public static final class permission {
        public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
    }
}
