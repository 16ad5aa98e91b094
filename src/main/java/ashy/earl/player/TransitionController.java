/*
 * Runs the animations for switches between scheduled items on screen. Callers can queue pending
 * transitions, which claim a set of schedulers; no scheduler may belong to two of them. When a
 * switch begins, a queued transition that claims the incoming item takes over; otherwise the item
 * fades in or the configured timing animates. A transition starts its animation with run() and
 * ends it with finish(). When an animation ends, the shared listener completes the current
 * transition and reports the switch finished. The timing is read from the screen info's extra
 * string at construction and each time the screen info changes.
 */
package ashy.earl.player;

import android.animation.Animator;
import android.view.View;

import ashy.earl.retry.ObserverList;

import com.dorsazo.player.core.anim.AnimationEndListener;
import com.dorsazo.player.playback.ScreenManager;
import com.dorsazo.player.core.model.ScreenInfo2;

import java.util.ArrayList;
import java.util.List;

public class TransitionController extends SwitchController {
  /**
   * The transitions waiting to claim a switch, searched in order by onSwitchBegin.
   */
  private ObserverList<PendingTransition> transitionQueue = new ObserverList<>();
  private PendingTransition currentTransition;
  /**
   * Every scheduler claimed by a queued transition, used to reject a scheduler that a second
   * transition tries to claim.
   */
  private List<PlayScheduler> pendingViews = new ArrayList<>();

  /**
   * Every animation started here uses this listener, so each animation that ends completes at most
   * one transition and reports one switch finished.
   */
  private AnimationEndListener transitionListener = new AnimationEndListener() {
    @Override
    public void onAnimationEnd(Animator animator) {
      PendingTransition pt = currentTransition;
      if (pt != null) {
        currentTransition = null;
        pt.onComplete();
      }
      reportSwitchFinish();
    }
  };

  public TransitionController() {
    updateFromScreenInfo();
    ScreenManager.getInstance().addScreenInfoListener(new ScreenManager.ScreenInfoListener() {
      @Override
      public void onScreenInfoChanged(ScreenInfo2 screenInfo) {
        updateFromScreenInfo();
      }
    });
  }

  /**
   * All views are checked before anything is added, so a rejected transition leaves the queue and
   * pendingViews unchanged.
   */
  public void addTransition(PendingTransition pt) {
    for (PlayScheduler ps : pt.views) {
      if (pendingViews.contains(ps)) {
        throw new IllegalArgumentException("double add for: " + ps);
      }
    }
    pendingViews.addAll(pt.views);
    transitionQueue.add(pt);
  }

  /**
   * Once the queue is empty, the transition also gets a chance to finish, which only takes effect
   * if it is the current one.
   */
  public void removeTransition(PendingTransition pt) {
    if (transitionQueue.remove(pt)) {
      pendingViews.removeAll(pt.views);
    }
    if (transitionQueue.isEmpty()) {
      finishTransition(pt);
    }
  }

  /**
   * The listener is detached before the cancel so that the cancelled animation does not reach
   * transitionListener and report a switch finished.
   */
  private static void cancelAnimation(ScheduleInfo si) {
    if (si == null) return;
    View v = si.item.getView();
    if (v == null) return;
    v.animate().setListener(null).cancel();
  }

  // The screen's extra info has the form "<x>#cube#<l|r|u|d>" to select a cube transition.
  private void updateFromScreenInfo() {
    ScreenInfo2 screenInfo = ScreenManager.getInstance().getScreenInfo();
    if (screenInfo != null && screenInfo.extra != null) {
      String[] parts = screenInfo.extra.split("#");
      // Anything that does not split into exactly three parts leaves the timing as it was. Three
      // parts with an unknown middle or direction pass null to setState. For example, "a#cube#r"
      // gives TransitionTiming(4, 1000L, 2).
      if (parts.length != 3) {
        return;
      }
      TransitionTiming timing = null;
      if ("cube".equals(parts[1])) {
        if ("l".equals(parts[2])) {
          timing = new TransitionTiming(4, 1000L, 1);
        } else if ("r".equals(parts[2])) {
          timing = new TransitionTiming(4, 1000L, 2);
        } else if ("u".equals(parts[2])) {
          timing = new TransitionTiming(4, 1000L, 3);
        } else if ("d".equals(parts[2])) {
          timing = new TransitionTiming(4, 1000L, 4);
        }
      }
      setState(timing);
    }
  }

  /**
   * Tried in order: a queued transition that claims the new item takes over and starts; a new view
   * at alpha 0 fades in over 300 ms; otherwise the timing animates whichever views exist.
   * baseState, when set, is used for this one switch and then cleared. With no views at all the
   * switch finishes at once.
   */
  @Override
  protected void onSwitchBegin(ScheduleInfo oldSi, ScheduleInfo newSi) {
    cancelAnimation(oldSi);
    cancelAnimation(newSi);
    if (newSi != null) {
      for (PendingTransition pt : transitionQueue) {
        if (pt.views.contains(newSi.schedule)) {
          pt.fromItem = oldSi;
          pt.toItem = newSi;
          currentTransition = pt;
          pt.onStart(newSi);
          return;
        }
      }
    }
    if (newSi != null && newSi.item.getView() != null && newSi.item.getView().getAlpha() == 0.f) {
      newSi.item.getView().setAlpha(0.01f);
      newSi.item.getView().animate().alpha(1.0f).setDuration(300).setListener(transitionListener).start();
      return;
    }
    TransitionTiming state = baseState != null ? baseState : this.state;
    View oldv = oldSi != null ? oldSi.item.getView() : null;
    View newv = newSi != null ? newSi.item.getView() : null;
    baseState = null;
    if (oldv != null || newv != null) {
      state.animate(oldv, newv, transitionListener);
    } else {
      reportSwitchFinish();
    }
  }

  /**
   * The interrupted transition is paused and forgets its items but stays queued, so a later switch
   * can claim it again.
   */
  @Override
  protected void onSwitchCancel(ScheduleInfo oldSi, ScheduleInfo newSi) {
    cancelAnimation(oldSi);
    cancelAnimation(newSi);
    if (currentTransition != null) {
      currentTransition.onPause();
      currentTransition.clearItems();
      currentTransition = null;
    }
  }

  /**
   * Acts only for the current transition. Only views of items named "SectionItem" are animated. If
   * neither side has one, pt completes and the switch finishes at once; otherwise
   * transitionListener does both when the animation ends.
   */
  void finishTransition(PendingTransition pt) {
    if (currentTransition != pt) return;
    if (pt != null) {
      ScheduleInfo oldSi = pt.fromItem;
      ScheduleInfo newSi = pt.toItem;
      cancelAnimation(oldSi);
      cancelAnimation(newSi);
      // When neither side is set, the method returns without completing pt or reporting the
      // switch.
      if (oldSi == null && newSi == null) {
        return;
      }
      TransitionTiming state = baseState != null ? baseState : this.state;
      View oldv = oldSi != null && "SectionItem".equals(oldSi.item.name) ? oldSi.item.getView() : null;
      View newv = newSi != null && "SectionItem".equals(newSi.item.name) ? newSi.item.getView() : null;
      baseState = null;
      pt.clearItems();
      if (oldv == null && newv == null) {
        baseState = null;
        currentTransition = null;
        pt.onComplete();
        reportSwitchFinish();
      } else {
        state.animate(oldv, newv, transitionListener);
      }
    }
  }

  /**
   * Acts only for the current transition, and a negative delay is treated as 0. Entering brings
   * the new view to the front and fades it from 0 to 1; leaving fades the old view from 1 to 0. If
   * that side is missing, the switch finishes at once.
   */
  void startTransition(PendingTransition pt, boolean entering, TransitionTiming timing, long delay) {
    if (currentTransition != pt) return;
    if (pt != null) {
      ScheduleInfo oldSi = pt.fromItem;
      ScheduleInfo newSi = pt.toItem;
      if (delay < 0) delay = 0;
      int type = timing.type;
      cancelAnimation(oldSi);
      cancelAnimation(newSi);
      if (entering) {
        if (newSi != null) {
          View v = newSi.item.getView();
          v.bringToFront();
          v.setAlpha(0);
          v.animate()
              .setStartDelay(delay)
              .setDuration(timing.duration)
              .alpha(1)
              .setListener(transitionListener)
              .start();
        } else {
          reportSwitchFinish();
        }
      } else {
        if (oldSi != null) {
          View v = oldSi.item.getView();
          v.setAlpha(1);
          v.animate()
              .setStartDelay(delay)
              .setDuration(timing.duration)
              .alpha(0)
              .setListener(transitionListener)
              .start();
        } else {
          reportSwitchFinish();
        }
      }
    }
  }

  /**
   * A transition that claims the given schedulers; views is a copy of the list passed in. fromItem
   * and toItem are filled when a switch hands it control, and both run() and finish() go through
   * the owning controller.
   */
  public static abstract class PendingTransition {
    public final List<PlayScheduler> views;
    private final TransitionController owner;
    private ScheduleInfo fromItem;
    private ScheduleInfo toItem;

    protected PendingTransition(TransitionController controller, List<PlayScheduler> items) {
      views = new ArrayList<>(items);
      owner = controller;
    }

    private void clearItems() {
      fromItem = null;
      toItem = null;
    }

    public void finish() {
      owner.finishTransition(this);
    }

    protected abstract void onStart(ScheduleInfo item);

    protected void onPause() {

    }

    protected abstract void onComplete();

    public void run(boolean enter, TransitionTiming timing, long delay) {
      owner.startTransition(this, enter, timing, delay);
    }
  }
}
