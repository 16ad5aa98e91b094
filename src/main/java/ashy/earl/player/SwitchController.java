/*
 * Carries out a switch between two items on behalf of an ItemPlayer. The player calls beginSwitch
 * and cancelSwitch, and subclasses react in onSwitchBegin and onSwitchCancel. When done, a
 * subclass calls reportSwitchFinish, which hands the remembered pair back to the player's
 * confirmSwitch. A controller serves one player at a time; attaching it elsewhere cancels its pair
 * and detaches it from the previous player.
 */
package ashy.earl.player;

import ashy.earl.retry.Logger;

/**
 *  [简述] 切换控制器
 *  [描述] 切换控制器。
 */
abstract public class SwitchController
{

    private ItemPlayer owner;

    private ScheduleInfo disappearItem;

    private ScheduleInfo comeoutItem;

    private boolean switching;

    /**
     * Stack captured at the last successful reportSwitchFinish, logged when a finish is reported
     * again with no switch running.
     */
    private RuntimeException trace;

    protected TransitionTiming state = TransitionTiming.DEFAULT;

    protected TransitionTiming baseState;

    /**
     * [简述] 开始切换
     * [描述] 开始一次切换
     *
     */
    final void beginSwitch(ScheduleInfo playing, ScheduleInfo preparing)
    {
        // Remembers the pair so that cancelSwitch can check it and reportSwitchFinish can return
        // it.
        disappearItem = playing;
        comeoutItem = preparing;
        switching = true;
        onSwitchBegin(disappearItem, comeoutItem);
    }

    /**
     * [简述] 取消切换
     * [描述] 当前切换事务被取消
     *
     */
    final void cancelSwitch(ScheduleInfo playing, ScheduleInfo preparing)
    {
        // A cancel must name the same pair that beginSwitch received, otherwise an
        // IllegalArgumentException is thrown.
        if (disappearItem != playing || comeoutItem != preparing)
        {
            throw new IllegalArgumentException("cancel not match, mDisappear:" + disappearItem + ", mComeout:" + comeoutItem + ", disappear:" + playing + ", comeout:" + preparing);
        }
        switching = false;
        onSwitchCancel(playing, preparing);
        disappearItem = null;
        comeoutItem = null;
    }

    /**
     * [简述] 绑定到播放器
     * [描述] 绑定切换控制器到一个播放器
     *
     */
    final void attachTo(ItemPlayer player)
    {
        // A controller moving from a previous owner cancels its pending pair there and clears that
        // player's switcher.
        if (owner != null)
        {
            switching = false;
            if (disappearItem != null || comeoutItem != null)
            {
                onSwitchCancel(disappearItem, comeoutItem);
                disappearItem = null;
                comeoutItem = null;
            }
            owner.setSwitcher(null);
        }
        owner = player;
    }

    protected abstract void onSwitchBegin(ScheduleInfo playing, ScheduleInfo preparing);

    protected abstract void onSwitchCancel(ScheduleInfo disappear, ScheduleInfo comeout);

    public void reportSwitchFinish()
    {
        if (!switching)
        {
            Logger.error("player", trace, "%s~ reportSwichFinish, last trace", "dev");
            throw new IllegalAccessError("No ongoing switch, you may called this method twice, please check!!!");
        }
        // The fields are cleared before confirmSwitch, so the controller is idle by the time the
        // player performs the switch.
        trace = new RuntimeException();
        ScheduleInfo disappearItem = this.disappearItem;
        ScheduleInfo comeoutItem = this.comeoutItem;
        this.disappearItem = null;
        this.comeoutItem = null;
        switching = false;
        owner.confirmSwitch(disappearItem, comeoutItem);
    }

    public void setState(TransitionTiming newState)
    {
        // null is stored as TransitionTiming.DEFAULT, so state is never null after this call.
        state = newState == null ? TransitionTiming.DEFAULT : newState;
    }
}
