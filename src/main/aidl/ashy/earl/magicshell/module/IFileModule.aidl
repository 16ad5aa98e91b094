package ashy.earl.magicshell.module;

import ashy.earl.magicshell.module.FileHandle;

/** Module "file": files as the shell sees them. */
interface IFileModule {
    FileHandle getFileInfo(String path);
}
