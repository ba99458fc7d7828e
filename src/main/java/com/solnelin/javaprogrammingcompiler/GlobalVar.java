/*
 * Static state shared across screens and tests; the server choice is a toggle that getServer
 * reads, swapServer flips and resetServer returns to the primary.
 */
package com.solnelin.javaprogrammingcompiler;

import android.content.Context;

public class GlobalVar {
    // true only when a test sets it
    public static boolean isTest = false;
    public static boolean settingsChanged = false;
    public static boolean retryConnection = true;
    /**
     * Starts false, so two swaps lead back to the primary.
     */
    private static boolean backupServer = false;

    // the compile server (host:port) in use: the primary, or the backup after a swap
    public static String getServer(Context context) {
        return context.getString(backupServer ? R.string.server_backup : R.string.server_primary);
    }

    public static void swapServer() {
        backupServer = !backupServer;
    }

    public static void resetServer() {
        backupServer = false;
    }
}
