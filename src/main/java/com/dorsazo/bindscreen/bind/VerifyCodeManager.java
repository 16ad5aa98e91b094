/*
 * Fetches the bind verification code for the current screen on a timer and reports results to
 * registered listeners. A poll timer runs pollVerifyCode at once and then every 905 seconds; each
 * poll requests the code through NetCore, parses the reply, stores a good code in BindStore and
 * posts listener callbacks to the main loop. Retryable network errors and server error replies
 * start a bounded retry series, tracked by retrying and retrySubscription, which an ok reply or
 * cancel() stops.
 */
package com.dorsazo.bindscreen.bind;

import reactive.base.Observable;
import reactive.base.Scheduler;
import reactive.base.disposable.Subscription;
import reactive.base.functions.Subscriber;
import reactive.base.schedulers.Schedulers;

import android.util.Log;

import ashy.earl.app.App;
import ashy.earl.common.closure.AsyncResult;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.ErrorEvent;
import ashy.earl.magicshell.client.Shell;

import com.dorsazo.bindscreen.R;
import com.dorsazo.bindscreen.util.BindStore;
import com.dorsazo.netcore.ApiException;
import com.dorsazo.netcore.NetCore;
import com.dorsazo.netcore.RequestType;
import com.dorsazo.netcore.ResponseParser;
import com.dorsazo.screen.ScreenClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeManager {
    private static final String TAG = "VerifyCodeManager";
    /**
     * Listener notifications are posted here instead of being called directly, so callbacks run on
     * the loop from App.getMainLoop() rather than on a poll or retry thread.
     */
    private final ashy.earl.task.Scheduler eventBus = App.getMainLoop();
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile VerifyCodeManager instance = null;
    /**
     * Bound to an instance and a message by AsyncRunner.bind and posted as a task; invoke forwards
     * result.value to notifyException, and changeNotifier below does the same for notifyChange.
     */
    private static final ErrorEvent<VerifyCodeManager, Void, String> exceptionNotifier = new ErrorEvent<VerifyCodeManager, Void, String>(VerifyCodeManager.class, "notifyVerifyCodeException") {
        @Override
        public Void invoke(VerifyCodeManager verifyCodeManager, AsyncResult<String> result) {
            verifyCodeManager.notifyException(result.value);
            return null;
        }
    };

    private static final ErrorEvent<VerifyCodeManager, Void, String> changeNotifier = new ErrorEvent<VerifyCodeManager, Void, String>(VerifyCodeManager.class, "notifyVerifyCodeChange") {
        @Override
        public Void invoke(VerifyCodeManager verifyCodeManager, AsyncResult<String> result) {
            verifyCodeManager.notifyChange(result.value);
            return null;
        }
    };

    private Subscription pollSubscription;
    private Subscription retrySubscription;
    private Scheduler.Worker apiWorker;

    /**
     * Seconds between retry attempts; it is assigned nowhere else, so every retry series uses 30.
     */
    private int retryDelay = 30;
    /**
     * Prevents overlapping retry series; startRetry sets it, and only cancel() or an ok reply
     * clears it, not the end of the ten attempts.
     */
    private boolean retrying = false;
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * Emits 0, 1, 2 and so on, the first tick at once and later ones every 905 seconds, e.g. at 0
     * s, 905 s and 1810 s. The custom Scheduler's createWorker stores the background worker it
     * makes in apiWorker, which cancel() inspects.
     */
    private final Observable<Long> pollTimer = Observable.interval(0, 905, TimeUnit.SECONDS, new Scheduler() {
        @Override
        public Scheduler.Worker createWorker() {
            apiWorker = Schedulers.background().createWorker();
            apiWorker.schedule(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "[GetVerifyCode] createWorker requestApi:" + Thread.currentThread());
                }
            });
            return apiWorker;
        }
    });

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing threads from both constructing. The first call also starts
     * polling through the constructor.
     */
    public static VerifyCodeManager getInstance() {
        if (instance == null) {
            synchronized (VerifyCodeManager.class) {
                if (instance == null) {
                    instance = new VerifyCodeManager();
                }
            }
        }
        return instance;
    }

    public interface Listener {
        void onVerifyCodeChanged(String verifyCode);

        void onVerifyException(String error);
    }

    /**
     * Construction alone starts the poll timer, so the first getInstance() call triggers an
     * immediate verify-code request.
     */
    private VerifyCodeManager() {
        startPolling();
    }

    /**
     * Restarts polling from tick 0, giving an immediate request; cancel() runs first so the old
     * poll subscription is not left running beside the new one.
     */
    public void start() {
        Log.d(TAG, "[GetVerifyCode] [startGetVerifyCode]");
        cancel();
        startPolling();
    }

    /**
     * Stops both the poll and the retry timers and resets retrying, so a later error can begin a
     * fresh retry series.
     */
    public void cancel() {
        Log.d(TAG, "[GetVerifyCode] [cancelSubscribe]");
        if (pollSubscription != null && !pollSubscription.isUnsubscribed()) {
            pollSubscription.unsubscribe();
            pollSubscription = null;
        }
        if (retrySubscription != null && !retrySubscription.isUnsubscribed()) {
            retrySubscription.unsubscribe();
            retrySubscription = null;
        }
        retrying = false;

        if (apiWorker != null && apiWorker.isUnsubscribed()) {
            apiWorker.unsubscribe();
            apiWorker = null;
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void startPolling() {
        pollSubscription = pollTimer.subscribe(new Subscriber<Long>() {
            @Override
            public void onNext(Long time) {
                Log.d(TAG, "[GetVerifyCode] subscribe requestApi interval accept:" + time + "~Thread:" + Thread.currentThread());
                pollVerifyCode();
            }
        });
    }



    private void notifyException(String error) {
        for(Listener listener : listeners) {
            listener.onVerifyException(error);
        }
    }

    private void notifyChange(String verifyCode) {
        for(Listener listener : listeners) {
            listener.onVerifyCodeChanged(verifyCode);
        }
    }

    /**
     * Returns the raw response body, or null when there is no screen id or a retryable failure was
     * handed to the retry timer; parseResult ignores null. The stored code is removed before the
     * request, so BindStore holds no old code while a new one is pending.
     */
    private String requestVerifyCode() throws ApiException {
        NetCore netCore = NetCore.getNetCore();
        ScreenClient screenClient = ScreenClient.getInstance();
        BindStore.getInstance().remove("verifyCode");

        long screenId;
        if (screenClient.getScreenInfo() != null) {
            Log.d(TAG, "[GetVerifyCode] [requestApi] screenManager.getScreenId():" + screenClient.getScreenInfo().id);
            screenId = screenClient.getScreenInfo().id;
        } else {
            screenId = 0;
        }
        // Missing screen info counts as id 0, and the poll ends here without a request or any
        // listener call.
        if (screenId == 0) {
            return null;
        }
        Log.d(TAG, "[GetVerifyCode] [requestApi] screenId:" + screenId);

        List<Map<String, Long>> list = new ArrayList<>();
        Map<String, Long> map = new HashMap<>();
        map.put("screen_id", screenId);
        list.add(map);

        try {
            // Pass-through parser: the whole response body comes back as a String for parseResult
            // to read.
            ResponseParser parser = new ResponseParser() {
                @Override
                public Object parse(String jsonBody) {
                    return parseBody(jsonBody);
                }

                public String parseBody(String jsonBody) {
                    return jsonBody;
                }
            };

            // screen_id is sent as a quoted string, e.g. {"screen_id":"42"} for id 42.
            return (String) netCore.callApi("GC",
                    "/geo/api_digital_signage/json", "get_bind_verify_code",
                    "{\"screen_id\":\"" + screenId + "\"}", parser, RequestType.DEFAULT);
        } catch (ApiException e) {
            Log.d(TAG, "[GetVerifyCode] [requestApi] NetCoreConnectException:" + e.toString());
            // Codes 2, 3, 4 and 5 are treated as retryable: they start a retry series unless one
            // is running, and null is returned; any other code reaches pollVerifyCode, which posts
            // the network-check message.
            if (e.getCode() == 5
                     || e.getCode() == 2
                     || e.getCode() == 4
                     || e.getCode() == 3) {
                if (!retrying) {
                    startRetry(retryDelay);
                }
            } else {
                throw e;
            }
        }
        return null;
    }

    // Retries up to 10 times at the given interval in seconds
    private void startRetry(int retryInterval) {
        retrying = true;
        // intervalRange(0, 10, d, d) emits ticks 0 to 9, the first after d seconds; with d = 30
        // they fall at 30 s, 60 s and so on up to 300 s, and they are observed on a background
        // scheduler.
        retrySubscription = Observable.intervalRange(0, 10, retryInterval, retryInterval, TimeUnit.SECONDS)
                .observeOn(Schedulers.background())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onNext(Long time) {
                        Log.d(TAG, "[GetVerifyCode] subscribe requestApi interval accept:" + time + "~Thread:" + Thread.currentThread());
                        pollVerifyCode();
                        // Tick 9 is the tenth and last attempt, after which the network-check
                        // message is posted to listeners.
                        if (time >= 9) {
                            String error = App.getContext().getString(R.string.net_exception_check);
                            eventBus.post(AsyncRunner.bind(exceptionNotifier, VerifyCodeManager.this, error).toTask());
                        }
                    }
                });
    }

    /**
     * An "ok" rst takes verify_code from the first element of data, stores it, notifies listeners
     * and ends any retry series; an "error" rst clears the stored code, then stops, retries or
     * notifies. A missing data array throws JSONException, which pollVerifyCode turns into the
     * data-exception message.
     */
    private void parseResult(String result) throws JSONException {
        if (result == null) {
            return;
        }
        Log.d(TAG, "parseResult() called with: result = [" + result + "]");

        JSONObject jsonObj = new JSONObject(result);
        if ("ok".equals(jsonObj.optString("rst"))) {
            String verifyCode = jsonObj.getJSONArray("data").getJSONObject(0).optString("verify_code");
            Log.d(TAG, "[GetVerifyCode] [parseResult] verifyCode:" + verifyCode);
            BindStore.getInstance().put("verifyCode", verifyCode);
            eventBus.post(AsyncRunner.bind(changeNotifier, this, verifyCode).toTask());
            if (retrySubscription != null && !retrySubscription.isUnsubscribed()) {
                retrySubscription.unsubscribe();
                retrySubscription = null;
            }
            retrying = false;
        }

        if ("error".equals(jsonObj.optString("rst"))) {
            BindStore.getInstance().remove("verifyCode");
            String error = jsonObj.optString("error_msg");
            // A "bind with others" reply stops all polling through cancel(); other errors start a
            // retry series unless one is already running.
            if (error != null && error.contains("bind with others")) {
                cancel();
            } else if (!retrying) {
                startRetry(retryDelay);
            }
            // Spam and other errors reach listeners as exceptions. In the bound-elsewhere case,
            // the com.dorsazo.server app data is cleared through the shell instead.
            if ("Spam rule matched!".equals(error)) {
                String str = App.getContext().getString(R.string.verify_data_exception_retry);
                eventBus.post(AsyncRunner.bind(exceptionNotifier, this, str).toTask());
            } else if (error != null && error.contains("bind with others")) {
                Shell magicShell = Shell.getInstance();
                if (magicShell != null) {
                    magicShell.exec("pm clear com.dorsazo.server");
                }
            } else {
                eventBus.post(AsyncRunner.bind(exceptionNotifier, this, error).toTask());
            }
        }
    }

    /**
     * Shared by the poll and retry timers. An ApiException or a JSONException becomes a localized
     * message posted to listeners, so neither reaches the timer's subscriber.
     */
    private void pollVerifyCode() {
        String result = null;
        try {
            result = requestVerifyCode();
        } catch (ApiException e) {
            String str = App.getContext().getString(R.string.net_exception_check);
            eventBus.post(AsyncRunner.bind(exceptionNotifier, this, str).toTask());
            return;
        }
        Log.d(TAG, "[GetVerifyCode] [subscriberEvent] result:" + result);

        try {
            parseResult(result);
        } catch (JSONException e) {
            String error = App.getContext().getString(R.string.verify_data_exception_retry);
            eventBus.post(AsyncRunner.bind(exceptionNotifier, this, error).toTask());
        }
    }
}
