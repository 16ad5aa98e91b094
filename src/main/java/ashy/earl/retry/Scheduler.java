/*
 * Registers one receiver, on the application context, for the seven package broadcasts in ACTIONS
 * and turns each broadcast into a Message holding the package name, an event bit and the intent.
 * Subscribers are called only when their mask holds that bit. A single instance is made lazily, so
 * the receiver is registered once. Subscribers are kept in an ObserverList, so one added while a
 * message is being delivered is reached by that same pass.
 */
package ashy.earl.retry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Watches package changes and hands each one, on the main thread, to the subscribers whose mask
 * holds its event.
 */
public final class Scheduler {
    /**
     * Each constant is 1 shifted left by its action's index in ACTIONS, so a mask may combine
     * them: PACKAGE_ADDED | PACKAGE_REMOVED is 5 and receives both.
     */
    public static final int PACKAGE_ADDED = 1;
    public static final int PACKAGE_RESTARTED = 2;
    public static final int PACKAGE_REMOVED = 4;
    public static final int PACKAGE_REPLACED = 8;
    public static final int PACKAGE_CHANGED = 16;
    public static final int PACKAGE_DATA_CLEARED = 32;
    public static final int PACKAGE_FULLY_REMOVED = 64;
    /**
     * The order must match the constants, because dispatch takes the bit from the index: index 2,
     * ACTION_PACKAGE_REMOVED, gives 1 << 2 = 4 = PACKAGE_REMOVED.
     */
    private static final String[] ACTIONS = {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_RESTARTED,
            Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_CHANGED,
            Intent.ACTION_PACKAGE_DATA_CLEARED, Intent.ACTION_PACKAGE_FULLY_REMOVED};
    private static Scheduler sInstance;
    private final ObserverList<Subscriber> subscribers = new ObserverList<>();

    /**
     * One Message is built per broadcast and the same object is handed to every matching
     * subscriber.
     */
    public static class Message {
        public final String packageName;
        public final int event;
        public final Intent intent;

        Message(String packageName, int event, Intent intent) {
            this.packageName = packageName;
            this.event = event;
            this.intent = intent;
        }
    }

    public abstract static class Subscriber {
        private final int mask;

        public Subscriber(int mask) {
            this.mask = mask;
        }

        protected abstract void onMessage(Message message);
    }

    public static synchronized Scheduler get(Context context) {
        // The application context is used, not the caller's, so the receiver is tied to the
        // process rather than to a short-lived component.
        if (sInstance == null) sInstance = new Scheduler(context.getApplicationContext());
        return sInstance;
    }

    private Scheduler(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) filter.addAction(action);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dispatch(intent);
            }
        }, filter);
    }

    private void dispatch(Intent intent) {
        int event = 0;
        for (int i = 0; i < ACTIONS.length; i++) {
            // An action not in ACTIONS leaves event at 0, which matches no mask, so no subscriber
            // is called.
            if (ACTIONS[i].equals(intent.getAction())) event = 1 << i;
        }
        Uri data = intent.getData();
        // For data "package:foo" the scheme-specific part is "foo"; an intent without data gives a
        // null packageName.
        Message message = new Message(data == null ? null : data.getSchemeSpecificPart(), event, intent);
        for (Subscriber s : subscribers) {
            if ((s.mask & event) != 0) s.onMessage(message);
        }
    }

    /**
     * Adding the same subscriber twice has no effect, because ObserverList.add refuses duplicates.
     */
    public void addSubscriber(Subscriber subscriber) {
        subscribers.add(subscriber);
    }
}
