package com.dorsazo.server.network;

import com.dorsazo.server.network.MockMsgHandler.RunContext;

/**
 * A command of the debug shell ({@link MockMsgHandler}): "dev:&lt;name&gt; [args]" runs it.
 */
public abstract class ShellCommand {
    public final String name;
    public final String description;
    public final String[] usage;

    protected ShellCommand(String name, String description) {
        this(name, description, new String[0]);
    }

    protected ShellCommand(String name, String description, String[] usage) {
        this.name = name;
        this.description = description;
        this.usage = usage;
    }

    /**
     * Runs on the shell's loop; args is null when the command line has none.
     */
    protected abstract void run(RunContext context, String[] args);

    protected void showUsage(RunContext context) {
        StringBuilder sb = new StringBuilder(name).append(": ").append(description);
        for (String line : usage) sb.append('\n').append(line);
        context.print(sb.toString());
    }

    /**
     * Prints text in pieces of at most maxLength chars, cut at line ends where a line fits.
     */
    public static void reply(RunContext context, String text, int maxLength) {
        StringBuilder piece = new StringBuilder();
        boolean open = false;
        for (String line : text.split("\n", -1)) {
            if (open && piece.length() + 1 + line.length() > maxLength) {
                context.print(piece.toString());
                piece.setLength(0);
            } else if (open) {
                piece.append('\n');
            }
            while (line.length() > maxLength) {
                context.print(line.substring(0, maxLength));
                line = line.substring(maxLength);
            }
            piece.append(line);
            open = true;
        }
        if (piece.length() > 0 || open && text.length() > 0) context.print(piece.toString());
    }

    /**
     * The words after a command's name.
     */
    public static class Args {
        private final String[] argv;

        public Args(String[] argv) {
            this.argv = argv == null ? new String[0] : argv;
        }

        public boolean hasOption(String name) {
            for (String arg : argv) {
                if (name.equals(arg)) return true;
            }
            return false;
        }

        /**
         * The boolean after the flag ("-f true", "-f 0"); def when the flag or its value is
         * missing or no boolean.
         */
        public Boolean flag(String name, Boolean def) {
            for (int i = 0; i + 1 < argv.length; i++) {
                if (!name.equals(argv[i])) continue;
                String value = argv[i + 1];
                if ("true".equals(value) || "1".equals(value)) return Boolean.TRUE;
                if ("false".equals(value) || "0".equals(value)) return Boolean.FALSE;
            }
            return def;
        }
    }
}
