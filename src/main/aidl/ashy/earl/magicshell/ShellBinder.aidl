package ashy.earl.magicshell;

/** The magic shell's root binder: its modules by name, and the server's version. */
interface ShellBinder {
    IBinder getService(String name);
    int getVersion();
}
