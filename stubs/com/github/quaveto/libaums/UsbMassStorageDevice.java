// Stand-in for libaums (a USB mass-storage library that no registry serves), the USB stick being a device.
package com.github.quaveto.libaums;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.github.quaveto.libaums.fs.FileSystem;
import com.github.quaveto.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each attached device with a mass-storage interface has one partition whose file system is the directory
 * usb/&lt;device name&gt; of the app's external files dir.
 */
public class UsbMassStorageDevice {
    private final UsbDevice device;
    private final File root;
    private List<Partition> partitions;

    private UsbMassStorageDevice(UsbDevice device, File root) {
        this.device = device;
        this.root = root;
    }

    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbMassStorageDevice> found = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                    File root = new File(context.getExternalFilesDir("usb"), device.getDeviceName().replace('/', '_'));
                    found.add(new UsbMassStorageDevice(device, root));
                    break;
                }
            }
        }
        return found.toArray(new UsbMassStorageDevice[0]);
    }

    public UsbDevice getUsbDevice() {
        return device;
    }

    public void init() throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("can't mount " + root);
        partitions = Collections.singletonList(new Partition(new FileSystem(root)));
    }

    public List<Partition> getPartitions() {
        return partitions;
    }

    public void close() {
        partitions = null;
    }
}
