// Stand-in for libaums (see UsbMassStorageDevice): the stick's file system, a directory.
package com.github.quaveto.libaums.fs;

import java.io.File;

public class FileSystem {
    private final File root;

    public FileSystem(File root) {
        this.root = root;
    }

    public UsbFile getRootDirectory() {
        return new UsbFile(root);
    }

    public long getCapacity() {
        return root.getTotalSpace();
    }

    public long getOccupiedSpace() {
        return root.getTotalSpace() - root.getFreeSpace();
    }

    public long getFreeSpace() {
        return root.getFreeSpace();
    }

    public int getChunkSize() {
        // Fixed here; libaums gives the file system's cluster size.
        return 4096;
    }
}
