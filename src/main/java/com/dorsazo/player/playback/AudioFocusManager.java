/*
 * Arbitrates audio focus among players inside the app; the system AudioManager is used only for
 * its listener interface and constants, never asked for focus. The singleton keeps one focused
 * listener and a map from each registered listener to GAIN, GAIN_TRANSIENT or LOSS_TRANSIENT.
 * AudioFocusHandler subclasses call requestFocus or requestFocusWithMode, which registers an
 * anonymous listener with the manager. The manager calls that listener with LOSS_TRANSIENT when a
 * transient holder takes over, and with GAIN when that holder abandons. The handler ramps its
 * volume through setVolume over 10 ms, and it must call abandonFocus before it can register again.
 */
package com.dorsazo.player.playback;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.media.AudioManager;
import android.util.Log;
import android.util.Property;

import com.dorsazo.player.core.anim.AnimationEndListener;

import java.util.HashMap;
import java.util.Map;

import static android.media.AudioManager.AUDIOFOCUS_GAIN;
import static android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
import static android.media.AudioManager.AUDIOFOCUS_LOSS;
import static android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
import static android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
import static android.media.AudioManager.AUDIOFOCUS_NONE;
import static android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

public class AudioFocusManager {
    /**
     * Volatile so the unlocked read in getInstance sees a fully built instance published by
     * another thread.
     */
    private static volatile AudioFocusManager instance;

    /**
     * Gives log labels for focus codes. Any other code, including AUDIOFOCUS_GAIN_TRANSIENT, falls
     * through to the prefix plus its number.
     */
    public static String focusName(int focusType) {
        switch (focusType) {
            case AUDIOFOCUS_GAIN : return "gain";
            case AUDIOFOCUS_LOSS : return "loss";
            case AUDIOFOCUS_LOSS_TRANSIENT : return "loss-transient";
            case AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK : return "loss-transient-can-duct";
    }
        return "unknow-" + focusType;
    }

    public static AudioFocusManager getInstance() {
        if (instance != null) {
            return instance;
        }
        // The second null check inside the lock makes concurrent first callers share one instance;
        // later calls take the unlocked fast path above.
        synchronized (AudioFocusManager.class) {
            if (instance == null) {
                instance = new AudioFocusManager();
            }
        }
        return instance;
    }


    /**
     * Base for a player that follows the manager's focus decisions by changing its own volume; a
     * subclass only supplies setVolume.
     */
    public static abstract class AudioFocusHandler {
        /**
         * Mirrors the last value passed to setVolume (1.0 full, 0 muted) and is the starting point
         * of a fade-in.
         */
        private float volume = 1.0f;

        /**
         * Read only by the focus-change log line.
         */
        public String tag;

        /**
         * Non-null while a fade runs; cleared when the fade ends and by abandonFocus.
         */
        private Animator fadeAnimator;

        private final AudioFocusManager focusManager = AudioFocusManager.getInstance();

        /**
         * Non-null from a request until abandonFocus. Its identity is the key in the manager's
         * map, so abandon must pass the same object.
         */
        private AudioManager.OnAudioFocusChangeListener focusListener;

        /**
         * Receives every value from 0 to 1, including each animation frame of a fade.
         */
        protected abstract void setVolume(float v);


        /**
         * Requests permanent focus (AUDIOFOCUS_GAIN).
         */
        public void requestFocus() {
            requestFocusWithMode(false);
        }

        /**
         * A second call while registered is ignored even if the mode differs, so switching modes
         * needs abandonFocus first.
         */
        public void requestFocusWithMode(boolean transientFocus) {
            if (focusListener != null) {
                return;
            }
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.d("AudioFocusHandler", "onAudioFocusChange:" + AudioFocusManager.focusName(focusChange) + " for " + tag);
                    // Only LOSS_TRANSIENT and GAIN are acted on; the manager's shown code sends
                    // only these two.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        fadeOut();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        fadeIn();
                    }
                }
            };
            // The manager's reply is either granted or LOSS_TRANSIENT, which happens when another
            // listener already holds transient focus and this request is permanent.
            final int type = transientFocus ? AUDIOFOCUS_GAIN_TRANSIENT : AUDIOFOCUS_GAIN;
            // Another holder keeps transient focus: start muted until focus is handed back.
            if (focusManager.requestFocus(focusListener, type) == AUDIOFOCUS_LOSS_TRANSIENT) {
                // The listener is stored as paused, and fadeIn runs when the transient holder
                // abandons.
                volume = 0f;
                setVolume(0f);
            } else if (volume != 1.0f) {
                volume = 1.0f;
                setVolume(1.0f);
            }
        }

        public void abandonFocus() {
            if (focusListener == null) {
                return;
            }

            // The manager drops the entry and may hand focus on. Clearing the field afterwards
            // lets a later request register a fresh listener.
            focusManager.abandonFocus(focusListener);
            focusListener = null;
            // Cancelling stops a running fade from writing volume after release; the volume stays
            // where the fade stopped.
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
                fadeAnimator = null;
            }
        }

        /**
         * Clears the reference when a fade finishes, so fadeOut can start again.
         */
        private Animator.AnimatorListener animatorListener = new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                fadeAnimator = null;
            }
        };

        /**
         * ObjectAnimator writes each frame through set, which keeps the field and the player's
         * real volume in step.
         */
        private static Property<AudioFocusHandler, Float> volumeProperty = new Property<AudioFocusHandler, Float>(Float.class, "volume") {
            @Override
            public Float get(AudioFocusHandler handler) {
                return handler.volume;
            }

            @Override
            public void set(AudioFocusHandler h, Float v) {
                h.volume = v;
                h.setVolume(v);
            }
        };

        /**
         * Returns while any fade runs, including a fade-in. Otherwise it always ramps from 1.0
         * down to 0 in 10 ms, whatever the current volume.
         */
        private void fadeOut() {
            if (fadeAnimator != null) {
                return;
            }
            fadeAnimator = ObjectAnimator.ofFloat(this, volumeProperty, 1.0f, 0f);
            fadeAnimator.addListener(animatorListener);
            fadeAnimator.setDuration(10);
            fadeAnimator.start();
        }

        /**
         * Skips when already at full volume with nothing running. Otherwise it replaces any
         * running fade and ramps from the current value, e.g. a fade-out cut at 0.4 ramps 0.4 to
         * 1.0.
         */
        private void fadeIn() {
            if (volume == 1.0f && fadeAnimator == null) {
                return;
            }

            if (fadeAnimator != null) {
                // Cancel first so two animators never write the volume at once.
                fadeAnimator.cancel();
            }
            fadeAnimator = ObjectAnimator.ofFloat(this, volumeProperty, volume, 1.0f);
            fadeAnimator.addListener(animatorListener);
            fadeAnimator.setDuration(10);
            fadeAnimator.start();
        }

    }

    /**
     * Current holder, or null when nobody holds focus.
     */
    private AudioManager.OnAudioFocusChangeListener focusedListener;

    /**
     * Every registered listener with its state; the focused listener's entry decides how the next
     * request is handled.
     */
    private HashMap<AudioManager.OnAudioFocusChangeListener, Integer> focusTypes = new HashMap<>();


    /**
     * Grants or parks a request depending on the focused listener's stored type. Only GAIN or
     * GAIN_TRANSIENT requests are accepted.
     */
    public int requestFocus(AudioManager.OnAudioFocusChangeListener l, int focus) {
        final int currentFocus = focusedListener == null ? AUDIOFOCUS_NONE : focusTypes.get(focusedListener);
        if (focus != AUDIOFOCUS_GAIN && focus != AUDIOFOCUS_GAIN_TRANSIENT) {
            throw new IllegalArgumentException("unsupport focus type: " + focusName(focus));
        }

        // Nobody holds focus: the caller takes it in whichever mode it asked for.
        if (currentFocus == AUDIOFOCUS_NONE) {
            focusedListener = l;
            focusTypes.put(focusedListener, focus);
            Log.e("ddd", "requestAudioFocus[" + focusName(focus) + "]: " + l + ", mFocused:" + focusedListener + ", mFocus size:" + focusTypes);
            return AUDIOFOCUS_REQUEST_GRANTED;
        } else if (currentFocus == AUDIOFOCUS_GAIN) {
            // The current permanent holder asking again keeps GAIN, or is upgraded to transient
            // without notifying anyone.
            if (focusedListener == l) {
                if (focus == AUDIOFOCUS_GAIN) {
                    Log.e("ddd", "requestAudioFocus[" + focusName(focus) + "]: " + l + ", mFocused:" + focusedListener + ", mFocus size:" + focusTypes);
                    return AUDIOFOCUS_REQUEST_GRANTED;
                }
                focusTypes.put(l, AUDIOFOCUS_GAIN_TRANSIENT);
                Log.e("ddd", "requestAudioFocus[" + focusName(focus) + "]: " + l + ", mFocused:" + focusedListener + ", mFocus size:" + focusTypes);
                return AUDIOFOCUS_REQUEST_GRANTED;
            }

            // A permanent request over a permanent holder takes focus. The old holder keeps its
            // GAIN entry and gets no callback, so it is not muted.
            if (focus == AUDIOFOCUS_GAIN) {
                focusedListener = l;
                focusTypes.put(l, AUDIOFOCUS_GAIN);
                Log.e("ddd", "requestAudioFocus[" + focusName(focus) + "]: " + l + ", mFocused:" + focusedListener + ", mFocus size:" + focusTypes);
                return AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                // A transient request over a permanent holder mutes that holder and marks it
                // LOSS_TRANSIENT, so it is resumed when the new holder abandons.
                if (focusedListener != null) {
                    focusedListener.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
                    focusTypes.put(focusedListener, AUDIOFOCUS_LOSS_TRANSIENT);
                }
                focusedListener = l;
                focusTypes.put(l, AUDIOFOCUS_GAIN_TRANSIENT);
                Log.e("ddd", "requestAudioFocus[" + focusName(focus) + "]: " + l + ", mFocused:" + focusedListener + ", mFocus size:" + focusTypes);
                return AUDIOFOCUS_REQUEST_GRANTED;
            }
        } else if (currentFocus == AUDIOFOCUS_GAIN_TRANSIENT) {
            // The transient holder asking for GAIN converts its own entry to permanent.
            if (focusedListener == l) {
                if (focus == AUDIOFOCUS_GAIN) {
                    focusTypes.put(l, AUDIOFOCUS_GAIN);
                    Log.e("ddd", "requestAudioFocus[" + focusName(focus) + "]: " + l + ", mFocused:" + focusedListener + ", mFocus size:" + focusTypes);
                    return AUDIOFOCUS_REQUEST_GRANTED;
                }
                Log.e("ddd", "requestAudioFocus[" + focusName(focus) + "]: " + l + ", mFocused:" + focusedListener + ", mFocus size:" + focusTypes);
                return AUDIOFOCUS_REQUEST_GRANTED;
            }

            // A permanent request while someone else holds transient focus is parked as
            // LOSS_TRANSIENT and told so; the caller starts muted and is resumed by abandonFocus.
            if (focus == AUDIOFOCUS_GAIN) {
                focusTypes.put(l, AUDIOFOCUS_LOSS_TRANSIENT);
                Log.e("ddd", "requestAudioFocus[" + focusName(focus) + "]: " + l + ", mFocused:" + focusedListener + ", mFocus size:" + focusTypes);
                return AUDIOFOCUS_LOSS_TRANSIENT;
            }
            // A transient request over another transient holder replaces it. The previous holder
            // keeps its GAIN_TRANSIENT entry and is not notified.
            focusedListener = l;
            focusTypes.put(l, AUDIOFOCUS_GAIN_TRANSIENT);
            Log.e("ddd", "requestAudioFocus[" + focusName(focus) + "]: " + l + ", mFocused:" + focusedListener + ", mFocus size:" + focusTypes);
            return AUDIOFOCUS_REQUEST_GRANTED;
        }
        // Reached only if the focused listener's stored type is neither GAIN nor GAIN_TRANSIENT.
        throw new IllegalStateException("Current focus error: " + focusName(currentFocus));
    }

    /**
     * Drops a listener and, if it held focus, passes focus on according to the mode it held.
     */
    public void abandonFocus(AudioManager.OnAudioFocusChangeListener l) {
        Integer oldType = focusTypes.remove(l);
        // An unregistered listener is only logged and changes nothing.
        if (oldType == null) {
            Log.e("ddd", "abandonAudioFocus: " + l + ", mFocused:" + focusedListener + ", mFocus size:" + focusTypes);
            return;
        }
        int type = oldType.intValue();
        // A listener that was not focused is just removed, with no handoff and no callbacks.
        if (l == focusedListener) {
            if (type == AUDIOFOCUS_GAIN) {
                focusedListener = null;
                // The next permanent holder is the first GAIN entry in HashMap order, which is
                // unspecified. If none exists, focus stays empty.
                for (Map.Entry<AudioManager.OnAudioFocusChangeListener, Integer> entry : focusTypes.entrySet()) {
                    if (entry.getValue() == AUDIOFOCUS_GAIN) {
                        focusedListener = entry.getKey();
                        break;
                    }
                }
            } else if (type == AUDIOFOCUS_GAIN_TRANSIENT) {
                // The transient holder leaves: give focus back to every listener it paused.
                focusedListener = null;
                boolean first = false;
                for (Map.Entry<AudioManager.OnAudioFocusChangeListener, Integer> entry : focusTypes.entrySet()) {
                    if (entry.getValue() == AUDIOFOCUS_LOSS_TRANSIENT) {
                        // put only replaces the value of a key already present, which is not a
                        // structural change, so iteration continues without
                        // ConcurrentModificationException.
                        focusTypes.put(entry.getKey(), AUDIOFOCUS_GAIN);
                        entry.getKey().onAudioFocusChange(AUDIOFOCUS_GAIN);
                        // The first resumed listener in iteration order becomes the focused one;
                        // the rest are resumed but stay unfocused.
                        if (!first) {
                            focusedListener = entry.getKey();
                            first = true;
                        }
                    }
                }
            }
        }
        Log.e("ddd", "abandonAudioFocus: " + l + ", mFocused:" + focusedListener + ", mFocus size:" + focusTypes);
    }
}
