// Stand-in for libaums (see UsbMassStorageDevice): a file or directory on the stick.
package com.github.quaveto.libaums.fs;

import java.io.File;
import java.io.IOException;

public class UsbFile {
    final File file;

    UsbFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public UsbFile[] listFiles() throws IOException {
        File[] files = file.listFiles();
        if (files == null) throw new IOException("not a directory: " + file);
        UsbFile[] list = new UsbFile[files.length];
        for (int i = 0; i < files.length; i++) list[i] = new UsbFile(files[i]);
        return list;
    }

    public UsbFile createFile(String name) throws IOException {
        File child = new File(file, name);
        if (!child.createNewFile()) throw new IOException("can't create " + child);
        return new UsbFile(child);
    }

    public void delete() throws IOException {
        if (!file.delete()) throw new IOException("can't delete " + file);
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
