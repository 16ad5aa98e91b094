/*
 * Tracks the cache state of resources grouped by scope, and reports changed entries to a server.
 * Main-thread callers record states through saveCacheState or changeCacheState, which raise an
 * entry's needReport counter and post a check on the main loop. reportStateIfNeeded batches every
 * marked entry, allows one request per interval and sends the batch through a ReportRequestFactory
 * or a ReportRequest. onReported either re-marks the batch and retries, or saves a snapshot of
 * settled entries to SettingsStore under "base_report_states". onInit reads that key back before
 * markInited, and reports wait for it and for a positive screen id.
 */
package com.dorsazo.player.playback;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.app.App;
import ashy.earl.app.Module;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.Callback;
import ashy.earl.common.closure.ExtraStatePayload;
import ashy.earl.common.closure.Invocation;
import ashy.earl.common.closure.ModuleQuery;
import ashy.earl.common.closure.Receiver;
import ashy.earl.common.json.JsonCodec;
import ashy.earl.common.json.JsonUtils;
import ashy.earl.task.ScheduledTask;
import ashy.earl.task.Scheduler;
import ashy.earl.retry.DeviceUtils;
import ashy.earl.retry.Logger;

import com.dorsazo.netcore.ApiException;
import com.dorsazo.player.core.model.ScreenInfo2;
import com.dorsazo.player.server2.ReportRequest;
import com.dorsazo.server.client.SettingsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheReporter extends Module {
    private static volatile CacheReporter instance;

    public static CacheReporter getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (CacheReporter.class) {
            if (instance == null) {
                instance = new CacheReporter();
            }
        }
        return instance;
    }

    /**
     * Private so the only instance comes from getInstance.
     */
    private CacheReporter() {
    }

    public void refresh() {
        start();
    }

    @Override
    protected void declareDependencies() {
        // Reports need ScreenManager's screen id, so that module is declared as a dependency.
        dependsOn(ScreenManager.getInstance());
    }

    /**
     * Missing fields read as empty strings or 0 through the opt getters. needReport is never
     * written, so restored entries start at 0 and are not sent again.
     */
    private static final JsonCodec<CacheEntry> entryCodec = new JsonCodec<CacheEntry>() {
        @Override
        public CacheEntry fromJson(JSONObject object) {
            CacheEntry entry = new CacheEntry(object.optString("uri"),
                    object.optLong("scheduleId"),
                    object.optLong("sectionId"),
                    object.optString("csType"),
                    object.optString("etag"));
            entry.cacheState = CacheEntry.parseCacheState(object.optString("cacheState"));
            return entry;
        }

        @Override
        public JSONObject toJson(CacheEntry entry) {
            try {
                return new JSONObject()
                        .put("uri", entry.uri)
                        .put("scheduleId", entry.scheduleId)
                        .put("sectionId", entry.sectionId)
                        .put("csType", entry.csType)
                        .put("etag", entry.etag)
                        .put("cacheState", CacheEntry.cacheStateName(entry.cacheState));
            } catch (JSONException e) {
                // JSONException is rethrown unchecked, so a failed write surfaces as a crash
                // rather than a partial object.
                throw new RuntimeException(e);
            }
        }
    };

    private static final JsonCodec<CacheStates> statesCodec = new JsonCodec<CacheStates>() {
        @Override
        public CacheStates fromJson(JSONObject object) {
            // The JSON holds a "states" object mapping each scope to its entry list, with every
            // entry through entryCodec.
            return new CacheStates(JsonUtils.readListMap(object.optJSONObject("states"), entryCodec));
        }

        @Override
        public JSONObject toJson(CacheStates cacheStates) {
            JSONObject statesJson = JsonUtils.writeListMap(cacheStates.entriesByScope, entryCodec);
            try {
                return new JSONObject().put("states", statesJson);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Typed key built from statesCodec; it is paired with the string key "base_report_states" on
     * every read and write.
     */
    private static final SettingsStore.Type<CacheStates> reportStatesKey = SettingsStore.getInstance().typeOf(statesCodec);

    /**
     * Static callback objects dispatch to private instance methods once bound to this instance
     * with AsyncRunner.bind.
     */
    private static final Callback<CacheReporter, Void, CacheStates, Throwable> readStatesCallback = new Callback<CacheReporter, Void, CacheStates, Throwable>(CacheReporter.class, "didReadStates") {
        @Override
        public Void invoke(CacheReporter receiver, ExtraStatePayload<CacheStates, Throwable> state) {
            receiver.onStatesRead(state.first, state.second);
            return null;
        }
    };

    /**
     * Fires after a throttle wait and re-enters the normal check.
     */
    private static final ModuleQuery<CacheReporter, Void> reportDelayTask = new ModuleQuery<CacheReporter, Void>(CacheReporter.class, "reportDelay") {
        @Override
        public Void invoke(CacheReporter receiver, Invocation invocation) {
            receiver.onReportDelayed();
            return null;
        }
    };

    private static final ModuleQuery<CacheReporter, Void> reportStateTask = new ModuleQuery<CacheReporter, Void>(CacheReporter.class, "reportStateIfNeed") {
        @Override
        public Void invoke(CacheReporter receiver, Invocation invocation) {
            receiver.reportStateIfNeeded();
            return null;
        }
    };

    /**
     * Alternative sender for reports. When set, reportIntervalMs replaces the 10 000 ms default
     * interval.
     */
    public static interface ReportRequestFactory {
        ScheduledTask createRequest(List<CacheEntry> entries,
                                    Receiver<?, ?, List<CacheEntry>, ApiException> callback);
    }

    private static final Callback<CacheReporter, Void, List<CacheEntry>, ApiException> reportedCallback = new Callback<CacheReporter, Void, List<CacheEntry>, ApiException>(CacheReporter.class, "didReported") {
        @Override
        public Void invoke(CacheReporter receiver, ExtraStatePayload<List<CacheEntry>, ApiException> state) {
            receiver.onReported(state.first, state.second);
            return null;
        }
    };

    /**
     * The request in flight; while set, no new report is started.
     */
    private ScheduledTask pendingStateRequest;
    /**
     * The batch last sent, re-marked if that request fails.
     */
    private List<CacheEntry> reportingEntries;
    /**
     * At most one throttle wait is queued at a time.
     */
    private ScheduledTask pendingDelayReport;
    /**
     * The queued check; replacing it coalesces several changes into one check.
     */
    private ScheduledTask pendingReport;
    private Scheduler executor = App.getMainLoop();
    /**
     * elapsedRealtime of the last response. It starts at 0, so the first check is throttled only
     * within the first interval after boot.
     */
    private long lastReportTime;
    private CacheStates states;
    private ReportRequestFactory requestFactory;
    private long reportIntervalMs;

    @Override
    protected void onInit() {
        if (Logger.isLoggable("base", Log.DEBUG)) {
            Logger.log("base", "%s~ init...", "CacheReporter");
        }
        // Passes the stored states with a null error to onStatesRead through the bound callback.
        AsyncRunner.bind(readStatesCallback, this).onResult(SettingsStore.getInstance().get("base_report_states", reportStatesKey), null);
    }

    /**
     * A read error is rethrown. Null states become an empty map, and markInited comes only after
     * states is set, so the isInited guard implies states is ready.
     */
    private void onStatesRead(CacheStates states, Throwable e) {
        if (e != null) {
            throw new RuntimeException(e);
        }
        this.states = states == null ? new CacheStates(new HashMap<String, List<CacheEntry>>()) : states;
        markInited();
        if (Logger.isLoggable("base", Log.DEBUG)) {
            Logger.log("base", "%s~ init finish", "CacheReporter");
        }
    }

    /**
     * The removal is not itself reported. The scheduled check sends only other marked entries, and
     * the stored snapshot loses the scope on the next successful report.
     */
    public void clearCache(String scope) {
        DeviceUtils.assertMainThread();
        states.entriesByScope.remove(scope);
        scheduleReport("clear-" + scope);
    }

    public void saveCacheState(String scope, String resUri, String etag,
                               long scheduleId, long sectionId, String csType,
                               int state) {
        // Empty scope or uri is ignored before the main-thread assertion.
        if (TextUtils.isEmpty(scope) || TextUtils.isEmpty(resUri)) {
            return;
        }
        DeviceUtils.assertMainThread();
        List<CacheEntry> list = states.entriesByScope.get(scope);
        if (list == null) {
            list = new ArrayList<>();
            states.entriesByScope.put(scope, list);
        }
        for (int i = 0, len = list.size(); i < len; i ++) {
            CacheEntry e = list.get(i);
            if (!e.uri.equals(resUri)) {
                continue;
            }
            // A new etag replaces the entry in the same slot with state 0, counter 0 and this
            // call's ids. E.g. re-saving with a new etag and state 2 then compares 0 with 2 and
            // marks it. With the same etag the old ids stay.
            if (!TextUtils.equals(e.etag, etag)) {
                e = new CacheEntry(resUri, scheduleId, sectionId, csType, etag);
                list.set(i, e);
            }
            // An unchanged state needs no report.
            if (e.cacheState == state) {
                return;
            }
            e.cacheState = state;
            // A counter, not a flag: onReported persists only entries that are back at 0.
            e.needReport ++;
            scheduleReport("new-cache-" + resUri + "-" + CacheEntry.cacheStateName(state));
            return;
        }
        // An unknown uri is appended as a new entry already marked for reporting.
        CacheEntry e = new CacheEntry(resUri, scheduleId, sectionId, csType, etag);
        e.cacheState = state;
        e.needReport ++;
        list.add(e);
        scheduleReport("new-cache-" + resUri + "-" + CacheEntry.cacheStateName(state));
    }

    /**
     * Updates only entries that already exist. An unknown uri leaves nothing behind but an empty
     * list created for the scope.
     */
    public void changeCacheState(String scope, String resUri, int state) {
        if (TextUtils.isEmpty(scope) || TextUtils.isEmpty(resUri)) {
            return;
        }
        DeviceUtils.assertMainThread();
        List<CacheEntry> list = states.entriesByScope.get(scope);
        if (list == null) {
            list = new ArrayList<>();
            states.entriesByScope.put(scope, list);
        }
        for (CacheEntry e : list) {
            if (!e.uri.equals(resUri)) {
                continue;
            }

            if (e.cacheState == state) {
                return;
            }
            e.cacheState = state;
            e.needReport ++;
            scheduleReport("cache-change-" + resUri + "-" + CacheEntry.cacheStateName(state));
            return;
        }
    }

    /**
     * Cancels the queued check so a burst of changes in one loop turn leads to a single check.
     */
    private void scheduleReport(String reason) {
        if (pendingReport != null) {
            pendingReport.cancel();
        }
        pendingReport = AsyncRunner.bind(reportStateTask, this).toTask();
        executor.post(pendingReport);
        if (Logger.isLoggable("base", Log.DEBUG)) {
            Logger.log("base", "%s~ reportIfNeed, reason:%s", "CacheReporter", reason);
        }
    }

    private void onReportDelayed() {
        pendingDelayReport = null;
        scheduleReport("report-delay");
    }

    /**
     * Sends every entry marked since the last report, unless a guard below stops it first.
     */
    private void reportStateIfNeeded() {
        pendingReport = null;
        if (!isInited()) {
            return;
        }
        // One request at a time; onReported always schedules a recheck that picks up anything
        // marked meanwhile.
        if (pendingStateRequest != null) {
            return;
        }
        if (states == null) {
            return;
        }
        ScreenInfo2 screenInfo = ScreenManager.getInstance().getScreenInfo();
        if (screenInfo == null || screenInfo.screenId <= 0) {
            return;
        }
        boolean hasChange = false;
        for (List<CacheEntry> list : states.entriesByScope.values()) {
            if (list == null || list.isEmpty()) {
                continue;
            }
            for (CacheEntry e : list) {
                if (e.needReport > 0) {
                    hasChange = true;
                    break;
                }
            }
        }
        if (!hasChange) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // 10 000 ms without a factory, otherwise reportIntervalMs.
        long interval = requestFactory == null ? 10 * 1000 : reportIntervalMs;
        if (now - lastReportTime < interval) {
            // A wait is already queued, so no second delay task is added.
            if (pendingDelayReport != null) {
                return;
            }
            pendingDelayReport = AsyncRunner.bind(reportDelayTask, this).toTask();
            // E.g. interval 10 000 with the last report 3 000 ms ago gives a delay of 7 000 ms.
            long delay = interval - (now - lastReportTime);
            executor.postDelayed(pendingDelayReport, delay);

            if (Logger.isLoggable("base", Log.DEBUG)) {
                Logger.log("base", "%s~ delay report setup: %dms later",
                        "CacheReporter", delay);
            }
            return;
        }
        // Keyed by uri: if two scopes mark the same uri, only one entry is sent, and the other
        // keeps its count for a later cycle.
        HashMap<String, CacheEntry> entriesMap = new HashMap<>();
        for (List<CacheEntry> list : states.entriesByScope.values()) {
            if (list == null || list.isEmpty()) {
                continue;
            }
            for (CacheEntry e : list) {
                if (e.needReport <= 0) {
                    continue;
                }
                entriesMap.put(e.uri, e);
            }
        }
        List<CacheEntry> newlyEntries = new ArrayList<>(entriesMap.values());
        // Reset before sending, so a change made while the request is in flight raises the count
        // above 0 again.
        for (CacheEntry e : newlyEntries) {
            e.needReport = 0;
        }
        // Kept so a failure can re-mark exactly the entries that were sent.
        reportingEntries = newlyEntries;
        if (Logger.isLoggable("base", Log.DEBUG)) {
            Logger.log("base", "%s~ reportState:%s, last vs now:%d vs %d", "CacheReporter",
                    newlyEntries, lastReportTime, now);
        }
        if (requestFactory != null) {
            pendingStateRequest = requestFactory.createRequest(newlyEntries,
                    AsyncRunner.bind(reportedCallback, this));
        } else {
            pendingStateRequest = new ReportRequest(screenInfo.screenId, newlyEntries)
                    .call(AsyncRunner.bind(reportedCallback, this));
        }
    }

    private void onReported(List<CacheEntry> entries, ApiException exception) {
        pendingStateRequest = null;
        // Set on failure too, so a retry waits a full interval. E.g. a failure leads to a recheck,
        // which is throttled and delayed by the whole interval.
        lastReportTime = SystemClock.elapsedRealtime();

        if (exception != null) {
            exception.printStackTrace();
            // Raising the counters puts the failed batch back in the next report.
            for (CacheEntry e : reportingEntries) {
                e.needReport ++;
            }
            // something error, try again later.
            scheduleReport("recheck");
            return;
        }
        // The snapshot holds only entries at 0. An entry changed during the request is left out
        // until its own report succeeds.
        CacheStates newStates = new CacheStates(new HashMap<String, List<CacheEntry>>());
        for (Map.Entry<String, List<CacheEntry>> entry : states.entriesByScope.entrySet()) {
            List<CacheEntry> list = entry.getValue();
            if (list == null || list.isEmpty()) {
                continue;
            }
            for (CacheEntry e : list) {
                if (e.needReport > 0) {
                    continue;
                }
                List<CacheEntry> newList = newStates.entriesByScope.get(entry.getKey());
                if (newList == null) {
                    newList = new ArrayList<>();
                    newStates.entriesByScope.put(entry.getKey(), newList);
                }
                // The copy carries the state but leaves needReport at 0.
                newList.add(new CacheEntry(e));
            }
        }
        SettingsStore.getInstance().put("base_report_states", reportStatesKey, newStates, null);
        // check again.
        scheduleReport("recheck");
    }

    public static class CacheStates {
        public final Map<String, List<CacheEntry>> entriesByScope;

        public CacheStates(Map<String, List<CacheEntry>> entriesByScope) {
            // A null map becomes an empty HashMap, so entriesByScope is never null.
            this.entriesByScope = entriesByScope == null ? new HashMap<String, List<CacheEntry>>() : entriesByScope;
        }

        @Override
        public String toString() {
            return entriesByScope.toString();
        }
    }

    /**
     * cacheState is 1 caching, 2 cached, 3 cache-error, and 0 for an entry just made by the public
     * constructor. needReport counts unreported changes.
     */
    public static class CacheEntry {
        public final String uri;
        public final long scheduleId;
        public final long sectionId;
        public final String csType;
        public final String etag;
        public int cacheState;
        public int needReport;

        public CacheEntry(String uri, long scheduleId, long sectionId, String csType, String etag) {
            this.uri = uri;
            this.scheduleId = scheduleId;
            this.sectionId = sectionId;
            this.csType = csType;
            this.etag = etag;
        }

        /**
         * Copies every field except needReport, which stays 0.
         */
        CacheEntry(CacheEntry e) {
            this.uri = e.uri;
            this.scheduleId = e.scheduleId;
            this.sectionId = e.sectionId;
            this.csType = e.csType;
            this.etag = e.etag;
            this.cacheState = e.cacheState;
        }

        /**
         * Inverse of parseCacheState for 1 to 3; other values log as the prefix plus the number.
         */
        public static String cacheStateName(int state) {
            switch (state) {
                case 1: return "caching";
                case 2: return "cached";
                case 3: return "cache-error";
            }
            return "unknow-" + state;
        }

        // Empty or unknown names are treated as a cache error.
        public static int parseCacheState(String stateName) {
            if (TextUtils.isEmpty(stateName)) {
                return 3;
            }
            switch (stateName) {
                case "caching": return 1;
                case "cached": return 2;
                case "cache-error": return 3;
            }
            return 3;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("{");
            sb.append("uri='").append(uri).append('\'');
            sb.append(", scheduleId=").append(scheduleId);
            sb.append(", sectionId=").append(sectionId);
            sb.append(", csType='").append(csType).append('\'');
            sb.append(", etag='").append(etag).append('\'');
            sb.append(", cacheState=").append(cacheStateName(cacheState));
            sb.append(", needReport=").append(needReport);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheEntry that = (CacheEntry) o;

            if (scheduleId != that.scheduleId) return false;
            if (sectionId != that.sectionId) return false;
            if (cacheState != that.cacheState) return false;
            if (needReport != that.needReport) return false;
            if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
            if (csType != null ? !csType.equals(that.csType) : that.csType != null) return false;
            return etag != null ? etag.equals(that.etag) : that.etag == null;

        }

        @Override
        public int hashCode() {
            // Hashes the same fields as equals with multiplier 31; each long is folded by XOR of
            // its upper and lower 32 bits.
            int result = uri != null ? uri.hashCode() : 0;
            result = 31 * result + (int) (scheduleId ^ (scheduleId >>> 32));
            result = 31 * result + (int) (sectionId ^ (sectionId >>> 32));
            result = 31 * result + (csType != null ? csType.hashCode() : 0);
            result = 31 * result + (etag != null ? etag.hashCode() : 0);
            result = 31 * result + cacheState;
            result = 31 * result + needReport;
            return result;
        }
    }
}
