/*
 * Reports whether the app seems to run on an emulator by matching the build fingerprint, model,
 * manufacturer, brand, device and product against fixed emulator strings; one match is enough.
 */
package com.solnelin.javaprogrammingcompiler;

import android.os.Build;

public class RootUtil {
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.equals("google_sdk");
    }
}
