package ashy.earl.player;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.dorsazo.player.core.anim.AnimationEndListener;

/**
 * How a switch animates: type 1 fades the old view out over the new one (the default), type 4
 * turns the two views as faces of a cube, to the left (dir 1), right (2), up (3) or down (4).
 */
public class TransitionTiming {
    public static final TransitionTiming DEFAULT = new TransitionTiming(1, 500L, 0);

    public final int type;
    public final long duration;
    public final int dir;

    public TransitionTiming(int type, long duration, int dir) {
        this.type = type;
        this.duration = duration;
        this.dir = dir;
    }

    /**
     * Either view may be null. The listener ends the whole switch, once.
     */
    public void animate(View oldView, View newView, AnimationEndListener listener) {
        ViewPropertyAnimator last;
        if (type == 4) {
            boolean horizontal = dir == 1 || dir == 2;
            float sign = dir == 1 || dir == 3 ? -1 : 1;
            last = null;
            if (oldView != null) {
                last = turn(oldView, horizontal, 0, sign * 90, sign);
            }
            if (newView != null) {
                last = turn(newView, horizontal, -sign * 90, 0, -sign);
            }
        } else if (oldView != null) {
            if (newView != null) newView.setAlpha(1);
            last = oldView.animate().alpha(0);
        } else {
            last = newView.animate().alpha(1);
        }
        last.setDuration(duration).setListener(listener).start();
    }

    /**
     * Turns a view about the edge it shares with the other face, from angle `from` to `to`; at the
     * turned angle it lies a face's length off to `side` (-1 left or top, 1 right or bottom).
     */
    private ViewPropertyAnimator turn(View v, boolean horizontal, float from, float to, float side) {
        float size = horizontal ? v.getWidth() : v.getHeight();
        float start = from == 0 ? 0 : side * size;
        float end = to == 0 ? 0 : side * size;
        if (horizontal) {
            v.setPivotX(side < 0 ? size : 0);
            v.setRotationY(from);
            v.setTranslationX(start);
            return v.animate().rotationY(to).translationX(end).setDuration(duration);
        }
        v.setPivotY(side < 0 ? size : 0);
        v.setRotationX(-from);
        v.setTranslationY(start);
        return v.animate().rotationX(-to).translationY(end).setDuration(duration);
    }
}
