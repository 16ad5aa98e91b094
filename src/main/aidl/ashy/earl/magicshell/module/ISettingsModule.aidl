package ashy.earl.magicshell.module;

/** Module "settings": the device settings tables (1 = system). */
interface ISettingsModule {
    String get(int table, String key);
    boolean put(int table, String key, String value);
    boolean remove(int table, String key);
}
