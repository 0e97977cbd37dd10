package com.pelsavia;

/**
 * The native engine's library loader, given the folder of the application's native libraries.
 */
public class AndroidDl {
    /**
     * Implemented by the native engine; the path is handed over as given.
     */
    public static native void initialize(String nativeLibraryDir);
}
