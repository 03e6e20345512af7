/*
 * Detects a second running copy of the process by taking an exclusive lock on a fixed file under
 * /tmp. isStarted returns true when another process holds the lock or when locking fails in any
 * way. On success it keeps the file, channel and lock in static fields and registers a shutdown
 * hook that releases them and deletes the file.
 */
package org.cyberix.softwlc.getradiusdata;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class StartFileLock
{
    private static File startFile;
    private static FileChannel startChannel;
    private static FileLock lock;

    public static boolean isStarted() {
        boolean result = false;
        try {
            String fileDir = "/tmp/";
            startFile = new File(fileDir, "is_start_sorm3f");
            startChannel = new RandomAccessFile(startFile, "rw").getChannel();

            // tryLock returns null without blocking when another process holds the lock; a lock
            // already held inside this JVM throws OverlappingFileLockException instead, handled
            // below.
            lock = startChannel.tryLock();
            if (lock == null) {
                Log.l.info("StartFileLock.isStarted: cyberix-radius-sorm3-federal  is already running.");
                closeFile();
                result = true;
            } else {
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        StartFileLock.deleteFile();
                    }
                });
            }
        } catch(OverlappingFileLockException oe) {
            Log.l.error("Could not lock start file.", oe);
            closeFile();
            result = true;
        } catch(Exception e) {
            Log.l.error("StartFileLock.isStarted: Could not lock start file: ", e);
            closeFile();
            result = true;
        }

        return result;
    }

    private static void closeFile() {
        // Each step has its own try, so a null lock or channel, or a failed release, still lets
        // the channel close.
        try { lock.release();       } catch (Exception e) { /* NOP */ }
        try { startChannel.close(); } catch (Exception e) { /* NOP */ }
    }

    public static void deleteFile() {
        try {
            closeFile();
            // Called from the shutdown hook; the file is deleted only after the lock is released
            // and the channel closed.
            startFile.delete();
            Log.l.info("----------- FINISH nbi-sorm3-module -----------");
        } catch (Exception e) {
            /* NOP */
        }
    }
}
