/*
 * Checks how plugin start and close manage the folder for the TFS native library, with
 * java.io.tmpdir pointed at a temp folder for the test and restored in the finally block. Two
 * plugin contexts are opened one inside the other, so the second start runs while the first still
 * holds its folder.
 */
package com.fenrador.tfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.tfs.jni.loader.NativeLoader;

import host.BambooHost;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

class TfsJniLoaderTest {

    @TempDir
    File tmpDir;

    @TempDir
    File applicationHome;

    @Test
    void pluginStartUnpacksTheNativeLibraryIntoAFreshLockedFolderAndCloseReleasesTheLock() throws Exception {
        String systemTmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmpDir.getPath());
        try {
            // An old folder matching the plugin's naming but with no lock held; its removal at
            // start shows unlocked leftovers are deleted.
            File stale = new File(tmpDir, "bamboo-tfs-sdk-native1");
            assertTrue(new File(stale, "native_misc").mkdirs());

            File first;
            try (ConfigurableApplicationContext plugin = BambooHost.startPlugin(applicationHome)) {
                // The plugin reports the folder it chose through the loader's base-directory
                // property.
                first = new File(System.getProperty(NativeLoader.NATIVE_LIBRARY_BASE_DIRECTORY_PROPERTY));
                assertFalse(stale.exists());
                assertEquals(tmpDir, first.getParentFile());
                assertTrue(new File(first, System.mapLibraryName("native_misc")).isFile());

                try (ConfigurableApplicationContext second = BambooHost.startPlugin(applicationHome)) {
                    // The second start must pick another folder and leave the first one's library
                    // in place while that folder is still locked.
                    assertNotEquals(first.getPath(), System.getProperty(NativeLoader.NATIVE_LIBRARY_BASE_DIRECTORY_PROPERTY));
                    assertTrue(new File(first, System.mapLibraryName("native_misc")).isFile());
                }
            }

            try (FileChannel lock = FileChannel.open(new File(first, "lock").toPath(), StandardOpenOption.WRITE)) {
                // tryLock throws if this JVM still holds an overlapping lock and returns null if
                // another process holds one, so a non-null lock shows both closes released it.
                assertNotNull(lock.tryLock());
            }
        } finally {
            System.setProperty("java.io.tmpdir", systemTmpDir);
        }
    }
}
