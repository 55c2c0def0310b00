package com.fenrador.tfs;

import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager;
import com.microsoft.tfs.jni.FileSystemUtils;
import com.microsoft.tfs.jni.PlatformMiscUtils;
import com.microsoft.tfs.jni.loader.NativeLoader;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the TFS SDK native libraries into a fresh, locked temp directory and loads them. The
 * lock stays held for the life of this object so that other instances do not delete the directory.
 */
public class TfsJniLoader implements AutoCloseable {

    private static final String TMP_TFS_SDK_PREFIX = "bamboo-tfs-sdk-native";
    
    private static final Logger LOG = LoggerFactory.getLogger(TfsJniLoader.class);
    
    private Closeable m_directoryLock;
    
    public TfsJniLoader(BuildDirectoryManager buildDirectoryManager) throws IOException, InterruptedException {
        File homePath = buildDirectoryManager.getApplicationHome();
        LOG.debug("homePath: " + homePath);

        // If /tmp works OK, let's go with it. Otherwise, try APPLICATION_home
        File[] tmpDirs = {
                new File(System.getProperty("java.io.tmpdir")), 
                new File(homePath + File.separator + "temp") 
        };

        // clean up everything first
        for (File tmpDir: tmpDirs) {
            // Stale directories in both locations are removed before extracting. A directory still
            // locked by a live process is left alone.
            cleanNativeLibs(tmpDir);
        }
        
        try {
            // Only UnsatisfiedLinkError switches to the home "temp" directory. IOException or
            // InterruptedException propagates with no fallback.
            m_directoryLock = prepareNativeLibs(tmpDirs[0]);
        }
        catch (UnsatisfiedLinkError e) {
            // just happens when trying to load fails
            LOG.debug("going to use a fallback location", e);
            m_directoryLock = prepareNativeLibs(tmpDirs[1]);
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the channel releases the file lock. The directory itself is deleted at JVM exit.
        m_directoryLock.close();
    }
    
    /**
     * Locks a "lock" file inside dir and returns the open channel, which holds the lock. If the
     * lock is already held elsewhere, the stream is closed and an IOException is thrown.
     */
    private static Closeable lockDirectory(File dir) throws IOException {
        FileOutputStream lockStream = new FileOutputStream(dir + File.separator + "lock");

        try {
            FileChannel lockChannel = lockStream.getChannel();
            if (lockChannel.tryLock() == null) {
                throw new IOException("Couldn't acquire a file lock");
            }
            return lockChannel;
        }
        catch (IOException e) {
            lockStream.close();
            throw e;
        }
    }

    private static void cleanNativeLibs(File tmpDir) {
        LOG.debug("cleaning native libs directories in temp path: " + tmpDir);

        try {
            FileUtils.deleteDirectory(new File(tmpDir + File.separator + TMP_TFS_SDK_PREFIX));
        } catch (IOException ignored) {}


        // Matches names such as "bamboo-tfs-sdk-native1700000000000". Entries that are not
        // directories fail at lockDirectory and are skipped.
        String [] outputNames = tmpDir.list((file, string) -> string.startsWith(TMP_TFS_SDK_PREFIX));

        if (outputNames != null) {
            // clear all other dirs
            for (String outputName: outputNames) {
                Closeable lock;
                try {
                    final int LOCK_HOLD_DELAY = 750;
                    final File outputDirectory = new File(tmpDir + File.separator + outputName);
                    // Failing to get the lock means another process still uses the directory, so
                    // it is not deleted.
                    lock = lockDirectory(outputDirectory);
                    Thread.sleep(LOCK_HOLD_DELAY);
                    lock.close();
                    
                    FileUtils.deleteDirectory(outputDirectory);
                } catch (OverlappingFileLockException | IOException | InterruptedException ignored) {}
            }
        }        
    }
    
    private static Closeable prepareNativeLibs(File tmpDir) throws IOException, InterruptedException {
        LOG.debug("preparing a native lib directory in temp path: " + tmpDir);

        // At most 100 attempts about 10 ms apart, which is roughly one second before giving up.
        final int RETRY_COUNT = 100;
        final int RETRY_DELAY = 10;

        // spin until a new directory may be created and locked 
        File outputDirectory = null;
        Closeable outputDirectoryLock = null;
        for (int retry = 0; retry < RETRY_COUNT; ++retry) {
            // The name ends with the current time in milliseconds. Two attempts in the same
            // millisecond get the same directory, whose lock then fails. The sleep moves the next
            // attempt to a new timestamp.
            outputDirectory = new File(tmpDir + File.separator + TMP_TFS_SDK_PREFIX + new Date().getTime());
            
            outputDirectory.mkdirs();
            
            try {
               outputDirectoryLock = lockDirectory(outputDirectory);
            }
            catch (IOException e) {
                outputDirectory = null;
                Thread.sleep(RETRY_DELAY);
                continue;
            }

            break;
        }

        if (outputDirectory == null || outputDirectoryLock == null) {
            throw new IOException("Failed to lock tmp directory");
        }

        // unzip the resources into a newly created directory

        try (ZipInputStream zis = new ZipInputStream(TfsJniLoader.class.getResourceAsStream("/resources/tfs-sdk-native.zip"))) {
            //get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();

            byte[] buffer = new byte[128*1024];

            while(ze!=null) {
                File newFile = new File(outputDirectory + File.separator + ze.getName());

                if(ze.isDirectory()) {
                    // mkdir creates only one level, so parent directories must appear earlier in
                    // the archive than their children.
                    newFile.mkdir();
                } else {

                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // read returns -1 at the end of the current entry, which moves the loop on
                        // to the next entry.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }

                ze = zis.getNextEntry();
            }

            zis.closeEntry();
        }

        // delete the directory when the JVM exits
        FileUtils.forceDeleteOnExit(outputDirectory);

        // This is a hack in the current javasdk to set the location of the native binaries or they will
        // look in the user's home folder
        System.setProperty("com.microsoft.tfs.jni.native.base-directory", outputDirectory.toString());

        try {
            // This needs to be after the base directory is set or it will look in the
            // user's home for the binaries. They can be copied in later if necessary.
            // the .so needs to be named differently than the class but it actually does the setup
            NativeLoader.loadLibrary("native_misc");

            // initialize these now, otherwise they get executed in NativeObjects static init block, which
            // doesn't let errors propagate back to the caller and thus UnsatisfiedLinkError won't get thrown
            // when it should, and there'll be no chance to fallback to the home directory
            FileSystemUtils.getInstance();
            PlatformMiscUtils.getInstance();
        }
        catch (UnsatisfiedLinkError e) {
            // release this directory's lock before the caller falls back to another one
            outputDirectoryLock.close();
            throw e;
        }
        
        return outputDirectoryLock;
    }
}
