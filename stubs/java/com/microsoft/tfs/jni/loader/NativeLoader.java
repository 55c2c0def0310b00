// Stand-in for the TFS SDK for Java's native loader (the SDK is not available here; see README). It finds
// the library file where the real loader looks for it, but records it as loaded instead of linking it.
package com.microsoft.tfs.jni.loader;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class NativeLoader {
    public static final String NATIVE_LIBRARY_BASE_DIRECTORY_PROPERTY = "com.microsoft.tfs.jni.native.base-directory";

    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();

    private NativeLoader() {
    }

    public static void loadLibrary(String name) {
        String baseDirectory = System.getProperty(NATIVE_LIBRARY_BASE_DIRECTORY_PROPERTY);
        if (baseDirectory == null) {
            throw new UnsatisfiedLinkError(NATIVE_LIBRARY_BASE_DIRECTORY_PROPERTY + " is not set");
        }
        File library = new File(baseDirectory, System.mapLibraryName(name));
        if (!library.isFile()) {
            throw new UnsatisfiedLinkError("No " + library);
        }
        LOADED.add(name);
    }

    /** Throws UnsatisfiedLinkError, as a native call would, until the library has been loaded. */
    public static void checkLoaded(String name) {
        if (!LOADED.contains(name)) {
            throw new UnsatisfiedLinkError(name + " is not loaded");
        }
    }
}
