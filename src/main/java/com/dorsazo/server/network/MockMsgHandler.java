package com.dorsazo.server.network;

import android.util.Log;

import com.dorsazo.client.ImClient;
import com.dorsazo.server.client.DorsazoServerClient;
import com.dorsazo.server.im.ImManager;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import ashy.earl.magicshell.client.MagicShellClient;
import ashy.earl.magicshell.client.Shell;
import ashy.earl.retry.Logger;
import ashy.earl.task.ScheduledTask;
import ashy.earl.task.Scheduler;

/**
 * The server's debug shell. Debug messages are handed in as (sender, text) by
 * {@link #handleMockMsg}: from IM, and from the program itself as mock messages.
 * "dev:&lt;command&gt; [args]" runs a registered {@link ShellCommand}; "shell:&lt;command line&gt;" runs
 * on the device's shell (magic shell). They run one at a time on the shell's own loop, and what
 * they print goes back to the sender.
 */
public class MockMsgHandler {
    private static final String TAG = "shell";
    private static final String PREFIX_COMMAND = "dev:";
    private static final String PREFIX_SHELL = "shell:";

    private static MockMsgHandler instance;

    private final Map<String, ShellCommand> commands = new TreeMap<>();
    private Scheduler scheduler;
    private boolean started;

    /**
     * One run of a command: who asked (target, the sender; name, its user part) and where its
     * output goes.
     */
    public static class RunContext {
        public final String target;
        public final String name;

        RunContext(String target) {
            this.target = target;
            int at = target == null ? -1 : target.indexOf('@');
            this.name = target == null ? "local" : at > 0 ? target.substring(0, at) : target;
        }

        public void print(String msg) {
            getInstance().reply(this, msg);
        }
    }

    private MockMsgHandler() {
    }

    public static synchronized MockMsgHandler getInstance() {
        if (instance == null) {
            instance = new MockMsgHandler();
        }
        return instance;
    }

    /**
     * Starts the shell with its own commands.
     */
    public synchronized void start() {
        if (started) return;
        started = true;
        register(new EthConfigCommand());
        // The server process's shell takes IM messages first; the player process's console gets
        // the dev: commands the server's shell has not.
        if (DorsazoServerClient.Companion.isInServerProcess()) ImManager.getInstance().addMsgHandler(this::handleMockMsg);
        else ImClient.getInstance().addMsgHandler(this::handleMockMsg);
    }

    public synchronized void register(ShellCommand command) {
        commands.put(command.name, command);
    }

    public synchronized Scheduler getScheduler() {
        if (scheduler == null) {
            scheduler = Scheduler.create("shell");
        }
        return scheduler;
    }

    /**
     * Takes a message for the shell and answers to target; false when the message is none.
     */
    public boolean handleMockMsg(String target, String msg) {
        if (msg == null) return false;
        final boolean shell = msg.startsWith(PREFIX_SHELL);
        if (!shell && !msg.startsWith(PREFIX_COMMAND)) return false;
        final String line = msg.substring(shell ? PREFIX_SHELL.length() : PREFIX_COMMAND.length()).trim();
        if (!shell && DorsazoServerClient.Companion.isInServerProcess() && !commands.containsKey(line.split("\\s+")[0])) {
            return false;
        }
        final RunContext context = new RunContext(target);
        getScheduler().post(new ScheduledTask() {
            @Override
            public Object run() {
                if (shell) runShell(context, line);
                else runCommand(context, line);
                return null;
            }
        });
        return true;
    }

    private void runCommand(RunContext context, String line) {
        String[] words = line.isEmpty() ? new String[0] : line.split("\\s+");
        ShellCommand command;
        synchronized (this) {
            command = words.length == 0 ? null : commands.get(words[0]);
        }
        if (command == null) {
            StringBuilder sb = new StringBuilder();
            if (words.length > 0) sb.append("Error:unknow command:").append(words[0]).append('\n');
            sb.append("Commands:");
            synchronized (this) {
                for (ShellCommand c : commands.values()) {
                    sb.append("\n  ").append(c.name).append(": ").append(c.description);
                }
            }
            context.print(sb.toString());
            return;
        }
        try {
            command.run(context, words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : null);
        } catch (Throwable e) {
            context.print("Error:" + command.name + " failed:" + Log.getStackTraceString(e));
        }
    }

    private void runShell(RunContext context, String line) {
        String output = Shell.run(line);
        if (output == null) {
            context.print("Error:" + describeState(MagicShellClient.getInstance().getState()));
        } else if (!output.isEmpty()) {
            context.print(output);
        }
    }

    /**
     * Each reply goes to the log under the tag "shell", and back to the sender over IM.
     */
    void reply(RunContext context, String msg) {
        Logger.i(TAG, "to " + context.target + ": " + msg);
        if (context.target == null) return;
        if (DorsazoServerClient.Companion.isInServerProcess()) ImManager.getInstance().sendMsg(context.target, msg);
        else ImClient.getInstance().sendMsg(context.target, msg);
    }

    /**
     * Says what a magic shell state means to the one who ran a command.
     */
    public static String describeState(int state) {
        switch (state) {
            case MagicShellClient.STATE_IDLE:
                return "Magic shell not inited!";
            case MagicShellClient.STATE_CONNECTING:
                return "Magic shell connecting, pls retry later!";
            case MagicShellClient.STATE_CONNECTED:
                return "Magic shell connected.";
            case MagicShellClient.STATE_NOT_INSTALLED:
                return "Magic shell not installed!";
            case MagicShellClient.STATE_DISCONNECTED:
                return "Magic shell disconnected!";
            default:
                return "Magic shell state unknown:" + state;
        }
    }
}
