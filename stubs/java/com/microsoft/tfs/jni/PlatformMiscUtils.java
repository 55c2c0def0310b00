// Stand-in for the TFS SDK for Java's PlatformMiscUtils (the SDK is not available here; see README).
package com.microsoft.tfs.jni;

import com.microsoft.tfs.jni.loader.NativeLoader;

public final class PlatformMiscUtils {
    private static final PlatformMiscUtils INSTANCE = new PlatformMiscUtils();

    private PlatformMiscUtils() {
    }

    public static PlatformMiscUtils getInstance() {
        NativeLoader.checkLoaded("native_misc");
        return INSTANCE;
    }
}
