package ashy.earl.magicshell.module;

/** Module "system-properties": reads and writes system properties. */
interface ISystemPropertiesModule {
    String get(String key);
    void set(String key, String value);
}
