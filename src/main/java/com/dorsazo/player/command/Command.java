/*
 * Base for named shell commands. The inherited run entry point forwards the caller's arguments to
 * the subclass's execute method. describe writes "prefix:name: description" into a builder, and
 * getHelp appends each help line after it; printHelp sends that text to the run context. The
 * prefix must be given through setPrefix before describe runs, because nothing else assigns it.
 * ArgParser splits an argument array into dash-keyed options and positional words.
 */
package com.dorsazo.player.command;

import android.text.TextUtils;

import com.dorsazo.server.network.MockMsgHandler.RunContext;
import com.dorsazo.server.network.ShellCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class Command extends ShellCommand {
    public final String name;
    public final String description;
    public final boolean enabled;
    public final String[] helpLines;
    String prefix;

    protected Command(String name, String description, String... helps) {
        super(name, description, helps);
        this.name = name;
        this.description = description;
        helpLines = helps;
        this.enabled = true;
    }

    void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    protected abstract void execute(RunContext output, String... params);

    @Override
    protected void run(RunContext context, String[] args) {
        // Because a null array becomes an empty one, execute implementations can check
        // params.length without a null check.
        execute(context, args == null ? new String[0] : args);
    }

    protected void printHelp(RunContext output) {
        String msg = getHelp();
        output.print(msg);
    }

    /**
     * Appends into the given builder and returns the builder's whole content, so getHelp can pass
     * its own builder and keep appending. A null argument gets a fresh builder.
     */
    public String describe(StringBuilder output) {
        if (output == null) {
            output = new StringBuilder();
        }
        output.append(prefix);
        output.append(':');
        output.append(name);
        output.append(": ");
        if (TextUtils.isEmpty(description)) {
            output.append(": <NO DESC>");
        } else {
            output.append(description);
        }
        return output.toString();
    }

    public String getHelp() {
        StringBuilder sb = new StringBuilder();
        describe(sb);
        if (helpLines != null) {
            for (String line : helpLines) {
                sb.append('\n');
                sb.append(line);
            }
        }
        return sb.toString();
    }

    /**
     * Content of at most maxWrap chars is printed in one call. Longer content is split on newlines
     * and sent in batches. Before each line, the batch is flushed if the summed line lengths
     * (newlines not counted) exceed maxWrap. Example with maxWrap 10 and lines "aaaaaa", "bbbbbb",
     * "cc": after two lines the sum is 12, so "aaaaaa\nbbbbbb\n" is printed, then "\ncc\n".
     */
    protected void printWrapped(RunContext output, String content, int maxWrap) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        if (content.length() <= maxWrap) {
            output.print(content);
        } else {
            String[] lines = content.split("\n");
            int wrap = 0;
            StringBuilder pending = new StringBuilder();
            for (String wrapLine : lines) {
                if (wrap > maxWrap) {
                    wrap = 0;
                    output.print(pending.toString());
                    pending = new StringBuilder();
                    pending.append('\n');
                }
                wrap += wrapLine.length();
                pending.append(wrapLine);
                pending.append('\n');
            }
            if (pending.length() > 0) {
                output.print(pending.toString());
            }
        }
    }

    /**
     * Makes one pass over the tokens. A token starting with "-" becomes the pending key, and the
     * next token is stored as its value even if it also starts with "-". All other tokens are
     * positionals. A trailing key with no value is dropped, a repeated key keeps its last value,
     * and keys keep their dash, so lookups must use "-name".
     */
    public static class ArgParser {
        private HashMap<String, String> options;
        private List<String> positionals;
        public ArgParser(String... segments) {
            if (segments != null && segments.length != 0) {
                String optionKey = null;
                for(String one : segments) {
                    if (optionKey != null) {
                        if (options == null) {
                            options = new HashMap<>();
                        }
                        options.put(optionKey, one);
                        optionKey = null;
                    } else if (one.startsWith("-")) {
                        optionKey = one;
                    } else {
                        if (positionals == null) {
                            positionals = new ArrayList<>();
                        }
                        positionals.add(one);
                    }
                }
            }
        }

        /**
         * Returns def when there are no options, the key is absent, or the value is not a decimal
         * int; for example "-n abc" gives def.
         */
        public int getIntOption(String name, int def) {
            if (options == null || name == null) {
                return def;
            }
            String ret = options.get(name);
            if (ret == null) {
                return def;
            }
            try {
                return Integer.valueOf(ret);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public String getOption(String name, String def) {
            if (options == null || name == null) {
                return def;
            }
            String ret = options.get(name);
            if (ret == null) {
                return def;
            }
            return ret;
        }

        /**
         * Looks only at positional words; option keys and their values are never positionals.
         */
        public boolean hasArg(String arg) {
            return positionals != null && positionals.contains(arg);
        }
    }
}
