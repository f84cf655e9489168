package app.remote;

import android.system.Os;
import android.system.StructStatVfs;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The kernel's part: a picked folder's file system has 1000 free blocks of 4096 bytes. */
@Implements(Os.class)
public class ShadowStatVfs {

    @Implementation
    public static StructStatVfs fstatvfs(FileDescriptor fd) {
        // Available space is 1000 blocks times 4096 bytes, 4096000, which is what the client is
        // told.
        return new StructStatVfs(4096, 4096, 2000, 1000, 1000, 100, 50, 50, 0, 0, 255);
    }
}
