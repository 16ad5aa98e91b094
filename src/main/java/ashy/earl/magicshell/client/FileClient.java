/*
 * Client for the shell's "file" module that asks the server for a FileHandle describing a path. It
 * registers through the base constructor and gets its binder from setShell. newFile returns null
 * both while unbound and when the remote call throws, logging either case when debugging is on.
 */
package ashy.earl.magicshell.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.magicshell.module.FileHandle;
import ashy.earl.magicshell.module.IFileModule;

/**
 * 文件客户端
 */
public class FileClient extends ServiceClient {
    // 单例模式
    private static volatile FileClient instance;

    private FileClient() {
        super("file");
    }

    /**
     * Only the first call builds and registers the client; later calls return the cached volatile
     * instance without locking.
     */
    public static FileClient getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (FileClient.class) {
            if (instance == null) {
                instance = new FileClient();
            }
            return instance;
        }
    }

    @Override
    protected IInterface asInterface(IBinder service) {
        return toService(service);
    }

    protected IFileModule toService(IBinder service) {
        return IFileModule.Stub.asInterface(service);
    }

    /**
     * 创建一个新的 {@link FileHandle} 对象
     *
     * @param path 文件路径
     * @return 新的文件对象，服务不可用时为 null
     */
    public FileHandle newFile(String path) {
        IFileModule service = (IFileModule) this.service;
        if (service == null) {
            logError("newFile", "service not available!", null);
            return null;
        }
        try {
            return service.getFileInfo(path);
        } catch (RemoteException e) {
            logError("newFile", null, e);
            return null;
        }
    }
}
