// Stand-in for the phone's OBB mounting: a Robolectric shadow of StorageManager.mountObb and
// getMountedObbPath. mountObb reads the OBB as the FAT image that it is and unpacks it into a mount
// folder; mounts belong to the process, shared by every StorageManager.
package com.draritro.ajvengo.device;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import de.waldheinz.fs.FileSystem;
import de.waldheinz.fs.FileSystemFactory;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.util.FileDisk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Emulates OBB mounting by copying a FAT image's files into a temporary folder, recorded per raw
 * path in a process-wide map, and reporting the result to the listener on the main looper.
 */
@Implements(StorageManager.class)
public class ObbMountShadow extends ShadowStorageManager {
    private static final Map<String, String> mounts = new HashMap<>();

    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
        int state = OnObbStateChangeListener.MOUNTED;
        if (mounts.containsKey(rawPath)) {
            state = OnObbStateChangeListener.ERROR_ALREADY_MOUNTED;
        } else {
            try {
                FileDisk disk = new FileDisk(new File(rawPath), true);
                FileSystem fat = FileSystemFactory.create(disk, true);
                File folder = Files.createTempDirectory("obb").toFile();
                unpack(fat.getRoot(), folder);
                fat.close();
                disk.close();
                mounts.put(rawPath, folder.getPath());
            } catch (IOException | RuntimeException e) {
                state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
            }
        }
        final int result = state;
        // Android tells the listener on the main looper, after mountObb has returned.
        new Handler(Looper.getMainLooper()).post(() -> listener.onObbStateChange(rawPath, result));
        return true;
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        return mounts.get(rawPath);
    }

    private static void unpack(FsDirectory directory, File folder) throws IOException {
        folder.mkdirs();
        for (FsDirectoryEntry entry : directory) {
            if (entry.getName().equals(".") || entry.getName().equals("..")) continue;
            File target = new File(folder, entry.getName());
            if (entry.isDirectory()) {
                unpack(entry.getDirectory(), target);
            } else {
                ByteBuffer bytes = ByteBuffer.allocate((int) entry.getFile().getLength());
                entry.getFile().read(0, bytes);
                Files.write(target.toPath(), bytes.array());
            }
        }
    }

    @Resetter
    public static void reset() {
        ShadowStorageManager.reset();
        mounts.clear();
    }
}
