/*
 * Holds one pack id to start on wake: launchPackOnWake sets it, packToLaunch reads it and
 * clearPack resets it to null.
 */
package com.zalvivo.managers;

public class ZalvivoPackLauncher {

    static String _packToLaunch;
    
    public static String packToLaunch() {
        return _packToLaunch;
    }
    
    public static void launchPackOnWake(String packId) {
        _packToLaunch = packId;
    }
    
    public static void clearPack() {
        _packToLaunch = null;
    }
    
}
