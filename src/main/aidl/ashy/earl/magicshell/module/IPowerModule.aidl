package ashy.earl.magicshell.module;

/** Module "power". */
interface IPowerModule {
    void reboot(boolean confirm, String reason, boolean wait);
}
