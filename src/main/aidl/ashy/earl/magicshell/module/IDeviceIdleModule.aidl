package ashy.earl.magicshell.module;

/** Module "device-idle": the power-save (Doze) whitelist. */
interface IDeviceIdleModule {
    boolean addToWhitelist(String pkg);
    boolean removeFromWhitelist(String pkg);
    String[] getWhitelist();
}
