package ashy.earl.magicshell.common;

/**
 * Names of the codes the shell's package module answers: the application enabled states.
 */
public final class ShellCodes {
    private static final String[] ENABLED_STATES = {"COMPONENT_ENABLED_STATE_DEFAULT",
            "COMPONENT_ENABLED_STATE_ENABLED", "COMPONENT_ENABLED_STATE_DISABLED",
            "COMPONENT_ENABLED_STATE_DISABLED_USER", "COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED"};

    private ShellCodes() {
    }

    public static String name(int code) {
        return code >= 0 && code < ENABLED_STATES.length ? ENABLED_STATES[code] : "UNKNOWN(" + code + ")";
    }
}
