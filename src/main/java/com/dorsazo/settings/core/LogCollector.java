/*
 * Gathers app diagnostics into a zip and copies it to the root folder of a USB mass-storage
 * device. A broadcast receiver, registered by the constructor, tracks USB attach, detach and
 * permission events, and keeps the device list and the root folder of the first partition in
 * static fields. startCollect posts to the background loop, which creates a LogCollectJob. The job
 * clears a temp folder, copies ANR traces, log_ files and a heap dump into it, zips them and
 * writes the zip to the USB root. Progress strings go through the main loop to the status
 * listener, and the job clears the running-job field when it ends so another collection can start.
 */
package com.dorsazo.settings.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;

import ashy.earl.app.App;
import ashy.earl.common.closure.AsyncResult;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.ErrorEvent;
import ashy.earl.common.closure.Invocation;
import ashy.earl.common.closure.ModuleQuery;
import ashy.earl.task.Scheduler;
import ashy.earl.common.task.Task;
import ashy.earl.retry.DeviceUtils;
import ashy.earl.retry.IoUtils;
import ashy.earl.retry.Logger;

import com.github.quaveto.libaums.UsbMassStorageDevice;
import com.github.quaveto.libaums.fs.FileSystem;
import com.github.quaveto.libaums.fs.UsbFile;
import com.github.quaveto.libaums.fs.UsbFileOutputStream;
import com.github.quaveto.libaums.partition.Partition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogCollector {
    /**
     * Static, so the receiver and the job share it. It is set by initStorage, cleared on detach,
     * and null until a device has been opened.
     */
    private static UsbFile usbRoot;
    /**
     * Holds the list read on the last attach; findStorageDevice searches it to match permission
     * and detach events.
     */
    private static UsbMassStorageDevice[] storageDevices;
    /**
     * Static, so setting it on any instance replaces it for all. It may be null, and every caller
     * checks it.
     */
    private static StatusListener statusListener;
    private UsbReceiver usbReceiver;

    /**
     * Non-null while a collection runs; startCollect refuses to start another until
     * onLogJobFinished clears it.
     */
    private LogCollectJob logJob;

    public interface StatusListener {
        void onStatus(String status);
    }

    public LogCollector() {
        registerUsbReceiver();
    }

    private void registerUsbReceiver() {
        usbReceiver = new UsbReceiver();
        IntentFilter intentFilter = new IntentFilter();
        //添加USB相关的广播
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Custom action, used as the reply broadcast for the permission request made in
        // refreshUsbDevices.
        intentFilter.addAction("com.android.example.USB_PERMISSION");

        // Registered on the application context, so the receiver stays active beyond any single
        // screen until unregisterUsbReceiver is called.
        App.getContext().registerReceiver(usbReceiver, intentFilter);
    }

    public void unregisterUsbReceiver() {
        if (usbReceiver != null) {
            App.getContext().unregisterReceiver(usbReceiver);
        }
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public UsbFile getUsbRoot() {
        return usbRoot;
    }

    private static class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This extra may be null. The branches below check it where they use it.
            UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    if (statusListener != null) statusListener.onStatus("监听到外部U盘插入");
                    // Reads every mass-storage device again, not only the one just attached.
                    refreshUsbDevices(context);
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    if (usbDevice != null) {
                        // Matches only devices from the last refresh; a device that was never
                        // listed is not closed.
                        UsbMassStorageDevice detached = findStorageDevice(usbDevice);
                        if (detached != null) {
                            detached.close();
                            // Cleared whichever storage device was detached, so a later copy
                            // returns false instead of writing to a closed device.
                            usbRoot = null;
                        }
                    }
                    break;
                case "com.android.example.USB_PERMISSION":
                    // A denied request does nothing further.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                            if (usbManager != null && usbManager.hasPermission(usbDevice)) {
                                UsbMassStorageDevice massDevice = findStorageDevice(usbDevice);
                                // findStorageDevice returns null when the device is not in the
                                // last list. init then throws, and initStorage's catch logs it.
                                initStorage(massDevice);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        private void refreshUsbDevices(final Context context) {
            storageDevices = UsbMassStorageDevice.getMassStorageDevices(context);
            Log.i("UsbIntentReceiver", "readUsbDeviceList,mStorageDevices.length=" + storageDevices.length);
            if (statusListener != null) statusListener.onStatus("读取到一个外部存储设备");
            final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            Intent permissionIntent = new Intent("com.android.example.USB_PERMISSION");
            permissionIntent.setPackage(context.getPackageName());
            // Limited to this package so the reply reaches this app's receiver. One PendingIntent
            // with request code 0 serves every device in the loop.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0,
                    permissionIntent, 0);
            // Devices with permission are opened now. The others get a request and are opened
            // later in the permission branch of onReceive. If two permitted devices both open,
            // usbRoot ends as the root of the last one.
            for (UsbMassStorageDevice massDevice : storageDevices) {
                boolean hasPermission = usbManager.hasPermission(massDevice.getUsbDevice());
                if (hasPermission) {
                    if (statusListener != null) statusListener.onStatus("已经获取U盘访问权限");
                    Log.i("UsbIntentReceiver", "readUsbDeviceList hasPermission  ");
                    initStorage(massDevice);
                } else {
                    Log.i("UsbIntentReceiver", "readUsbDeviceList noPermission  ");
                    if (statusListener != null) statusListener.onStatus("未获取U盘访问权限/重新插拔多来几次");
                    usbManager.requestPermission(massDevice.getUsbDevice(), mPermissionIntent);
                }
            }
        }

        private UsbMassStorageDevice findStorageDevice(UsbDevice usbDevice) {
            Log.i("UsbIntentReceiver", "getUsbMass,usbDevice=" + usbDevice);
            UsbMassStorageDevice massStorageDevice = null;
            // Returns null when no list has been read, the list is empty, or no entry wraps the
            // same UsbDevice.
            if (storageDevices != null && storageDevices.length > 0) {
                for (UsbMassStorageDevice device : storageDevices) {
                    Log.i("UsbIntentReceiver", "getUsbMass,device=" + device);
                    if (usbDevice.equals(device.getUsbDevice())) {
                        massStorageDevice = device;
                        break;
                    }
                }
            }
            return massStorageDevice;
        }

        private void initStorage(UsbMassStorageDevice massDevice) {
            try {
                massDevice.init();
                // Only the first partition is used. A device with none throws here, and the catch
                // leaves usbRoot unchanged.
                Partition partition = massDevice.getPartitions().get(0);
                Log.i("UsbIntentReceiver", "partion=" + partition);
                FileSystem fileSystem = partition.getFileSystem();
                Log.d("UsbIntentReceiver", "Capacity: " + fileSystem.getCapacity());
                Log.d("UsbIntentReceiver", "Occupied Space: " + fileSystem.getOccupiedSpace());
                Log.d("UsbIntentReceiver", "Free Space: " + fileSystem.getFreeSpace());
                Log.d("UsbIntentReceiver", "Chunk size: " + fileSystem.getChunkSize());
                Log.d("UsbIntentReceiver", "U Path: " + fileSystem.getRootDirectory());
                if ( statusListener != null) statusListener.onStatus(" 获取U盘访问路径");
                // Assigned last, so usbRoot changes only after init and the file system lookup
                // succeed.
                usbRoot = fileSystem.getRootDirectory();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies a local file into usbRoot under the same name, replacing an existing entry, and
     * returns true only if every step succeeds. A null usbRoot makes listFiles throw, and the
     * catch turns that into false.
     */
    private static boolean copyFileToUsb(File src, UsbFile usbRoot) {
        boolean exists = false;
        UsbFile existing = null;
        FileInputStream in = null;
        UsbFileOutputStream out = null;
        try {
            UsbFile[] files = usbRoot.listFiles();
            for (UsbFile f : files) {
                if (f.getName().equals(src.getName())) {
                    exists = true;
                    existing = f;
                }
            }
            // Deleting first means createFile starts with no entry of that name; if several match,
            // the last one found is deleted.
            if (exists) {
                existing.delete();
            }
            UsbFile dst = usbRoot.createFile(src.getName());
            in = new FileInputStream(src);
            in.available();
            out = new UsbFileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Flushes before closing so buffered bytes reach the device. The finally block closes
            // both streams again through closeQuietly.
            out.flush();
            in.close();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
        return false;
    }

    /**
     * Writes each given file or folder into target at the given Deflater level, where 9 is the
     * strongest compression, and returns target in every case. With no files it returns at once
     * without creating target, which zipAndCopyToUsb then treats as no content.
     */
    public static File zipFiles(File target, int level, File... files) {
        if (files.length == 0) return target;
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(target));
            zos.setLevel(level);
            //添加对应的文件Entry
            for (File file : files) {
                // Top-level entries take the file's own name; folders add their children beneath
                // that name.
                addToZip(zos, file, file.getName());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(zos);
        }
        return target;
    }

    /**
     * Entry names are built from parentDirPath, so a folder a holding b.txt gives the entry
     * a/b.txt. Missing paths are skipped, and a read error on one file is logged while the rest
     * continue.
     */
    private static void addToZip(ZipOutputStream zos, File file, String parentDirPath) {
        if (!file.exists()) return;
        byte[] buffer = new byte[8192];
        if (file.isFile()) {//文件
            ZipEntry entry = new ZipEntry(parentDirPath);
            FileInputStream fis = null;
            try {
                zos.putNextEntry(entry);
                fis = new FileInputStream(file);
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
                zos.closeEntry();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(fis);
            }
        } else if (file.isDirectory()) {//文件夹
            File[] files = file.listFiles();
            for (File f : files) {
                //recursion
                addToZip(zos, f, parentDirPath + "/" + f.getName());
            }
        }
    }

    public void startCollect() {
        if (logJob != null) {
            Logger.log("LogHandler", "Log job running , you need abort it!");
            return;
        }
        if (statusListener != null) statusListener.onStatus("开始进行日志收集");
        // The job is created on the background loop, so the collection work stays off the caller's
        // thread.
        App.getBgLoop().post(AsyncRunner.bind(startCollectAction, this));
    }

    private static final ModuleQuery<LogCollector, Void> startCollectAction =
            new ModuleQuery<LogCollector, Void>(LogCollector.class, "startCollect") {
                @Override
                public Void invoke(LogCollector logCollector, Invocation invocation) {
                    logCollector.startLogJob();
                    return null;
                }
            };

    /**
     * Called only from startCollectAction on the background loop.
     */
    private void startLogJob() {
        logJob = new LogCollectJob(this);
        logJob.start();
    }

    private void onLogJobFinished(LogCollectJob logJob) {
        // Compared by identity, so a finishing job clears the field only if it is still the
        // current one.
        if (this.logJob == logJob) {
            this.logJob = null;
        }
    }

    private static final class LogCollectJob extends Task {
        private final LogCollector collector;
        private final Scheduler dispatcher;
        private final File tempDir;

        LogCollectJob(LogCollector collector) {
            super("log");
            this.collector = collector;
            // Temp folder under the app files folder. It is emptied before each run and again
            // after a successful copy.
            this.tempDir = new File(App.getContext().getFilesDir(), "logTemp");
            this.dispatcher = App.getMainLoop();
        }

        @Override
        protected void execute() {
            addMark("start");
            if (!this.tempDir.exists()) {
                if (!this.tempDir.mkdirs()) {
                    Logger.logf("Settings", "%s~ onStart, can't create dir: %s",
                            "LogJob", this.tempDir);
                    dispatcher.post(AsyncRunner.bind(sendStateAction, this, "无法创建日志存放路径"));
                    collector.onLogJobFinished(this);
                    return;
                }
            } else {
                // Leftovers from an earlier run are deleted. If one cannot be deleted, the job
                // ends early so collection can be started again.
                File[] files = this.tempDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (!f.delete()) {
                            Logger.logf("Settings",
                                    "%s~ onStart, clean up failed, can't delete:%s",
                                    "LogJob", f);
                            collector.onLogJobFinished(this);
                            return;
                        }
                    }
                }
            }
            addMark("log-dir-clean");

            StringBuilder builder = new StringBuilder("Collecting ");
            builder.append("logcat, ");
            builder.append("player, ");
            builder.append("magic, ");
            builder.append("anr, ");
            builder.append("unstable, ");
            builder.delete(builder.length() - 2, builder.length() - 1);
            builder.append("logs...");
            dispatcher.post(AsyncRunner.bind(sendStateAction, this, "应用日志收集中"));

            try {
                // copyFile returns false without error when the traces file is absent, so a
                // missing file is skipped.
                copyFile(new File("/data/anr/traces.txt"), new File(this.tempDir, "log_anr.txt"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            addMark("copy-anr-finish");

            File fileDir = App.getContext().getFilesDir();
            // Copies only files in the app files folder whose names start with log_; a failure on
            // one file does not stop the rest.
            File[] playerLogs = fileDir.listFiles(FILTER);
            if (playerLogs != null) {
                for (File file : playerLogs) {
                    try {
                        copyFile(file, new File(this.tempDir, file.getName()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            addMark("copy-player-logs-finish");

            File heapDumpFile = new File(this.tempDir, "dump_heap.hprof");
            try {
                // Writes a heap dump of this process into the temp folder. A failure is recorded
                // as a mark, and collection goes on.
                Debug.dumpHprofData(heapDumpFile.getAbsolutePath());
                addMark("dump-heap-finish");
            } catch (IOException e1) {
                e1.printStackTrace();
                addMark("dump-heap-error-" + e1);
            }
            dispatcher.post(AsyncRunner.bind(sendStateAction, this, "应用日志收集完成"));

            zipAndCopyToUsb();
        }

        private void zipAndCopyToUsb() {
            dispatcher.post(AsyncRunner.bind(sendStateAction, this, "应用日志打包开始"));
            // listFiles runs before zipFiles creates log.zip, so the zip does not contain itself.
            File file = zipFiles(new File(tempDir, "log.zip"), 9, tempDir.listFiles());
            addMark("zip-file-finish");
            // A missing or empty zip, for example when the temp folder held nothing, ends the job
            // as failed without touching USB.
            if (!file.exists() || file.length() == 0) {
                markFailed("no-content-ziped");
                collector.onLogJobFinished(this);
                return;
            }
            markOk("zip-ok-" + DeviceUtils.formatSize(file.length()));

            dispatcher.post(AsyncRunner.bind(sendStateAction, this, "应用日志U盘拷贝开始"));
            // Uses whatever usbRoot is set at this moment. Without an opened device the copy
            // returns false, and the job ends here with the temp files left in place.
            if (!copyFileToUsb(file, usbRoot)) {
                dispatcher.post(AsyncRunner.bind(sendStateAction, this, "应用日志U盘拷贝失败"));
                markFailed("usb-copy-failed");
                collector.onLogJobFinished(this);
                return;
            }
            dispatcher.post(AsyncRunner.bind(sendStateAction, this, "应用日志U盘拷贝完成"));
            // Temp files are removed only after a successful copy.
            cleanTempDir();
            collector.onLogJobFinished(this);
        }

        private void cleanTempDir() {
            if (!tempDir.exists()) return;
            File[] tmpFiles = tempDir.listFiles();
            // Delete failures are logged and skipped, and the job still finishes.
            for (File f : tmpFiles) {
                if (!f.delete()) {
                    Logger.logf("Settings",
                            "%s~ cleanup, can't delete %s",
                            "LogJob", f);
                }
            }
        }

        /**
         * Overwrites an existing destination, since FileOutputStream truncates it. Returns false
         * only when the source is missing or the destination cannot be created; read and write
         * errors propagate to the caller.
         */
        private boolean copyFile(File src, File dst) throws IOException {
            if (!src.exists()) {
                return false;
            }
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(src);
                if (dst.exists() || dst.createNewFile()) {
                    out = new FileOutputStream(dst);
                } else {
                    return false;
                }

                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return true;
            } finally {
                IoUtils.closeQuietly(in);
                IoUtils.closeQuietly(out);
            }
        }

        /**
         * Matches by name prefix only; the folder argument is ignored.
         */
        private static final FilenameFilter FILTER = new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.startsWith("log_");
            }
        };

        /**
         * Reads the static listener at call time, so a listener set after the job started still
         * gets later messages.
         */
        private void notifyStatus(String status) {
            if (statusListener != null) statusListener.onStatus(status);
        }

        /**
         * Carries a status string from the job to the main loop, where it is passed to
         * notifyStatus.
         */
        private static final ErrorEvent<LogCollectJob, Void, String> sendStateAction =
                new ErrorEvent<LogCollectJob, Void, String>(LogCollectJob.class, "sendCollectState") {
                    @Override
                    public Void invoke(LogCollectJob logCollectJob, AsyncResult<String> asyncResult) {
                        logCollectJob.notifyStatus(asyncResult.value);
                        return null;
                    }
                };
    }
}
