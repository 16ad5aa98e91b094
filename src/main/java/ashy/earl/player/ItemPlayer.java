/*
 * Plays one media item at a time in a container by arbitrating between several PlayScheduler
 * sources ranked by their position in the constructor arguments. reschedule asks the schedulers in
 * order for the next ScheduleInfo, prepares the winner as preparingItem and arms a timed re-check.
 * switchIfNeeded then uses the playing item's stop mode and the prepared item's start mode to
 * decide whether to swap them, optionally through a SwitchController that reports back via
 * confirmSwitch. Item callbacks flow back into the schedulers, the listeners and a new switch
 * check. Public entry points that call assertInLoop must run on the Scheduler that built the
 * player, and reschedule requests are coalesced through pendingSwitchTask.
 */
package ashy.earl.player;

import android.os.SystemClock;
import android.widget.FrameLayout;

import ashy.earl.common.closure.AsyncResult;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.BoundTask;
import ashy.earl.common.closure.ErrorEvent;
import ashy.earl.common.closure.Invocation;
import ashy.earl.common.closure.ModuleQuery;
import ashy.earl.player.timing.TimeFormat;
import ashy.earl.retry.Logger;
import ashy.earl.retry.ObserverList;
import ashy.earl.task.ScheduledTask;
import ashy.earl.task.Scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 *  [简述] 媒体播放器
 *  [描述] 媒体播放器。
 */
public class ItemPlayer
{

    /**
     * Bound to an instance with a reason string and posted with a delay by reschedule; when it
     * runs it passes that string ("check-again") to onDelayCheck.
     */
    private static final ErrorEvent<ItemPlayer, Void, String> delayCheckTask = new ErrorEvent<ItemPlayer, Void, String>(ItemPlayer.class, "delayCheck")
    {

        @Override
        public Void invoke(ItemPlayer obj, AsyncResult<String> result)
        {
            obj.onDelayCheck(result.value);
            return null;
        }
    };

    /**
     * Posted by start and notifyScheduleChange, at most one at a time as tracked by
     * pendingSwitchTask; it runs reschedule on the looper.
     */
    private static final ModuleQuery<ItemPlayer, Void>         scheduleInfoTask = new ModuleQuery<ItemPlayer, Void>(ItemPlayer.class, "scheduleInfoChanged")
                                                                                {

                                                                                    @Override
                                                                                    public Void invoke(ItemPlayer obj, Invocation invocation)
                                                                                    {
                                                                                        obj.reschedule();
                                                                                        return null;
                                                                                    }
                                                                                };

    /**
     * Posted with a delay by switchIfNeeded while a ready start-mode-4 item is blocked; it runs
     * onDelaySwitch.
     */
    private static final ModuleQuery<ItemPlayer, Void>         delaySwitchTask  = new ModuleQuery<ItemPlayer, Void>(ItemPlayer.class, "delaySwitch")
                                                                                {

                                                                                    @Override
                                                                                    public Void invoke(ItemPlayer obj, Invocation invocation)
                                                                                    {
                                                                                        obj.onDelaySwitch();
                                                                                        return null;
                                                                                    }
                                                                                };

    /**
     * Receives item callbacks with the item replaced by its ScheduleInfo, after the owning
     * scheduler has been told about the event.
     */
    public static interface PlayListener
    {

        void onStateChanged(ScheduleInfo scheduleInfo, int state, Object extra);

        void onExtraState(ScheduleInfo scheduleInfo, int state, Object extra);
    }

    /**
     * No-op implementation for listeners that need only one of the two callbacks.
     */
    public static class EmptyPlayListener implements ItemPlayer.PlayListener
    {

        @Override
        public void onStateChanged(ScheduleInfo scheduleInfo, int state, Object extra)
        {

        }

        @Override
        public void onExtraState(ScheduleInfo scheduleInfo, int state, Object extra)
        {

        }
    }

    /**
     * Names the values held in state: 1 is stop, 2 is start and 3 is paused; any other value gives
     * "unknow-" plus the number, so 7 gives "unknow-7".
     */
    public static String stateName(int state)
    {
        switch (state)
        {
        case 1:
            return "stop";
        case 2:
            return "start";
        case 3:
            return "paused";
        }
        return "unknow-" + state;
    }

    private final String                                     name;

    private final FrameLayout                                  container;

    /**
     * Schedulers in rank order. reschedule asks them first to last, and a later one only gets a
     * turn while no earlier one has produced an item.
     */
    private final PlayScheduler[]                       schedulers;

    private final List<PlayScheduler>          schedulerList;

    /**
     * Scheduler of the constructing thread. All tasks are posted here, and assertInLoop compares
     * the current Scheduler against it.
     */
    private final Scheduler looper;

    /**
     * Player state as named by stateName; it starts stopped (1) and start moves it to 2.
     */
    private int                                                state                 = 1;

    /**
     * Optional transition controller; while it is null, beginSwitch performs the switch
     * synchronously.
     */
    private SwitchController                                 switcher;

    private ObserverList<PlayListener> listeners           = new ObserverList<ItemPlayer.PlayListener>();

    /**
     * Item chosen by the last reschedule, still preparing or already ready; performSwitch promotes
     * it to playingItem.
     */
    private ScheduleInfo                                    preparingItem;

    private ScheduleInfo                                    playingItem;

    /**
     * Queued reschedule task. Non-null means a reschedule is already pending, which blocks further
     * posts and keeps switchIfNeeded from switching to no item.
     */
    private ScheduledTask                                    pendingSwitchTask;

    /**
     * Delayed reschedule, armed by reschedule when a timed start or stop needs a later check.
     */
    private ScheduledTask                                      delayCheckHandle;

    /**
     * Delayed switchIfNeeded, armed while a ready item waits for its start time.
     */
    private ScheduledTask                                      delaySwitchHandle;

    /**
     * True from beginSwitch until performSwitch or a cancel; destroyItem throws while it is set.
     */
    private boolean                                            switching;

    private boolean                                            destroyed;

    /**
     * Set by requestResume; it turns the next stop into a pause of the playing item and the next
     * start into a resume.
     */
    private boolean                                            resumePending;

    /**
     * One listener handed to every item in prepare2; it maps item callbacks back to playingItem or
     * preparingItem.
     */
    private PlayerItem.StateListener itemListener          = new PlayerItem.StateListener() {

                                                    @Override
                                                    public void onStateChanged(PlayerItem item, int state, Object extra)
                                                    {
                                                        handleItemState(item, state, extra);
                                                    }

                                                    @Override
                                                    public void onExtraState(PlayerItem item, int state, Object extra)
                                                    {
                                                        dispatchItemEvent(item, state, extra);
                                                    }
                                                };

    /**
     * Gives each scheduler a descending index so earlier arguments rank higher; with three
     * schedulers the first gets 3, the second 2 and the third 1. The player must be built on the
     * thread whose Scheduler will run all later calls.
     */
    public ItemPlayer(String name, FrameLayout container, PlayScheduler... list)
    {
        this.name = name;
        this.container = container;
        this.schedulers = list;
        schedulerList = new ArrayList<PlayScheduler>();
        int index = list.length;
        for (PlayScheduler scheduler : list)
        {
            scheduler.setIndex(index);
            schedulerList.add(scheduler);
            index--;
        }
        looper = Scheduler.current();
    }

    /**
     * Appends, under the player name, each scheduler's log tag followed by that scheduler's own
     * indented dump.
     */
    public void dump(StringBuilder buffer)
    {
        buffer.append(name).append(" play list:\n");
        for (PlayScheduler scheduler : schedulers)
        {
            buffer.append("  ").append(scheduler.logTag).append(":\n");
            scheduler.dump(buffer, "    ");
        }
    }

    /**
     * Maps an item callback to its ScheduleInfo by identity, checking the playing slot first; a
     * callback from any other item throws.
     */
    private ScheduleInfo findItem(PlayerItem item)
    {
        if (playingItem != null && playingItem.item == item)
        {
            return playingItem;
        }
        if (preparingItem != null && preparingItem.item == item)
        {
            return preparingItem;
        }
        throw new IllegalStateException("Item not playing or preparing:" + item);
    }

    /**
     * Handles extra item events. Event 1 from an item with stop mode 2 is not passed to its
     * scheduler; it triggers a reschedule instead, unless one is already queued. Every other event
     * goes to the owning scheduler, and listeners then get onExtraState.
     */
    private void dispatchItemEvent(PlayerItem item, int state, Object extra)
    {
        final ScheduleInfo info = findItem(item);
        if (info == null)
        {
            return;
        }
        if (state == 1)
        {
            if (info.stopMode != 2)
            {
                info.schedule.dispatchItemEvent(info, state, extra);
            }
            else if (pendingSwitchTask == null)
            {
                notifyScheduleChange(info.schedule, "item-ready-prepare-other-inner");
            }
        }
        else
        {
            info.schedule.dispatchItemEvent(info, state, extra);
        }
        for (PlayListener listener : listeners)
        {
            listener.onExtraState(info, state, extra);
        }
    }

    /**
     * Checks that each event comes from the expected slot (preparing for 2 and 3, playing for 4
     * and 5). It forwards the event to the owning scheduler and the listeners, and re-runs the
     * switch check where the event can make a swap possible.
     */
    private void handleItemState(PlayerItem item, int state, Object extra)
    {
        final ScheduleInfo info = findItem(item);
        switch (state)
        {
        // The preparing item is ready, so the current item is told to clean up. If the player is
        // not started, listeners and switching are skipped and the item waits in its prepared
        // state.
        case 3:
            if (info != preparingItem)
            {
                throw new IllegalStateException("Non-preparing item prepared, preparing:" + preparingItem + " vs " + info);
            }
            info.schedule.handleInfoEvent(info, state, extra);
            if (playingItem != null)
            {
                playingItem.item.onCleanup();
            }
            if (this.state != 2)
            {
                break;
            }
            for (PlayListener listener : listeners)
            {
                listener.onStateChanged(info, state, extra);
            }
            switchIfNeeded();
            break;
        case 2:
            if (info != preparingItem)
            {
                throw new IllegalStateException("Non-preparing item preparing, preparing:" + preparingItem + " vs " + info);
            }
            info.schedule.handleInfoEvent(info, state, extra);
            for (PlayListener listener : listeners)
            {
                listener.onStateChanged(info, state, extra);
            }
            break;
        // The playing item ended. With stop mode 2 the player requests a reschedule itself instead
        // of asking the scheduler.
        case 5:
            if (info != playingItem)
            {
                throw new IllegalStateException("Non-playing item play end, playing:" + playingItem + " vs " + info);
            }
            if (info.stopMode != 2)
            {
                info.schedule.handleInfoEvent(info, state, extra);
            }
            else if (pendingSwitchTask == null)
            {
                notifyScheduleChange(info.schedule, "item-play-end-inner");
            }
            switchIfNeeded();
            // If nothing replaced the ended item, no reschedule is queued and its stop mode is 1,
            // the scheduler did not react to the end, so it is logged and told to reset via
            // resetInfo.
            if (pendingSwitchTask == null && preparingItem == null && info == playingItem)
            {
                if (info.stopMode == 1)
                {
                    if (Logger.isLoggable("player", 6))
                    {
                        Logger.error("player", "%s[%s]~ item[%s] play end but its scheduler[%s] not handle this!!!", "ItemPlayer", name, PlayerItem.describe(item), info.schedule);
                    }
                    info.schedule.resetInfo("play-end-unhandled");
                }
            }
            for (PlayListener listener : listeners)
            {
                listener.onStateChanged(info, state, extra);
            }
            break;
        case 4:
            if (info != playingItem)
            {
                throw new IllegalStateException("Non-playing item start, playing:" + playingItem + " vs " + info);
            }
            info.schedule.handleInfoEvent(info, state, extra);
            for (PlayListener listener : listeners)
            {
                listener.onStateChanged(info, state, extra);
            }
            break;
        // Error from either slot. After the scheduler reacts and a switch is tried, an error is
        // logged only when no reschedule is queued and the item is still playing with nothing
        // prepared, or is still the preparing item.
        case 7:
            info.schedule.handleInfoEvent(info, state, extra);
            switchIfNeeded();
            if (pendingSwitchTask == null)
            {
                if (info == playingItem && preparingItem == null)
                {
                    if (Logger.isLoggable("player", 6))
                    {
                        Logger.error("player", "%s[%s]~ playing item[%s] error but its scheduler[%s] not handle this!!!", "ItemPlayer", name, PlayerItem.describe(item), info.schedule);
                    }
                }
                else
                {
                    if (info == preparingItem)
                    {
                        if (Logger.isLoggable("player", 6))
                        {
                            Logger.error("player", "%s[%s]~ preparing item[%s] error but its scheduler[%s] not handle this!!!", "ItemPlayer", name, PlayerItem.describe(item), info.schedule);
                        }
                    }
                }
            }
            for (PlayListener listener : listeners)
            {
                listener.onStateChanged(info, state, extra);
            }
            break;
        case 6:
        case 8:
        case 9:
        case 10:
            info.schedule.handleInfoEvent(info, state, extra);
            for (PlayListener listener : listeners)
            {
                listener.onStateChanged(info, state, extra);
            }
            break;
        }
    }

    /**
     * Throws IllegalAccessError when the current thread's Scheduler is not the one captured at
     * construction.
     */
    private void assertInLoop()
    {
        if (Scheduler.current() != looper)
        {
            throw new IllegalAccessError("This method must be invoked in create loop[" + looper + "], current is: " + Scheduler.current());
        }
    }

    /**
     * [简述] 播放器状态
     * [描述] 播放器状态
     *
     */
    private void setState(int state)
    {
        // An unchanged state is a no-op, so nothing is logged.
        if (this.state == state)
        {
            return;
        }
        if (Logger.isLoggable("player", 3))
        {
            Logger.debug("player", "%s[%s]~ state changed: %s -> %s", "ItemPlayer", name, stateName(this.state), stateName(state));
        }
        this.state = state;
    }

    /**
     * [简述] 播放事件监听
     * [描述] 
     *  
     * @param listener
     */
    public void addListener(PlayListener listener)
    {
        assertInLoop();
        listeners.add(listener);
    }

    /**
     * [简述] 移除监听
     * [描述] 
     *  
     * @param listener
     */
    public void removeListener(PlayListener listener)
    {
        assertInLoop();
        listeners.remove(listener);
    }

    /**
     * [简述] 开始播放
     * [描述] 开始播放
     *
     */
    public void start()
    {
        assertInLoop();
        // A pending resume consumes the flag and resumes the playing item only when it reports
        // state 9. State and schedulers are left as they are, since stop in this mode did not
        // detach them.
        if (resumePending)
        {
            resumePending = false;
            if (playingItem != null && playingItem.item.getState() == 9)
            {
                playingItem.item.resume();
            }
            return;
        }
        // Only a stopped player starts. It attaches every scheduler and queues the first
        // reschedule unless one is already queued.
        if (state != 1)
        {
            return;
        }
        setState(2);
        container.setKeepScreenOn(true);
        for (PlayScheduler scheduler : schedulers)
        {
            scheduler.attach(this);
        }
        if (pendingSwitchTask != null)
        {
            return;
        }
        pendingSwitchTask = AsyncRunner.bind(scheduleInfoTask, this);
        looper.post((BoundTask) pendingSwitchTask);
    }

    /**
     *  [简述] 停止播放
     *  [描述] 停止播放。
     */
    public void stop()
    {
        assertInLoop();
        if (state == 1)
        {
            return;
        }
        if (destroyed)
        {
            return;
        }
        // For items named PageImageItem, PageVideoItem or LinkmoveItem a pending resume is
        // dropped, so stop fully stops them.
        if(playingItem != null) {
            String itemName = playingItem.item.name;
            if ("PageImageItem".equals(itemName) || "PageVideoItem".equals(itemName) || "LinkmoveItem".equals(itemName)) {
                resumePending = false;
            }
        }
        // With a pending resume, stop only pauses a started item (state 4) and returns; the player
        // stays in state 2 and keeps its schedulers attached.
        if (resumePending)
        {
            if (playingItem != null && playingItem.item.getState() == 4)
            {
                playingItem.item.pause();
            }
            return;
        }
        setState(1);
        container.setKeepScreenOn(false);
        for (PlayScheduler scheduler : schedulers)
        {
            scheduler.detach(this);
        }
        // The switch is cancelled before the items are destroyed because destroyItem throws while
        // switching is set.
        cancelSwitch();
        cancelDelayCheck();
        cancelDelaySwitch();
        if (pendingSwitchTask != null)
        {
            pendingSwitchTask.cancel();
            pendingSwitchTask = null;
        }
        destroyItem(playingItem);
        playingItem = null;
        destroyItem(preparingItem);
        preparingItem = null;
    }

    /**
     *  [简述] 切换控制器
     *  [描述] 切换控制器。
     */
    public void setSwitcher(SwitchController controller)
    {
        if (switcher == controller)
        {
            return;
        }
        if (controller == null)
        {
            switcher = null;
            return;
        }
        // The new controller is attached at once when no switch is running. A running switch is
        // cancelled on the old controller and restarted on the new one.
        if (!switching)
        {
            switcher = controller;
            controller.attachTo(this);
            return;
        }
        cancelSwitch();
        switcher = controller;
        controller.attachTo(this);
        switchIfNeeded();
    }

    public ScheduleInfo getPlayingItem()
    {
        return playingItem;
    }

    public SwitchController getSwitcher()
    {
        return switcher;
    }

    public ScheduleInfo getPreparingItem()
    {
        return preparingItem;
    }

    /**
     * Does not check the looper; the flag only takes effect on the next stop and start calls.
     */
    public void requestResume()
    {
        resumePending = true;
    }

    /**
     * Called by schedulers and internally to request a reschedule. Requests coalesce: while one is
     * queued, later ones are dropped, so several changes in one loop pass lead to a single
     * reschedule.
     */
    void notifyScheduleChange(PlayScheduler scheduler, String reason)
    {
        if (pendingSwitchTask != null)
        {
            return;
        }
        if (Logger.isLoggable("player", 3))
        {
            Logger.debug("player", "%s[%s]~  notify schedule change by %s, reason:%s", "ItemPlayer", name, scheduler == null ? null : scheduler.logTag, reason);
        }
        pendingSwitchTask = AsyncRunner.bind(scheduleInfoTask, this);
        looper.post((BoundTask) pendingSwitchTask);
    }

    /**
     * Timer callback that drops any queued reschedule and runs one at once; reschedule then clears
     * pendingSwitchTask.
     */
    private void onDelayCheck(String reason)
    {
        delayCheckHandle = null;
        if (Logger.isLoggable("player", 3))
        {
            Logger.debug("player", "%s[%s]~  delayCheck, reason:%s", "ItemPlayer", name, reason);
        }
        if (pendingSwitchTask != null)
        {
            pendingSwitchTask.cancel();
        }
        reschedule();
    }

    /**
     * Chooses the item to prepare next and when to look again. okToPlay says whether the playing
     * item lets lower-ranked schedulers supply an item, and delay collects the earliest
     * elapsed-realtime instant at which a timed start or stop needs a fresh check.
     */
    private void reschedule()
    {
        long now = SystemClock.elapsedRealtime();
        ScheduleInfo newItem = null;
        int playingIndex = -1;
        long delay = Long.MAX_VALUE;
        boolean okToPlay = true;
        if (playingItem != null)
        {
            playingIndex = playingItem.schedule.getIndex();
            okToPlay = playingItem.item.isReadyPrepareOther();
            // Stop mode 2 always lets others in, and mode 1 does so once the item is in state 3,
            // 5, 6 or 7. Mode 4 does so once its check time, 3 seconds before stopTime, has
            // passed; with stopTime at now plus 10000 ms, delay becomes now plus 7000 and a
            // re-check is armed 7000 ms later.
            switch (playingItem.stopMode)
            {
            case 2:
                okToPlay = true;
                break;
            case 1:
                switch (playingItem.item.getState())
                {
                case 7:
                case 5:
                case 6:
                case 3:
                    okToPlay = true;
                    break;
                }
                break;
            case 4:
                // 提前3秒检查
                delay = playingItem.stopTime - 3000L;
                if (delay <= now)
                {
                    okToPlay = true;
                }
                break;
            }
        }
        // Walks the schedulers from highest to lowest rank; any scheduler that reports a current
        // item other than playingItem causes a throw.
        for (PlayScheduler scheduler : schedulers)
        {
            final ScheduleInfo playing = scheduler.getCurrentInfo();
            if (playing != null && playing != playingItem)
            {
                throw new IllegalStateException("Should not have two playing item:" + playingItem + " and " + playing);
            }
            ScheduleInfo pi = null;
            // Once an item is chosen, every later, lower-ranked scheduler is told it may not play,
            // and the chosen item is passed along.
            if (newItem != null)
            {
                scheduler.setOkToPlay(false, newItem);
            }
            else
            {
                pi = scheduler.getNextInfo();
                if (pi == null)
                {
                    // A scheduler ranked below the playing one is enabled only when okToPlay is
                    // true. One ranked at or above it is skipped if it is already enabled and has
                    // nothing; otherwise it is enabled and asked again.
                    if (playingIndex > scheduler.getIndex())
                    {
                        if (okToPlay)
                        {
                            scheduler.setOkToPlay(true, null);
                            pi = scheduler.getNextInfo();
                        }
                    }
                    else if (scheduler.getOkToPlay())
                    {
                        continue;
                    }
                    else
                    {
                        scheduler.setOkToPlay(true, null);
                        pi = scheduler.getNextInfo();
                    }
                }
                if (pi != null)
                {
                    scheduler.setOkToPlay(true, null);
                    // Start modes 1 and 2 win at once. Mode 4 wins only once its check time, 3
                    // seconds before startTime, has passed; otherwise it just lowers delay, and
                    // later schedulers may still supply an item. Mode 3 throws.
                    switch (pi.startMode)
                    {
                    case 1:
                    case 2:
                        newItem = pi;
                        break;
                    case 4:
                        long time = pi.startTime - 3000L;
                        if (delay == Long.MAX_VALUE || delay > time)
                        {
                            delay = time;
                        }
                        if (time <= now)
                        {
                            newItem = pi;
                        }
                        break;
                    case 3:
                        throw new IllegalArgumentException("Start play must not be NEVER! prepare item:" + pi);
                    }
                }
            }
        }
        if (Logger.isLoggable("player", 3))
        {
            Logger.info("player", "%s[%s]~ scheduleInfoChanged--------------------------------", "ItemPlayer", name);
            Logger.info("player", "%s~ playing:     %s", "ItemPlayer", ScheduleInfo.describe(playingItem));
            Logger.info("player", "%s~ prepare:     %s", "ItemPlayer", ScheduleInfo.describe(preparingItem));
            Logger.info("player", "%s~ new prepare: %s", "ItemPlayer", ScheduleInfo.describe(newItem));
            Logger.info("player", "%s~ check again: %s", "ItemPlayer", delay == Long.MAX_VALUE ? "nocheck" : TimeFormat.formatElapsed(delay));
        }
        // Changing the prepared item first cancels any running switch, since destroyItem throws
        // while switching. Only an item in state 1 is prepared; an item in any other state keeps
        // its current preparation.
        if (preparingItem != newItem)
        {
            cancelSwitch();
            destroyItem(preparingItem);
            preparingItem = newItem;
            if (newItem != null && newItem.item.getState() == 1)
            {
                newItem.item.prepare2(container, itemListener);
            }
        }
        cancelDelayCheck();
        // delay is an absolute elapsed-realtime value, so the timer is posted for delay minus now.
        if (delay != Long.MAX_VALUE)
        {
            delayCheckHandle = AsyncRunner.bind(delayCheckTask, this, "check-again");
            looper.postDelayed((BoundTask) delayCheckHandle, delay - now);
        }
        // Cleared before switchIfNeeded so that switching to no item and later reschedule requests
        // are no longer blocked.
        pendingSwitchTask = null;
        switchIfNeeded();
    }

    private void cancelDelayCheck()
    {
        if (delayCheckHandle != null)
        {
            delayCheckHandle.cancel();
            delayCheckHandle = null;
        }
    }

    /**
     * Null is ignored. States 2 to 5 are stopped and then released, states 6 and 7 are only
     * released, and items in any other state are left as they are.
     */
    private void destroyItem(ScheduleInfo scheduleInfo)
    {
        if (scheduleInfo == null)
        {
            return;
        }
        if (switching)
        {
            throw new IllegalStateException("ongoing switching when destroy item:" + scheduleInfo);
        }
        switch (scheduleInfo.item.getState())
        {
        case 2:
        case 3:
        case 4:
        case 5:
            scheduleInfo.item.stop();
            scheduleInfo.item.release();
            break;
        case 6:
        case 7:
            scheduleInfo.item.release();
            break;
        }
    }

    /**
     * Ends a running switch and tells the controller the current pair, which must match what it
     * was given in beginSwitch.
     */
    private void cancelSwitch()
    {
        if (!switching)
        {
            return;
        }
        switching = false;
        if (switcher != null)
        {
            switcher.cancelSwitch(playingItem, preparingItem);
        }
    }

    /**
     * Decides whether preparingItem may replace playingItem now. canSwitch follows the playing
     * item's stop mode, as in reschedule but without the 3-second lead; with no playing item it
     * stays true and playingIndex stays -1.
     */
    private void switchIfNeeded()
    {
        final ScheduleInfo playing = playingItem;
        final ScheduleInfo preparing = preparingItem;
        int playingIndex = -1;
        cancelDelaySwitch();
        boolean canSwitch = true;
        long now = SystemClock.elapsedRealtime();
        long delay = Long.MAX_VALUE;
        if (playing != null)
        {
            playingIndex = playing.schedule.getIndex();
            switch (playing.stopMode)
            {
            case 2:
                // item触发，所以当前为true
                break;
            case 1:
                switch (playing.item.getState())
                {
                case 7:
                case 5:
                case 6:
                case 3:
                    break;
                default:
                    canSwitch = false;
                    break;
                }
                break;
            case 4:
                delay = playing.stopTime;
                if (delay <= now)
                {
                    break;
                }
                canSwitch = false;
                break;
            default:
                canSwitch = false;
                break;
            }
        }
        // With nothing prepared, the player switches to no item when the playing one may stop, but
        // only if no queued reschedule could still produce a replacement.
        if (preparing == null)
        {
            if (canSwitch)
            {
                if (pendingSwitchTask == null)
                {
                    beginSwitch(playing, null);
                }
            }
            return;
        }
        // Until the prepared item reports state 3, any running switch is cancelled and the check
        // waits for the next item event.
        if (preparing.item.getState() != 3)
        {
            if (switching)
            {
                switching = false;
                if (switcher != null)
                {
                    switcher.cancelSwitch(playing, preparing);
                }
            }
            return;
        }
        switch (preparing.startMode)
        {
        case 1:
            if (canSwitch)
            {
                beginSwitch(playing, preparing);
                return;
            }
            break;
        // Start mode 2 also pre-empts a playing item from an equal or lower-ranked scheduler; a
        // preparing index of 3 against a playing index of 2 switches even while the playing item
        // cannot stop.
        case 2:
            if (canSwitch || preparing.schedule.getIndex() >= playingIndex)
            {
                beginSwitch(playing, preparing);
                return;
            }
            break;
        case 4:
            if (canSwitch)
            {
                beginSwitch(playing, preparing);
                return;
            }
            // While blocked, a delayed check is posted for the earlier of the playing item's
            // stopTime and the prepared startTime.
            if (delay == Long.MAX_VALUE || delay > preparing.startTime)
            {
                delay = preparing.startTime;
            }
            delaySwitchHandle = AsyncRunner.bind(delaySwitchTask, this);
            looper.postDelayed((BoundTask) delaySwitchHandle, delay - now);
            break;
        case 3:
            throw new IllegalArgumentException("Start play must not be NEVER! prepare item:" + preparing);
        }
        // Reached only when no switch began here, so a switch started earlier for this pair is
        // cancelled.
        if (switching)
        {
            switching = false;
            if (switcher != null)
            {
                switcher.cancelSwitch(playing, preparing);
            }
        }
    }

    /**
     * Called from SwitchController.reportSwitchFinish. The pair must still be the current playing
     * and preparing items, or an IllegalArgumentException is thrown.
     */
    void confirmSwitch(ScheduleInfo disappear, ScheduleInfo comeout)
    {
        if (playingItem != disappear)
        {
            throw new IllegalArgumentException("items not match, playing:" + playingItem + ", disappear:" + disappear);
        }
        if (preparingItem != comeout)
        {
            throw new IllegalArgumentException("items not match, preparing:" + preparingItem + ", comeout:" + comeout);
        }
        performSwitch();
    }

    /**
     * Ignored while a switch runs. With a controller the switch completes later through
     * confirmSwitch; without one it happens now.
     */
    private void beginSwitch(ScheduleInfo disappear, ScheduleInfo comeout)
    {
        if (switching)
        {
            return;
        }
        switching = true;
        if (switcher != null)
        {
            switcher.beginSwitch(disappear, comeout);
        }
        else
        {
            performSwitch();
        }
    }

    /**
     * Clears switching first so that destroyItem accepts the old item, then promotes the prepared
     * item, which may be null, and starts it.
     */
    private void performSwitch()
    {
        switching = false;
        destroyItem(playingItem);
        playingItem = preparingItem;
        preparingItem = null;
        if (playingItem != null)
        {
            playingItem.item.start2();
            if (pendingSwitchTask != null)
            {
                return;
            }
            // If the newly started item already qualifies to stop under the same rules as
            // canSwitch, a reschedule is requested so that its successor is found.
            final ScheduleInfo item = playingItem;
            boolean needReschedule = false;
            switch (item.stopMode)
            {
            case 2:
                needReschedule = true;
                break;
            case 1:
                switch (item.item.getState())
                {
                case 7:
                case 5:
                case 6:
                case 3:
                    needReschedule = true;
                    break;
                default:
                    break;
                }
                break;
            case 4:
                if (item.stopTime <= SystemClock.elapsedRealtime())
                {
                    needReschedule = true;
                }
                break;
            }
            if (needReschedule)
            {
                notifyScheduleChange(item.schedule, "stop-need-reschedule");
            }
        }
    }

    private void cancelDelaySwitch()
    {
        if (delaySwitchHandle != null)
        {
            delaySwitchHandle.cancel();
            delaySwitchHandle = null;
        }
    }

    /**
     * Timer callback from delaySwitchTask; it clears the handle and re-runs the switch check.
     */
    private void onDelaySwitch()
    {
        delaySwitchHandle = null;
        switchIfNeeded();
    }


}
