// Stand-in for libaums (see UsbMassStorageDevice): writes a file on the stick.
package com.github.quaveto.libaums.fs;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class UsbFileOutputStream extends FileOutputStream {
    public UsbFileOutputStream(UsbFile file) throws FileNotFoundException {
        super(file.file);
    }
}
