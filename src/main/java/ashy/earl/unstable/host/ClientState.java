package ashy.earl.unstable.host;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * A client of an unstable module: its name, its state and its last errors, for the unstable dump.
 */
public class ClientState {
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITING = 1;
    private static final int MAX_ERRORS = 10;

    public final String name;
    private int state = STATE_IDLE;
    private final ArrayDeque<String> errors = new ArrayDeque<>();

    protected ClientState(String name) {
        this.name = name;
    }

    public static String stateName(int state) {
        switch (state) {
            case STATE_IDLE:
                return "idle";
            case STATE_INITING:
                return "initing";
        }
        return "unknown-" + state;
    }

    public synchronized int getState() {
        return state;
    }

    protected synchronized void setState(int state) {
        this.state = state;
    }

    /** Keeps the error, stamped with its time; only the last ten are kept. */
    protected synchronized void addError(String error) {
        if (errors.size() == MAX_ERRORS) {
            errors.removeFirst();
        }
        String time = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
        errors.addLast(time + " " + error);
    }

    /** Appends the client's own details, one line each; none here. */
    public void dumpInfo(StringBuilder b, String prefix, String suffix) {
    }

    public synchronized void dumpErrors(StringBuilder b, String prefix, String suffix) {
        for (String error : errors) {
            b.append(prefix).append(error).append(suffix);
        }
    }
}
