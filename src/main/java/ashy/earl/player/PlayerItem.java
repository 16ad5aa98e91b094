/*
 * Drives one playable item through a lifecycle of idle, preparing, prepared, started, play-end,
 * stopped, error and released. The caller steps it with prepare2, start2, stop and release. The
 * subclass answers from its hooks with reportPrepared, reportPlayEnd, reportReadyPrepareOther,
 * reportError or reportExtraState. Each report is bound into a task on the scheduler captured at
 * construction, optionally delayed, and the matching did method rechecks the state when it runs
 * before changing it and telling the StateListener. Pause and resume cancel the delayed timers and
 * re-arm them by their remaining time. Most entry points must run on the thread that built the
 * item.
 */
package ashy.earl.player;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import ashy.earl.common.closure.AsyncResult;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.Callback;
import ashy.earl.common.closure.BoundTask;
import ashy.earl.common.closure.ErrorEvent;
import ashy.earl.common.closure.ExtraStatePayload;
import ashy.earl.common.closure.Invocation;
import ashy.earl.common.closure.ModuleQuery;
import ashy.earl.retry.Logger;
import ashy.earl.task.ScheduledTask;
import ashy.earl.task.Scheduler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class PlayerItem<T> {
    /**
     * Called as state changes; extra carries what changeState was given, such as the data string
     * on prepare or the PlayError on error.
     */
    public interface StateListener {
        void onStateChanged(PlayerItem item, int state, Object extra);
        void onExtraState(PlayerItem item, int extraState, Object extra);
    }

    /**
     * Lifecycle states held in state; PAUSED and RESUME are only sent to the listener by pause and
     * resume and are never stored.
     */
    private static final int IDLE = 1;
    private static final int PREPARING = 2;
    private static final int PREPARED = 3;
    private static final int STARTED = 4;
    private static final int PLAY_END = 5;
    private static final int STOPED = 6;
    private static final int ERROR = 7;
    private static final int RELEASED = 8;
    private static final int PAUSED = 9;
    private static final int RESUME = 10;

    /**
     * Codes passed to onExtraState; this class raises ready-prepare-other itself, and any int can
     * also arrive through reportExtraState.
     */
    private static final int EXTRA_STATE_READY_PREPARE_OTHER = 1;
    private static final int EXTRA_STATE_TEMP_ERROR = 2;
    private static final int EXTRA_STATE_NEXT_PREPARED = 3;

    /**
     * Per-name creation counter that feeds index, shared by every item.
     */
    private static Map<String, Integer> sInstanceCount = new HashMap<>();
    /**
     * Static dispatchers that route bound scheduler tasks back to the private did methods; this
     * one unboxes the Integer code before the call.
     */
    private static final Callback<PlayerItem, Void, Integer, Object> sExtraStateEvent
            = new Callback<PlayerItem, Void, Integer, Object>(PlayerItem.class, "didExtraState") {
        @Override
        public Void invoke(PlayerItem receiver, ExtraStatePayload<Integer, Object> payload) {
            receiver.didExtraState(unbox(payload.first), payload.second);
            return null;
        }
    };

    private static final ModuleQuery<PlayerItem, Void> sPreparedEvent
            = new ModuleQuery<PlayerItem, Void>(PlayerItem.class, "didPrepared") {
        @Override
        public Void invoke(PlayerItem receiver, Invocation arg) {
            receiver.didPrepared();
            return null;
        }
    };

    private static final ErrorEvent<PlayerItem, Void, PlayError> sErrorEvent
            = new ErrorEvent<PlayerItem, Void, PlayError>(PlayerItem.class, "didError") {
        @Override
        public Void invoke(PlayerItem receiver, AsyncResult<PlayError> arg) {
            receiver.didError(arg.value);
            return null;
        }
    };

    private static final ModuleQuery<PlayerItem, Void> sReadyPrepareOtherEvent
            = new ModuleQuery<PlayerItem, Void>(PlayerItem.class, "didReadyPrepareOther") {
        @Override
        public Void invoke(PlayerItem receiver, Invocation arg) {
            receiver.didReadyPrepareOther();
            return null;
        }
    };

    private static final ModuleQuery<PlayerItem, Void> sPlayEndEvent
            = new ModuleQuery<PlayerItem, Void>(PlayerItem.class, "didPlayEnd") {
        @Override
        public Void invoke(PlayerItem receiver, Invocation arg) {
            receiver.didPlayEnd();
            return null;
        }
    };

    public final String name;
    public final long index;
    private StateListener listener;
    protected T data;
    protected final Scheduler scheduler;
    private final Thread creatorThread;

    /**
     * Written only by changeState; starts at IDLE.
     */
    private int state = IDLE;

    // set once the started item signals that other items may begin preparing
    private boolean readyPrepareOther;
    /**
     * Pending delayed tasks, each nulled when it fires or is cancelled, so non-null means still
     * pending; errorReport also blocks every other report while set.
     */
    private ScheduledTask prepareTask;
    private ScheduledTask readyPrepareOtherTask;
    private ScheduledTask playEndTask;
    private ScheduledTask errorReport;
    /**
     * Absolute due times in SystemClock.elapsedRealtime milliseconds; resume treats a value above
     * zero as a timer still owed.
     */
    private long prepareDeadline;
    private long readyPrepareOtherDeadline;
    private long playEndDeadline;
    /**
     * While true, the report methods only record the remaining time instead of scheduling.
     */
    private boolean paused;
    /**
     * Milliseconds left, captured by pause or by a report made while paused, used by resume to
     * re-arm.
     */
    private int prepareLeft;
    private int readyPrepareOtherLeft;
    private int playEndLeft;

    /**
     * Falls back to unknow- plus the number for codes outside 1 to 10.
     */
    public static String stateName(int state) {
        switch (state) {
            case IDLE: return "idle";
            case PREPARING: return "preparing";
            case PREPARED: return "prepared";
            case STARTED: return "started";
            case PLAY_END: return "play-end";
            case STOPED: return "stoped";
            case ERROR: return "error";
            case RELEASED: return "released";
            case PAUSED:
                return "paused";
            case RESUME:
                return "resume";
            default: return "unknow-" + state;
        }
    }

    public static String extraStateName(int extraState) {
        switch (extraState) {
            case EXTRA_STATE_READY_PREPARE_OTHER: return "ready-prepare-other";
            case EXTRA_STATE_NEXT_PREPARED: return "next-prepared";
            case EXTRA_STATE_TEMP_ERROR: return "temp-error";
            default: return "extra-" + extraState;
        }
    }

    /**
     * Numbers items per name starting at 1: the first item named "video" gets 1, the next gets 2,
     * and items with other names count separately.
     */
    private int nextIndex() {
        Integer count = sInstanceCount.get(name);
        if (count == null) count = 0;
        ++count;
        sInstanceCount.put(name, count);
        return count;
    }

    /**
     * Throws IllegalAccessError off the constructing thread, which keeps the state fields confined
     * to that thread without locks.
     */
    private void checkThread() {
        if (Thread.currentThread() != creatorThread) {
            throw new IllegalAccessError("This method must be invoked in create loop["
                    + creatorThread + "], current is: " + Thread.currentThread());
        }
    }

    /**
     * Posts rather than calls the listener, so the notification arrives after the current call
     * returns.
     */
    protected final void reportExtraState(int extraState, Object extra) {
        scheduler.schedule(AsyncRunner.bind(sExtraStateEvent, this, extraState, extra));
    }

    private void didExtraState(int extraState, Object extra) {
        // A task queued before release is not tracked or cancelled, so this check keeps a released
        // item silent.
        if (state == RELEASED) return;

        if (Logger.isLoggable("player", 3)) {
            if (extra == null) {
                Logger.d("player", "%s[%d]~ extraState[%s]: %s", name, index,
                        stateName(state), extraStateName(extraState));
            } else {
                Logger.d("player", "%s[%d]~ extraState[%s]: %s, %s",
                        name, index, stateName(state), extraStateName(extraState), extra);
            }
        }

        listener.onExtraState(this, extraState, extra);
    }

    private void changeState(int state, String tag) {
        changeState(state, tag, null);
    }

    private void changeState(int state, String tag, Object extra) {
        // Repeated transitions to the same state are swallowed without logging or notifying; ERROR
        // logs at warn level, others at debug.
        if (this.state == state) return;
        if (state == ERROR) {
            if (Logger.isLoggable("player", 5)) {
                if (extra == null) {
                    Logger.w("player", "%s[%d]~ %s: %s -> %s",
                            name, index, tag, stateName(this.state), stateName(state));
                } else {
                    Logger.w("player", "%s[%d]~ %s: %s -> %s, %s",
                            name, index, tag, stateName(this.state), stateName(state), extra);
                }
            }
        } else {
            if (Logger.isLoggable("player", 3)) {
                if (extra == null) {
                    Logger.d("player", "%s[%d]~ %s: %s -> %s",
                            name, index, tag, stateName(this.state), stateName(state));
                } else {
                    Logger.d("player", "%s[%d]~ %s: %s -> %s, %s",
                            name, index, tag, stateName(this.state), stateName(state), extra);
                }
            }
        }

        // Stored before the listener runs, so a listener calling getState sees the new value.
        this.state = state;
        listener.onStateChanged(this, state, extra);
    }

    /**
     * Reads state without the thread check; yields for example "video[2] - started", or null for a
     * null item.
     */
    public static String describe(PlayerItem item) {
        if (item == null) return null;
        return item.name + "[" + item.index + "] - " + stateName(item.state);
    }

    /**
     * Captures the current Scheduler and thread, so the item must be built on the thread whose
     * scheduler will run its events.
     */
    public PlayerItem(String name, T data) {
        this.data = data;
        this.scheduler = Scheduler.current();
        this.creatorThread = Thread.currentThread();
        this.name = name;
        this.index = nextIndex();
    }

    public int getState() {
        checkThread();
        return state;
    }

    public T getData() {
        return data;
    }

    /**
     * Valid only from IDLE, so an item is prepared once; the listener is stored before changeState
     * because changeState notifies it.
     */
    public void prepare2(FrameLayout container, StateListener listener) {
        checkThread();
        if (this.state != IDLE) {
            throw new IllegalStateException("prepare must be in state[" + stateName(IDLE)
                    + "], current is state[" + stateName(state) + "]");
        }
        this.listener = listener;
        changeState(PREPARING, "prepare", "data:" + data);
        // Runs after the state is PREPARING, so the subclass may call reportPrepared or
        // reportError from inside it.
        onPrepare(container);
    }

    /**
     * Delays the PREPARED transition by timeout ms through a scheduled didPrepared; ignored
     * outside PREPARING or while an error is queued.
     */
    protected final void reportPrepared(int timeout) {
        checkThread();
        if (state != PREPARING) {
            if (Logger.isLoggable("player", 5)) {
                Logger.w("player", new RuntimeException(),
                        "%s[%d]~ reportPrepared ignore by state[%s], must be state[%s]",
                        name, index, stateName(state), stateName(PREPARING));
            }
            return;
        }
        if (errorReport != null) {
            if (Logger.isLoggable("player", 5)) {
                Logger.w("player", "%s[%d]~ reportPrepared ignore by ongoing error report",
                        name, index);
            }
            return;
        }

        // The deadline is set even while paused so a later pause or resume can recompute the
        // remainder.
        prepareDeadline = SystemClock.elapsedRealtime() + timeout;
        // While paused only the full timeout is remembered; resume re-arms it.
        if (paused) {
            prepareLeft = timeout;
            return;
        }

        // A second call replaces the earlier timer, so only the latest timeout counts.
        cancelPrepareTask();
        BoundTask<Void> task = AsyncRunner.bind(sPreparedEvent, this);
        prepareTask = task;
        scheduler.schedule(task, timeout);
    }

    private void cancelPrepareTask() {
        if (prepareTask != null) {
            prepareTask.cancel();
            prepareTask = null;
        }
    }

    private void didPrepared() {
        // Cleared first because the task has already fired; the state recheck covers a stop or
        // error that happened during the delay.
        prepareTask = null;

        if (state != PREPARING) {
            if (Logger.isLoggable("player", 5)) {
                Logger.w("player", "%s[%d]~ didPrepared ignore by state[%s], must be state[%s]",
                        name, index, stateName(state), stateName(PREPARING));
            }
            return;
        }
        changeState(PREPARED, "didPrepared");
    }

    protected final void reportError(PlayError error) {
        checkThread();
        // Accepted in the four active states; the first error wins until it is delivered, and
        // later ones are logged and dropped.
        if (state != PREPARING && state != PREPARED && state != PLAY_END && state != STARTED) {
            if (Logger.isLoggable("player", 5)) {
                Logger.w("player", "%s[%d]~ reportError ignore by state[%s], error:%s",
                        name, index, stateName(state), error);
            }
            return;
        }
        if (errorReport != null) {
            if (Logger.isLoggable("player", 5)) {
                Logger.w("player", "%s[%d]~ reportError ignore by ongoing error report, error:%s",
                        name, index, error);
            }
            return;
        }

        if (Logger.isLoggable("player", 5)) {
            Logger.w("player", "%s[%d]~ reportError, error:%s", name, index, error);
        }

        // Pending prepared, play-end and ready timers are cancelled so none can fire after the
        // error is queued.
        cancelPrepareTask();
        cancelPlayEnd();
        cancelReadyPrepareOther();

        BoundTask<Void> task = AsyncRunner.bind(sErrorEvent, this, error);
        errorReport = task;
        // Scheduled with no delay, yet the ERROR transition still waits for a later turn of the
        // scheduler.
        scheduler.schedule(task);
    }

    private void cancelErrorReport() {
        if (errorReport == null) return;
        errorReport.cancel();
        errorReport = null;
    }

    private void didError(PlayError error) {
        errorReport = null;
        // A stop while the error is queued leaves the item STOPED, so the error is discarded here.
        if (state != PREPARING && state != PREPARED && state != PLAY_END && state != STARTED) {
            if (Logger.isLoggable("player", 5)) {
                Logger.w("player", "%s[%d]~ didError ignore by state[%s], error:%s",
                        name, index, stateName(state), error);
            }
            return;
        }
        changeState(ERROR, "didError", error);
    }

    /**
     * Only while STARTED: after timeout ms, didReadyPrepareOther sets readyPrepareOther and raises
     * EXTRA_STATE_READY_PREPARE_OTHER.
     */
    protected final void reportReadyPrepareOther(long timeout) {
        checkThread();
        if (state != STARTED) {
            if (Logger.isLoggable("player", 5)) {
                Logger.w("player", "%s[%d]~ reportReadyPrepareOther ignore by state[%s], must be state[%s]",
                        name, index, stateName(state), stateName(STARTED));
            }
            return;
        }
        if (errorReport != null) {
            if (Logger.isLoggable("player", 5)) {
                Logger.w("player", "%s[%d]~ reportReadyPrepareOther ignore by ongoing error report",
                        name, index);
            }
            return;
        }

        readyPrepareOtherDeadline = SystemClock.elapsedRealtime() + timeout;
        if (paused) {
            readyPrepareOtherLeft = (int) timeout;
            return;
        }

        cancelReadyPrepareOther();
        BoundTask<Void> task = AsyncRunner.bind(sReadyPrepareOtherEvent, this);
        readyPrepareOtherTask = task;
        scheduler.schedule(task, timeout);
    }

    public final boolean isReadyPrepareOther() {
        checkThread();
        return readyPrepareOther;
    }

    protected final void cancelReadyPrepareOther() {
        checkThread();
        if (readyPrepareOtherTask != null) {
            readyPrepareOtherTask.cancel();
            readyPrepareOtherTask = null;
        }
    }

    private void didReadyPrepareOther() {
        readyPrepareOtherTask = null;
        // Cleared so resume does not re-arm a timer that has already fired.
        readyPrepareOtherDeadline = 0;
        if (state != STARTED) {
            if (Logger.isLoggable("player", 5)) {
                Logger.w("player", "%s[%d]~ didReadyPrepareOther ignore by state[%s], must be state[%s]",
                        name, index, stateName(state), stateName(STARTED));
            }
            return;
        }
        if (Logger.isLoggable("player", 3)) {
            Logger.d("player", "%s[%d]~ didReadyPrepareOther", name, index);
        }
        readyPrepareOther = true;
        // Calls the listener directly rather than through reportExtraState, so no second scheduler
        // hop is added.
        listener.onExtraState(this, EXTRA_STATE_READY_PREPARE_OTHER, null);
    }

    /**
     * Arms the STARTED to PLAY_END transition after timeout ms, replacing any earlier play-end
     * timer.
     */
    protected final void reportPlayEnd(long timeout) {
        checkThread();
        if (state != STARTED) {
            if (Logger.isLoggable("player", 5)) {
                Logger.w("player", "%s[%d]~ reportPlayEnd ignore by state[%s], must be state[%s]",
                        name, index, stateName(state), stateName(STARTED));
            }
            return;
        }
        if (errorReport != null) {
            if (Logger.isLoggable("player", 5)) {
                Logger.w("player", "%s[%d]~ reportPrepared ignore by ongoing error report",
                        name, index);
            }
            return;
        }

        cancelPlayEnd();
        // cancelPlayEnd zeroes the deadline, so the deadline has to be set after that call.
        playEndDeadline = SystemClock.elapsedRealtime() + timeout;
        if (paused) {
            playEndLeft = (int) timeout;
            return;
        }

        BoundTask<Void> task = AsyncRunner.bind(sPlayEndEvent, this);
        playEndTask = task;
        scheduler.schedule(task, timeout);
    }

    protected final void cancelPlayEnd() {
        checkThread();
        // Zeroing the deadline stops a later resume from re-arming play end; reportError and
        // release rely on this.
        playEndDeadline = 0;
        if (playEndTask != null) {
            playEndTask.cancel();
            playEndTask = null;
        }
    }

    private void didPlayEnd() {
        playEndTask = null;
        // A stop or error during the delay leaves the item outside STARTED, so the late event is
        // dropped.
        if (state != STARTED) {
            if (Logger.isLoggable("player", 5)) {
                Logger.w("player", "%s[%d]~ didPlayEnd ignore by state[%s], must be state[%s]",
                        name, index, stateName(state), stateName(STARTED));
            }
            return;
        }

        changeState(PLAY_END, "didPlayEnd");
    }

    public final void start2() {
        checkThread();
        if (state != PREPARED) {
            throw new IllegalStateException("start must be in state[" + stateName(PREPARED)
                + "], current is state[" + stateName(state) + "]");
        }
        // The state changes before onStart so reportPlayEnd and reportReadyPrepareOther, which
        // require STARTED, work when called from onStart.
        changeState(STARTED, "start");

        onStart();
    }

    public final void stop() {
        checkThread();
        if (state != PREPARING && state != PREPARED && state != STARTED && state != PLAY_END) {
            String message = String.format(Locale.CHINA,
                    "stop must be in state[%s, %s, %s, %s], current is state[%s]",
                    stateName(PREPARING), stateName(PREPARED),
                    stateName(STARTED), stateName(PLAY_END),
                    stateName(state));
            throw new IllegalStateException(message);
        }
        // Timers are not cancelled here; when they fire, their state checks ignore them, and
        // release cancels whatever remains.
        changeState(STOPED, "stop");

        onStop();
    }

    public final void release() {
        if (state != STOPED && state != ERROR) {
            String message = String.format(Locale.CHINA,
                    "release must be in state[%s, %s], current is state[%s]",
                    stateName(STOPED), stateName(ERROR), stateName(state));
            throw new IllegalStateException(message);
        }
        // Every tracked task is cancelled after the transition, and the RELEASED check in
        // didExtraState covers the untracked extra-state posts.
        changeState(RELEASED, "release");

        cancelPrepareTask();
        cancelPlayEnd();
        cancelReadyPrepareOther();
        cancelErrorReport();

        onRelease();
    }

    public void pause() {
        checkThread();
        // Idempotent and allowed in any state; paused at elapsedRealtime 10000 with
        // playEndDeadline 15000, play end keeps playEndLeft 5000.
        if (paused) return;
        paused = true;

        long now = SystemClock.elapsedRealtime();

        // pending timers are cancelled and their remaining time kept for resume()
        if (prepareTask != null) {
            prepareTask.cancel();
            prepareTask = null;
            prepareLeft = (int) (prepareDeadline - now);
        }

        if (readyPrepareOtherTask != null) {
            readyPrepareOtherTask.cancel();
            readyPrepareOtherTask = null;
            readyPrepareOtherLeft = (int) (readyPrepareOtherDeadline - now);
        }

        if (playEndTask != null) {
            playEndTask.cancel();
            playEndTask = null;
            playEndLeft = (int) (playEndDeadline - now);
            Log.e("ddd", "mPlayEndLeft: " + playEndLeft);
        }

        Logger.d("player", "%s[%d]~ paused in state[%s]", name, index, stateName(state));
        onPause();

        // PAUSED goes only to the listener and the stored state is unchanged; the listener can
        // still be null before prepare2.
        if (listener != null) {
            listener.onStateChanged(this, PAUSED, null);
        }
    }

    public void resume() {
        checkThread();
        if (!paused) return;
        // Cleared before the re-arming calls so they schedule real timers instead of only
        // recording remainders.
        paused = false;

        if (state == PREPARING && prepareDeadline > 0) {
            // Goes through reportPrepared, which sets a fresh deadline of now plus the remainder.
            reportPrepared(prepareLeft);
        }

        if (state == STARTED) {
            // play end fires 2s later than the time left at pause
            if (playEndDeadline > 0) {
                // Continuing the pause example, playEndLeft 5000 re-arms play end 7000 ms after
                // resume.
                reportPlayEnd(playEndLeft + 2000);
            }

            if (readyPrepareOtherDeadline > 0) {
                reportReadyPrepareOther(readyPrepareOtherLeft);
            }
        }

        Logger.d("player", "%s[%d]~ resume in state[%s]", name, index, stateName(state));
        onResume();

        if (listener != null) {
            listener.onStateChanged(this, RESUME, null);
        }
    }

    /**
     * Hooks run on the item's thread after the state has changed; only reportPrepared, reportError
     * or stop take an item out of PREPARING.
     */
    protected abstract void onPrepare(FrameLayout container);
    protected abstract void onStart();
    protected abstract void onStop();
    protected abstract void onRelease();
    protected void onResume() {}
    protected void onPause() {}
    public void onDetach() {}
    protected void onCleanup() {}

    public abstract View getView();
}
