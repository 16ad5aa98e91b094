// Stand-in for libaums (see UsbMassStorageDevice): a partition of the stick.
package com.github.quaveto.libaums.partition;

import com.github.quaveto.libaums.fs.FileSystem;

public class Partition {
    private final FileSystem fileSystem;

    public Partition(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }
}
