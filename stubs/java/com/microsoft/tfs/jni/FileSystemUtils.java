// Stand-in for the TFS SDK for Java's FileSystemUtils (the SDK is not available here; see README).
package com.microsoft.tfs.jni;

import com.microsoft.tfs.jni.loader.NativeLoader;

public final class FileSystemUtils {
    private static final FileSystemUtils INSTANCE = new FileSystemUtils();

    private FileSystemUtils() {
    }

    public static FileSystemUtils getInstance() {
        NativeLoader.checkLoaded("native_misc");
        return INSTANCE;
    }
}
