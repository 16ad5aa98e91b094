/*
 * Plays one section item as a web page, optionally with an embedded video, inside a FrameLayout
 * that onPrepare adds to the root. onPrepare starts a 30-second prepare timeout. It then either
 * fetches the page through CacheManager, which leads to onPageFound, or calls showPage directly.
 * showPage chooses the costdown video, a video template or a plain web template. While the page
 * loads, shouldInterceptRequest answers the WebView's requests from the cached entries map.
 * LoadTracker reports prepared once every added key ("web", "video") has been marked. The
 * lifecycle callbacks onStart, onResume, onPause, onStop and onRelease drive audio and video, and
 * they cancel the scheduler tasks and loads that earlier steps left pending.
 */
package ashy.earl.player_normal.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ashy.earl.app.App;

import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.Invocation;
import ashy.earl.common.closure.ModuleQuery;

import ashy.earl.retry.Logger;
import ashy.earl.retry.NetworkMonitor;
import ashy.earl.retry.ObserverList;

import ashy.earl.task.ScheduledTask;

import ashy.earl.cache.core.CacheManager;
import ashy.earl.cache.core.CacheTask;
import ashy.earl.cache.core.CacheUtils;

import ashy.earl.cache.debug.CacheStream;
import ashy.earl.cache.debug.NetworkFormat;

import ashy.earl.cache.loader.ResourceLoader;

import ashy.earl.cache.model.CacheEntry;
import ashy.earl.cache.model.CachePage;

import ashy.earl.player.PlayError;
import ashy.earl.player.PlayerItem;

import ashy.earl.player2.Player;

import ashy.earl.player.timing.PauseImageCache;

import ashy.earl.player_normal.Resources2;

import ashy.earl.player_normal.config.CostdownConfig;
import ashy.earl.player_normal.model.PlayerConfig;

import ashy.earl.player_normal.support.NativeCacheResponder;

import com.dorsazo.player.compat.CompatibleManager;

import com.dorsazo.player.core.playback.PlaybackReporter;
import com.dorsazo.player.playback.ScreenManager;
import com.dorsazo.pluginres.PluginResources;

import com.dorsazo.player.core.service.LocalResources;
import com.dorsazo.player.core.model.ScreenInfo2;

import com.dorsazo.player.core.web.WebPlayerView;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * getState, reportError, reportPrepared, reportPlayEnd, scheduler, index and data are not declared
 * here, so they come from PlayerItem; data is the PlayerConfig and may be replaced in onPageFound.
 */
public class WebSectionPlayer extends PlayerItem<PlayerConfig> {
    /**
     * Receives every JS dispatch except "startMusic"; while it is null those events are dropped.
     */
    private ObserverList<JsDispatchListener> listeners;
    /**
     * Used as the postDelayed delay for render-finish after a page load when forceRestart is
     * false; it is read once when the class loads.
     */
    private static final int defaultDelay = CompatibleManager.getMaxBitrate();

    /**
     * Shared descriptors that AsyncRunner.bind turns into per-instance ScheduledTasks; invoke
     * calls onPrepareTimeout or onRenderFinish on the bound player.
     */
    private static final ModuleQuery<WebSectionPlayer, Void> prepareTimeoutTask;
    private static final ModuleQuery<WebSectionPlayer, Void> renderFinishTask;
    /**
     * ScreenInfo2.env values in which a stream may start with an empty videoUrl and errors 31/32
     * show a hint instead of being reported.
     */
    private static final HashSet<String> hardwareCodecs = new HashSet<>();
    static {
        hardwareCodecs.add("hdl");
        hardwareCodecs.add("hdl_gray");
    }

    private final CacheManager cacheManager;
    private final NetworkMonitor networkMonitor;
    private Context context;

    /**
     * Set by the fetch in onPrepare, cleared in onPageFound, and cancelled in onRelease if it has
     * not finished.
     */
    private CacheTask cacheTask;
    /**
     * Non-null only once a cached page was found; shouldInterceptRequest serves nothing from cache
     * without it, and playWebAudio then loads audio through ResourceLoader instead.
     */
    private CachePage currentPage;
    private LoadTracker loadTracker = new LoadTracker();
    private ScheduledTask renderFinishTaskRef;
    private ScheduledTask prepareTimeoutTaskRef;
    /**
     * Maps each cached entry's URL to the entry; it is rebuilt in onPageFound and stays null for
     * items that skip the cache.
     */
    private HashMap<String, CacheEntry> cachedResources;

    private FrameLayout rootLayout;
    private FrameLayout webContainer;
    private WebPlayerView webView;
    /**
     * Shown in place of a web view when a template has picFlag3d 1 and an originPic.
     */
    private ImageView fallbackImage;
    /**
     * Snapshot overlay added in onResume; it is faded out by renderListener.onReady or by the
     * animation in onResume.
     */
    private ImageView snapshotView;
    private Player audioPlayer;
    private BaseVideoPlayer videoController;
    private FrameLayout videoLayout;
    /**
     * URL of the one web audio that the page asked for, kept for the log line in onDispatch.
     */
    private String currentAudioUrl;
    /**
     * Audio URL requested before state 4; onStart passes it to playWebAudio again.
     */
    private String pendingAudioUrl;

    /**
     * Set in onPrepare; onStart reports (readyTime - loadStartTime) / 1000 as seconds, e.g. 10000
     * and 12500 ms give 2.5.
     */
    private long loadStartTime;
    private long readyTime;

    /**
     * From the constructor's realtime flag; when true, a video template plays only the video at
     * full size and no web page is loaded.
     */
    private boolean shouldPreload;
    /**
     * When true and a video player exists, onStart adds PlayerControls and stops the video instead
     * of reporting the play timings.
     */
    private boolean fallbackPending;
    /**
     * Starts as the constructor's startTime and is the seek position in playCachedVideo; onResume
     * and onStart overwrite it with elapsedRealtime, which onCleanup measures against.
     */
    private long resumeTime;
    /**
     * Lets onPageLoaded re-arm render-finish in states 3 and 4 with a 600 ms delay; it is set by
     * onDetach, by a touchable item, or by restartPending.
     */
    private boolean forceRestart;
    /**
     * Read once at construction; when true every cached response comes from NativeCacheResponder.
     */
    private boolean useNativeCache = NativeCacheResponder.getInstance().isEnabled();
    private boolean transparentBackground;
    /**
     * Set to true when a local resource is served for a call or pos URL in shouldInterceptRequest.
     */
    private boolean legacyCallEnabled = false;
    private boolean legacyPosEnabled = false;
    /**
     * Pending ResourceLoader tasks; they are cleared by their listeners and cancelled in onRelease
     * if still set.
     */
    private ResourceLoader.LoadTask webAudioLoad;
    private ResourceLoader.LoadTask webVideoLoad;
    /**
     * The template remembered for webVideoListener, which only receives the loaded entry.
     */
    private PlayerConfig.VideoTemplateConfig webVideoTpl;
    /**
     * Set by nextIndex; it only stops playCachedVideo from seeking to resumeTime.
     */
    private boolean skipRequested;
    /**
     * Static, so it is shared by all instances; onPrepare consumes it once by turning it into
     * forceRestart and resetting it.
     */
    private static boolean restartPending;

    public interface JsDispatchListener {
        void onDispatch(WebPlayerView view, String name, Object... params);
    }

    private WebPlayerView.WebViewListener webEventListener = new WebPlayerView.WebViewListenerAdapter() {
        // Only the first "startMusic" is honoured; the flag is never reset, so later requests are
        // logged and ignored for this listener's life.
        private boolean audioStarted = false;

        @Override
        public void onPageLoaded(WebPlayerView view) {
            // Render-finish is scheduled only in state 2, or in states 3/4 after onDetach or
            // a touchable section set forceRestart. The previous task is cancelled first, so a reload
            // restarts the timer and at most one is pending.
            if (getState() == 2 || (forceRestart &&
                        (getState() == 3 || getState() == 4))) {
                cancelRenderFinish();
                renderFinishTaskRef = AsyncRunner.bind(renderFinishTask, WebSectionPlayer.this);
                // 600 ms after a forced restart, otherwise defaultDelay; the init script below
                // runs only when this timer is armed.
                scheduler.postDelayed(renderFinishTaskRef, forceRestart ? 600 : defaultDelay);
                view.evaluateJs(LocalResources.getInstance().getInitScript());
            }
        }

        @Override
        public void onError(WebPlayerView view, int type, WebPlayerView.LoadError error) {
            // Every load error, whatever its type, fails the item with error type 50 and carries
            // the LoadError as payload.
            reportError(PlayError.ofType(50).setPayload(error).build());
        }

        @Override
        public void onDispatch(WebPlayerView view, String name, Object... params) {
            // Only an "onDispatch" event with exactly two params is checked for a skip request;
            // both params are cast to String.
            if ("onDispatch".equals(name) && params != null && params.length == 2) {
                String type = (String) params[0];
                String state = (String) params[1];
                // A page may ask to be skipped. reportSkip reports recoverable error 200, and the
                // event still reaches the listeners below because the name is not "startMusic".
                if ("error".equals(type) && state.contains("skip-this-page")) {
                    Logger.info("SectionItem", "skip play by js: " + name + ", params: " + Arrays.toString(params));
                    reportSkip();
                }
            }
            if ("startMusic".equals(name)) {
                // The first param is taken as the audio URL; playback waits in playWebAudio until
                // state 4.
                String audioUrl = (String) params[0];
                if (audioStarted) {
                    Log.e("SectionItem", "Current only support one audio, old:" + currentAudioUrl +
                        ", current:" + audioUrl);
                    return;
                }
                currentAudioUrl = audioUrl;
                audioStarted = true;
                playWebAudio(audioUrl);
            } else if (listeners == null) {
                // ignore
            } else {
                for (JsDispatchListener l : listeners) {
                    l.onDispatch(view, name, params);
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebPlayerView view, String url,
                String method, Map<String, String> headers) {
            // Returning null lets the WebView fetch the URL itself; any non-null response replaces
            // the network load.
            if (url == null) { return null; }
            // Favicon requests get an error page at once, so they never reach the cache lookup or
            // the cache-not-found path.
            if (url.endsWith("/favicon.ico")) {
                return WebPlayerView.ErrorPages.errorResponse(url, "favicon");
            }
            // Requests with this one host prefix always go to the network.
            if (url.startsWith("http://hm.baidu.com/")) { return null; }
            // Without a cached page nothing is intercepted, so non-cacheable items load entirely
            // from the network.
            if (currentPage == null) { return null; }
            if (!"GET".equals(method) && data.isOffline()) { return null; }
            // The exact URL is tried first, then its NetworkFormat.normalize form, so one cached
            // entry can match both spellings.
            CacheEntry res = cachedResources.get(url);
            if (res == null) {
                res = cachedResources.get(NetworkFormat.normalize(url));
            }
            if (res == null) {
                // Next come bundled files from LocalResources; a path with no response still falls
                // through to the offline or cache-not-found handling.
                String localPath = LocalResources.getInstance().resolvePath(url);
                WebResourceResponse response;
                if (localPath == null) {
                    response = null;
                } else {
                    response = LocalResources.createResponse(localPath);
                }
                if (response != null) {
                    if (url.startsWith("http://call") || url.startsWith("https://call") || url.startsWith("ds://call")) {
                        Logger.info("SectionItem", "disable leagcy call support");
                        legacyCallEnabled = true;
                    }
                    if (url.startsWith("http://pos") || url.startsWith("https://pos") || url.startsWith("ds://pos")) {
                        Logger.info("SectionItem", "disable leagcy qdm pos support");
                        legacyPosEnabled = true;
                    }
                    return response;
                }
                // For an offline item the request is left to the WebView; otherwise a URL missing
                // from the cache gets an error page.
                if (data.isOffline()) {
                    Logger.warn("SectionItem", "shouldInterceptRequest, let request go, url:%s", url);
                    return null;
                }
                return WebPlayerView.ErrorPages.errorResponse(url, "cache-not-found");
            }
            // An entry whose path is "web404" stands for a cached 404 and gets an error page
            // instead of file contents.
            if ("web404".equals(res.path)) {
                return WebPlayerView.ErrorPages.errorResponse(url, "404");
            }
            try {
                // The native responder is checked before the gif case, so with it enabled gifs are
                // served too.
                if (useNativeCache) {
                    return NativeCacheResponder.getInstance().respond(res);
                }
                if (res.url.endsWith(".gif") && CompatibleManager.isHi3751V320OrVidaa()) {
                    return WebPlayerView.ErrorPages.errorResponse(url, "gif-workaround");
                }
                // The entry's own mimeType and encoding are used, and the file is streamed; a
                // FileNotFoundException falls through to the file-not-found page.
                return new WebResourceResponse(res.mimeType, res.encoding, new CacheStream(res.path));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return WebPlayerView.ErrorPages.errorResponse(url, "file-not-found");
        }
    };

    /**
     * Audio loops: it starts only if the item is in state 4 when prepare finishes, and onPlayEnd
     * restarts it as well; errors are only logged.
     */
    private Player.PlayListener audioListener = new Player.PlayListener() {
        @Override
        public void onPrepared2(Player player) {
            if (getState() == 4) {
                player.setLooping(true);
                player.start();
            }
        }

        @Override
        public void onPlayEnd(Player player) {
            player.start();
        }

        @Override
        public void onError2(Player player, Exception e) {
            Log.e("SectionItem", "Web audio play error!!!", e);
        }
    };

    /**
     * Used when audio is not from a cached page; on success playAudio plays the file only if the
     * item is in state 4, and a failed load is logged without failing the item.
     */
    private ResourceLoader.LoadListener webAudioListener = new ResourceLoader.LoadListenerAdapter() {
        @Override
        public void onLoadSucceed(String url, CacheEntry resource, ResourceLoader.LoadTask loadTask) {
            if (Logger.isEnabled("player", 3)) {
                Logger.info("player", "%s~ onLoadSucceed[web audio], url:%s, resource:%s", "SectionItem",
                        url, resource);
                // The status is reset on success only when info logging is on; the error path
                // always resets it.
                loadTask.setStatus("--");
            }
            webAudioLoad = null;
            playAudio(resource.path);
        }

        @Override
        public void onLoadError(String url, int reason, Throwable error, ResourceLoader.LoadTask loadTask) {
            webAudioLoad = null;
            Logger.error("player", "%s~ onLoadError[web audio], url:%s, reason:%s, error:%s", "SectionItem", url,
                    ResourceLoader.describeReason(reason), error);
            loadTask.setStatus("--");
        }

        @Override
        public void onLoadProgress(String url, long loaded, long total) {
            super.onLoadProgress(url, loaded, total);
            if (Logger.isEnabled("player", 3)) {
                Logger.info("player", "%s~ onLoadProgress[web audio], url:%s, loaded:%d, total:%d", "SectionItem",
                        url, loaded, total);
            }
        }
    };

    /**
     * On success the video plays with the template stored in webVideoTpl and no cover; a failed
     * download fails the item with type 1.
     */
    private ResourceLoader.LoadListener webVideoListener = new ResourceLoader.LoadListenerAdapter() {
        @Override
        public void onLoadSucceed(String url, CacheEntry resource, ResourceLoader.LoadTask loadTask) {
            if (Logger.isEnabled("player", 3)) {
                Logger.info("player", "%s~ onLoadSucceed[web video], url:%s, resource:%s", "SectionItem",
                        url, resource);
                loadTask.setStatus("--");
            }
            webVideoLoad = null;
            playCachedVideo(webVideoTpl, resource, null);
        }

        @Override
        public void onLoadError(String url, int reason, Throwable error, ResourceLoader.LoadTask loadTask) {
            webVideoLoad = null;
            Logger.error("player", "%s~ onLoadError[web video], url:%s, reason:%s, error:%s", "SectionItem", url,
                    ResourceLoader.describeReason(reason), error);
            loadTask.setStatus("--");
            reportError(PlayError.ofType(1).build());
        }

        @Override
        public void onLoadProgress(String url, long loaded, long total) {
            super.onLoadProgress(url, loaded, total);
            if (Logger.isEnabled("player", 3)) {
                Logger.info("player", "%s~ onLoadProgress[web video], url:%s, loaded:%d, total:%d", "SectionItem",
                        url, loaded, total);
            }
        }
    };

    /**
     * No-op listener; it is registered when a web view is created and removed together with it in
     * onRelease.
     */
    private PluginResources.ResourceListener audioSessionListener = () -> {};

    private NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(boolean connected, String iface, String type) {
            // Once the web view exists, network-required items get the connectivity pushed into
            // the page; other items fail with type 3 when the connection drops.
            if (webView == null) { return; }
            if (data.isNetworkRequired()) {
                String js = String.format(Locale.CHINA, "window.reportWifi(%b)", connected);
                webView.evaluateJs(js);
            } else if (!connected) {
                reportError(PlayError.ofType(3).build());
            }
        }
    };

    /**
     * Forwards the fetch result to onPageFound; succed becomes the completed flag.
     */
    private CacheManager.FindCacheListener findCacheListener = new CacheManager.FindCacheListener() {
        @Override
        public void onFindCacheFinish(boolean succed, CachePage cache) {
            onPageFound(cache, succed);
        }
    };

    private BaseVideoPlayer.PlaybackListener renderListener = new BaseVideoPlayer.PlaybackListener() {
        @Override
        public void onReady() {
            // The snapshot fades over 300 ms and is then removed, and the video key is marked so
            // preparation can finish.
            if (snapshotView != null) {
                snapshotView.animate().setDuration(300).alpha(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // onRelease may null the container before the animation ends.
                        if (webContainer == null) { return; }
                        webContainer.removeView(snapshotView);
                        snapshotView = null;
                    }
                }).start();
            }
            loadTracker.markLoaded("video");
        }

        @Override
        public void onComplete() {
            // A finished video reports the play end with 0.
            reportPlayEnd(0);
        }

        @Override
        public void onError(PlayError error) {
            // Type 20 is recorded as extra state 2, and the video still counts as loaded so that
            // preparation is not blocked.
            if (error.type == 20) {
                reportExtraState(2, error);
                loadTracker.markLoaded("video");
                return;
            }
            ScreenInfo2 info = ScreenManager.getInstance().getScreenInfo();
            // Types 31/32 in an env of hardwareCodecs, with a stream video template, show a hint
            // text via showStreamHint instead of failing. Every other error is reported.
            if ((error.type != 31 &&
                         error.type != 32) ||
                        info == null || !hardwareCodecs.contains(info.env) ||
                        !(data.playerStyle instanceof PlayerConfig.VideoTemplateConfig) ||
                        !((PlayerConfig.VideoTemplateConfig) data.playerStyle).isStream) {
                reportError(error);
            } else {
                reportExtraState(2, error);
                loadTracker.markLoaded("video");
                showStreamHint();
            }
        }
    };

    /**
     * No-op listener, registered in onPrepare and removed in onRelease.
     */
    private ScreenManager.ScreenInfoListener serviceListener = info -> {};

    static {
        // The names given here identify the tasks to ModuleQuery; invoke only forwards to the
        // instance method.
        prepareTimeoutTask = new ModuleQuery<WebSectionPlayer, Void>(WebSectionPlayer.class, "webPrepareTimeout") {
            @Override
            public Void invoke(WebSectionPlayer module, Invocation inv) {
                module.onPrepareTimeout();
                return null;
            }
        };
        renderFinishTask = new ModuleQuery<WebSectionPlayer, Void>(WebSectionPlayer.class, "webRenderFinish") {
            @Override
            public Void invoke(WebSectionPlayer module, Invocation inv) {
                module.onRenderFinish();
                return null;
            }
        };
    }

    /**
     * When startTime is 0 or negative, resumeTime stays 0 until onResume or onStart sets it.
     */
    public WebSectionPlayer(PlayerConfig config, CacheManager cacheManager, boolean realtime,
                            long startTime){
        super("SectionItem", config);
        this.cacheManager = cacheManager;
        shouldPreload = realtime;
        networkMonitor = NetworkMonitor.getInstance();
        if (startTime > 0) { resumeTime = startTime; }
    }

    private void showStreamHint() {
        PlayerConfig.PlayerStyle config = data.playerStyle;
        if (!(config instanceof PlayerConfig.VideoTemplateConfig)) { return; }
        PlayerConfig.VideoTemplateConfig tpl = (PlayerConfig.VideoTemplateConfig) config;
        if (!tpl.isStream) { return; }
        // Replaces the video area with a hint text. The text depends on whether a video URL was
        // given. Only stream video templates get it.
        videoLayout.removeAllViews();
        // Only reachable after playVideo created videoLayout, since the stream errors that call it
        // come from the player created there.
        TextView hint = new TextView(App.getContext());
        hint.setTextSize(30f);
        hint.setTextColor(0xFFEF6C00);
        hint.setGravity(Gravity.CENTER);
        if (TextUtils.isEmpty(tpl.videoUrl)) {
            hint.setText(Resources2.StringRes.stream_url_null);
        } else {
            hint.setText(Resources2.StringRes.stream_cant_play);
        }
        videoLayout.addView(hint);
    }

    public void nextIndex() {
        // Only sets the flag; the effect is the skipped seek the next time playCachedVideo runs.
        skipRequested = true;
    }

    public void reportSkip() {
        // Public so the page's skip request in onDispatch can fail the item with type 200.
        reportError(PlayError.ofType(200).setMessage("Need skip").build());
    }

    /**
     * Runs when the CacheManager fetch finishes; if the item has left state 2 meanwhile, the page
     * is dropped but cacheTask is still cleared.
     */
    private void onPageFound(CachePage cache, boolean completed) {
        cacheTask = null;
        if (getState() != 2) { return; }
        if (cache == null) {
            reportError(PlayError.ofType(1).build());
            return;
        }
        currentPage = cache;
        // Entries with the same URL overwrite earlier ones, so the last one in cache.entries wins.
        cachedResources = new HashMap<>();
        for (CacheEntry res : cache.entries) {
            cachedResources.put(res.url, res);
        }
        if (completed) { // 播放本地网页
            Log.w("SectionItem", "play old page");
            String webUrl = null, videoUrl = null, videoCover = null;
            // Each key is classified by prefix or suffix and the last match of each kind wins,
            // e.g. {"web:…", "a.mp4", "a.mp4.jpg"} gives webUrl from CacheUtils.toUrl, videoUrl
            // "a.mp4" and videoCover "a.mp4.jpg".
            String[] staticUpdates = cache.info.resources;
            for (String upKey: staticUpdates) {
                if (upKey.startsWith("web:")) {
                    webUrl = CacheUtils.toUrl(upKey);
                } else if (upKey.toLowerCase().endsWith(".mp4")){
                    videoUrl = upKey;
                } else if (upKey.toLowerCase().endsWith(".mp4.jpg")) {
                    videoCover = upKey;
                }
            }
            PlayerConfig.PlayerStyle config = null;
            // Only style types 1 and 2 are rebuilt; any other type leaves config null, so showPage
            // then reports error type 2 for a null playerStyle.
            switch (data.styleType) {
            case 1:
                PlayerConfig.TemplateConfig webTpl = (PlayerConfig.TemplateConfig) data.playerStyle;
                // The cached URL takes precedence, and the template's dynamicUrl is used only when
                // cache.info had no "web:" key.
                if (webUrl == null) { webUrl = webTpl.dynamicUrl; }
                config = new PlayerConfig.TemplateConfig(webTpl.templateId, webTpl.prodId, webUrl,
                                                         webTpl.staticUrl, webTpl.cacheUrl,
                                                         webTpl.width, webTpl.height, webTpl.picFlag3d,
                                                         webTpl.originPic);
                break;
            case 2:
                PlayerConfig.VideoTemplateConfig videoTpl = (PlayerConfig.VideoTemplateConfig) data.playerStyle;
                if (webUrl == null) { webUrl = videoTpl.dynamicUrl; }
                if (videoUrl == null) { videoUrl = videoTpl.videoUrl; }
                if (videoCover == null) { videoCover = videoTpl.thumbnailUrl; }
                config = new PlayerConfig.VideoTemplateConfig(videoTpl.templateId, videoTpl.prodId,
                                                              webUrl, videoTpl.staticUrl, videoTpl.cacheUrl,
                                                              videoTpl.width, videoTpl.height,
                                                              videoTpl.picFlag3d, videoTpl.originPic,
                                                              videoTpl.offsetX,videoTpl.offsetY,
                                                              videoTpl.videoWidth,videoTpl.videoHeight, videoUrl,
                                                              videoCover, videoTpl.fullScreen,
                                                              videoTpl.isStream, videoTpl.fileName,
                                                              videoTpl.streamHost, videoTpl.user,
                                                              videoTpl.password, videoTpl.deviceId,
                                                              videoTpl.streamType, videoTpl.manufacturerIp,
                                                              videoTpl.md5);
                break;
            }
            // A copy of data that differs only in playerStyle, so everything later reads the
            // cache-derived URLs.
            data = new PlayerConfig(data.styleType, config, data.scheId, data.scheEtag, data.csType,
                                    data.csId, data.etag, data.modifiedTime, data.bigTplSnap,
                                    data.thumbUrl, data.duration, data.cachePolicy, data.currSector,
                                    data.playOrder, data.minPlayTimes, data.name, data.touchable,
                                    data.interactEvent, data.intervalTime, data.partnerAttrs,
                                    data.costdownEnv, data.costdownSourceUrl, data.snapOssFlag, data.dualType);
        }
        showPage(webContainer, cache);
    }

    @Override
    public void onDetach() {
        // Makes a later page load re-arm render-finish with the short 600 ms delay even in states
        // 3 and 4.
        forceRestart = true;
    }

    @Override
    public View getView() {
        // Null before onPrepare and after onRelease.
        return webContainer;
    }

    private void onPrepareTimeout() {
        // Fires 30 s after onPrepare unless onLoadComplete cancelled it; the stuck check runs only
        // for pages served from cache.
        if (prepareTimeoutTaskRef != null) { prepareTimeoutTaskRef = null; }
        reportError(PlayError.ofType(51).build());
        if (currentPage != null) {
            WebViewStuckChecker.INSTANCE.checkStuck();
        }
    }

    private void onRenderFinish() {
        // Marks the web page loaded, which may complete preparation through LoadTracker, and
        // resets the stuck checker.
        if (renderFinishTaskRef != null) { renderFinishTaskRef = null; }
        loadTracker.markLoaded("web");
        WebViewStuckChecker.INSTANCE.reset();
    }

    /**
     * 显示下载完成的web数据
     */
    private void showPage(FrameLayout root, CachePage cache) {
        // context is set in onPrepare, so without it, or outside state 2, nothing is shown.
        if (getState() != 2 || context == null) { return; }
        currentPage = cache;
        PlayerConfig.PlayerStyle config = data.playerStyle;
        if (config == null) {
            reportError(PlayError.ofType(2).build());
            return;
        } else if (data.playerStyle instanceof PlayerConfig.TemplateConfig &&
                   CostdownConfig.enabled) {
            // 如果未配置降级地址则上报未找到视频
            // 如果配置了降级地址使用降级地址
            if (TextUtils.isEmpty(data.costdownSourceUrl)){
                // VideoTemplateConfig values are passed to playWebPage(TemplateConfig), so they
                // are TemplateConfigs too; while CostdownConfig.enabled, both template kinds end
                // here or in the costdown video below.
                reportError(PlayError.ofType(2)
                        .setPayload(data.playerStyle).setMessage("Costdown video not found")
                        .build());
                return;
            } else {
                // Full-root video template with costdownSourceUrl as the video and bigTplSnap as
                // the cover, fullScreen true and isStream false, played preloaded so it fills the
                // container.
                playVideo(new PlayerConfig.VideoTemplateConfig(0, 0, null, null, null, rootLayout.getWidth(),
                                rootLayout.getHeight(), 0, null, 0, 0, rootLayout.getWidth(),
                                rootLayout.getHeight(), data.costdownSourceUrl, data.bigTplSnap, true, false,
                                null, null, null, null, null, null, null, null),
                        cache, true);
                return;
            }
        } else if (data.playerStyle instanceof PlayerConfig.VideoTemplateConfig) {
            PlayerConfig.VideoTemplateConfig tpl = (PlayerConfig.VideoTemplateConfig) config;
            // With preload the video plays alone at full size; otherwise the web page must start
            // first, and its false result means an error was already reported.
            if (shouldPreload) {
                playVideo(tpl, cache, true);
            } else {
                if (!playWebPage(tpl)) { return; }
                playVideo(tpl, cache, false);
            }
        } else if (data.playerStyle instanceof PlayerConfig.TemplateConfig) {
            PlayerConfig.TemplateConfig webTpl = (PlayerConfig.TemplateConfig) config;
            playWebPage(webTpl);
        } else {
            reportError(PlayError.ofType(2).setPayload(data.playerStyle)
                        .setMessage("not support this item:" + data.styleType)
                        .build());
        }
    }

    private boolean playWebPage(PlayerConfig.TemplateConfig config) {
        // 3D pictures skip the web view: the cached originPic is decoded, converted by
        // GlImageConverter and shown, and prepared is reported at once without LoadTracker.
        if (config.picFlag3d == 1 && !TextUtils.isEmpty(config.originPic)) {
            fallbackImage = new ImageView(context);
            fallbackImage.setScaleType(ImageView.ScaleType.FIT_XY);
            CacheEntry cacheEntry = cachedResources.get(config.originPic);
            Bitmap bitmap = BitmapFactory.decodeFile(cacheEntry.path);

            webContainer.addView(fallbackImage, -1, -1);
            bitmap = GlImageConverter.getInstance().convert(bitmap);

            fallbackImage.setImageBitmap(bitmap);
            onLoadComplete();
            return true;
        }

        // The view is created before the URL check, so on an empty URL it is not added but
        // onRelease still destroys it.
        webView = CompatibleManager.createPlayerView(context);
        PluginResources.getInstance().addListener(audioSessionListener);
        String url = config.dynamicUrl;
        if (TextUtils.isEmpty(url)) {
            reportError(PlayError.ofType(2)
                                .setPayload(data.playerStyle)
                                .setMessage("playUrl is empty")
                                .build());
            return false;
        }
        if (Logger.isEnabled("player", 3)) {
            Logger.info("player", "%s[%d]~ - loadUrl:%s", "SectionItem", index, url);
        }
        webView.setListener(webEventListener);
        webContainer.addView(webView.getView(), -1, -1);

        if (transparentBackground) {
            webView.getView().setBackgroundColor(0); // 0 = transparent
        }

        // The size is set only when both dimensions are non-zero; otherwise the view keeps the
        // container's size.
        if (config.width != 0 && config.height != 0) {
            webView.setSize(config.width, config.height);
        }
        webView.start();
        // The first flag is true only for a cached page on an item that is not offline; the second
        // depends only on offline.
        webView.setViewOptions(new WebPlayerView.ViewOptions(
                currentPage != null && !data.isOffline(),
                !data.isOffline()
                )
        );
        webView.loadUrl(url);
        // "web" is added after loading starts; onRenderFinish marks it once the render delay
        // passes after onPageLoaded.
        loadTracker.add("web");
        return true;
    }

    @Override
    protected void onCleanup() {
        if (videoController == null) { return; }
        if (resumeTime > 0) {
            long now = SystemClock.elapsedRealtime();
            float remain = data.duration * 1000f - (now - resumeTime);
            if (remain > 5000f) {
                return;
            }
        }
        videoController.stop();
    }

    private void playVideo(PlayerConfig.VideoTemplateConfig tpl, CachePage cache, boolean preload) {
        ScreenInfo2 info = ScreenManager.getInstance().getScreenInfo();
        // screenOrientation 1, 3 or 4 takes the cover-scaling branch; any other value takes the
        // rotated branch, where the template's axes are swapped.
        boolean isScreenReverse = info.screenOrientation == 3 || info.screenOrientation == 4;
        boolean isScreenHorizontal = info.screenOrientation == 1 || info.screenOrientation == 3;

        videoLayout = new FrameLayout(context);
        videoLayout.setBackgroundColor(0xFF000000);
        int shortEdge = Math.min(rootLayout.getWidth(), rootLayout.getHeight());
        FrameLayout.LayoutParams lp;
        if (isScreenReverse || isScreenHorizontal) {
            int rw = rootLayout.getWidth();
            int rh = rootLayout.getHeight();
            float longScale = Math.max(rw, rh) * 1f;
            float shortScale = Math.min(rw, rh) * 1f;
            float eyeBallX = Math.max(tpl.width, tpl.height) * 1f;
            float eyeBallY = Math.min(tpl.width, tpl.height) * 1.f;
            // The scale fills the root along both axes, e.g. root 1920x1080 and template 1280x720
            // give 1.5, so a 640-wide video becomes 960; +0.5 rounds to the nearest pixel.
            float scale = Math.max(longScale / eyeBallX, shortScale / eyeBallY);
            int realWidth = (int) (tpl.videoWidth * scale + 0.5f);
            int realHeight = (int) (tpl.videoHeight * scale + 0.5f);
            int realX = (int) (tpl.offsetX * scale + 0.5f);
            int realY = (int) (tpl.offsetY * scale + 0.5f);
            lp = new FrameLayout.LayoutParams(realWidth, realHeight);
            lp.leftMargin = realX;
            lp.topMargin = realY;
        } else {
            // Rotated layout, e.g. root 1080x1920 and template width 1920 give 0.5625; video
            // 640x360 at (100,50) becomes 203x360 at x 28, y 0.5625*(1920-100-640)+0.5 → 664.
            float scale = shortEdge / (tpl.width * 1f);
            int width = (int) (tpl.videoHeight * scale + 0.5f);
            int height = (int) (tpl.videoWidth * scale + 0.5f);
            int x = (int) (tpl.offsetY * scale + 0.5f);
            int y = (int) (scale * (tpl.width - tpl.offsetX - tpl.videoWidth) + 0.5f);
            System.out.println(String.format(Locale.CHINA, "w:%d h:%d x:%d y:%d", width, height, x,
                                             y));
            lp = new FrameLayout.LayoutParams(width, height);
            lp.leftMargin = x;
            lp.topMargin = y;
        }
        // Preloaded video ignores the template geometry and uses MATCH_PARENT (-1) on both axes.
        if (preload) {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = -1;
            lp.height = -1;
        }
        webContainer.addView(videoLayout, lp);
        // "video" is added before any player exists, so prepared waits for onReady or a tolerated
        // error.
        loadTracker.add("video");
        if (tpl.isStream) {
            // For a stream, an empty videoUrl is accepted only in hardwareCodecs envs or when the
            // stream type is not "normal". The player is created with no cached video.
            if (!hardwareCodecs.contains(info.env) && "normal".equals(tpl.streamType) &&
                        TextUtils.isEmpty(tpl.videoUrl)) {
                reportError(PlayError.ofType(31).build());
                return;
            }
            CacheEntry cover = cachedResources.get(tpl.thumbnailUrl);
            videoController = PlayerFactory.INSTANCE.createPlayer(videoLayout, tpl, null, cover,
                                                                  renderListener);
            // When the player reports isFinished, the web view is raised above the video with a
            // transparent background.
            if (videoController.isFinished()) {
                webContainer.bringChildToFront(webView.getView());
                webView.getView().setBackgroundColor(0);
            }
            fallbackPending = false;
            return;
        } else if (tpl.videoUrl.startsWith("file://")) {
            CacheEntry video = new CacheEntry(tpl.videoUrl, tpl.videoUrl.substring(7), "", "");
            playCachedVideo(tpl, video, null);
            return;
        } else if (cache == null) {
            webVideoTpl = tpl;
            webVideoLoad = ResourceLoader.getInstance().load(tpl.videoUrl, webVideoListener, null,
                                                             "");
            return;
        }
        // Either lookup may be null; a missing video is reported in playCachedVideo, while a
        // missing cover is passed on as null.
        playCachedVideo(tpl, cachedResources.get(tpl.videoUrl), cachedResources.get(tpl.thumbnailUrl));
    }

    public BaseVideoPlayer getVideoController() {
        return videoController;
    }

    private void playCachedVideo(PlayerConfig.VideoTemplateConfig tpl, CacheEntry video,
                                 CacheEntry cover) {
        // A download that finishes after the item left state 2 is dropped.
        if (getState() != 2) { return; }
        if (video != null) {
            videoController = PlayerFactory.INSTANCE.createPlayer(videoLayout, tpl, video, cover,
                                                                  renderListener);
            if (!skipRequested) {
                videoController.seek(resumeTime);
            }
            if (videoController.isFinished()) {
                webContainer.bringChildToFront(webView.getView());
                webView.getView().setBackgroundColor(0);
            }
        } else {
            // On a missing video every cached key is logged, and the whole map goes with the
            // error.
            dumpResources(cachedResources);
            reportError(PlayError.ofType(1)
                                .setMessage("video cache is missing")
                                .setPayload(cachedResources)
                                .build());
        }
    }

    private void dumpResources(HashMap<String, CacheEntry> resources) {
        // Logs only the keys, one info line each, and does nothing for a null or empty map.
        if (resources == null || resources.isEmpty()) { return; }
        Set<String> keys = resources.keySet();
        for (String key : keys) {
            Logger.info("player", "%s~ dumpResources - %s", "SectionItem", key);
        }
    }

    private void cancelRenderFinish() {
        // Keeps at most one render-finish pending; it is called before re-arming and on stop and
        // release.
        if (renderFinishTaskRef != null) {
            renderFinishTaskRef.cancel();
            renderFinishTaskRef = null;
        }
    }

    private void onLoadComplete() {
        // Runs once LoadTracker has every key, or directly for 3D pictures; cancelling the timeout
        // first keeps error 51 from following a successful prepare.
        if (prepareTimeoutTaskRef != null) {
            prepareTimeoutTaskRef.cancel();
            prepareTimeoutTaskRef = null;
        }
        reportPrepared(0);
        // readyTime is recorded only when onPrepare stamped loadStartTime.
        if (loadStartTime == 0) { return; }
        readyTime = SystemClock.elapsedRealtime();
    }

    private void playWebAudio(String audioUrl) {
        // Before state 4 the URL is only remembered; onStart calls this again, and the state is
        // checked once more there.
        if (getState() != 4) {
            pendingAudioUrl = audioUrl;
            return;
        }

        // For a cached page the audio must be in the map; an empty or "web404" path is skipped
        // silently, without an error.
        if (currentPage != null) {
            CacheEntry audio = cachedResources.get(audioUrl);
            if (audio == null) {
                reportError(PlayError.ofType(1)
                                    .setMessage("web audio not cached! - " + audioUrl)
                                    .setPayload(cachedResources)
                                    .build());
                return;
            }
            pendingAudioUrl = null;
            if (!TextUtils.isEmpty(audio.path) && !"web404".equals(audio.path)) {
                playAudio(audio.path);
            }
            return;
        }
        webAudioLoad = ResourceLoader.getInstance().load(audioUrl, webAudioListener, null, "");
    }

    private void playAudio(String path) {
        // The player is created and prepared asynchronously; audioListener starts looping only if
        // the item is still in state 4 when preparation finishes.
        if (getState() != 4) { return; }
        audioPlayer = Player.PlayerFactory.create(path);
        audioPlayer.setDataSource2(path);
        audioPlayer.setPlayListener(audioListener);
        audioPlayer.prepare(2, null, context);
    }

    @Override
    protected void onPrepare(FrameLayout root) {
        loadStartTime = SystemClock.elapsedRealtime();
        rootLayout = root;

        if (data.touchable) {
            forceRestart = true;
        }

        if (restartPending) {
            forceRestart = true;
            restartPending = false;
        }

        context = rootLayout.getContext();
        // Items that are not network-required fail with type 3 when there is no connection;
        // network-required items are told the status by the page script instead.
        if (!data.isNetworkRequired() && !networkMonitor.isConnected()) {
            reportError(PlayError.ofType(3).build());
            return;
        }
        networkMonitor.addListener(networkListener);
        prepareTimeoutTaskRef = AsyncRunner.bind(prepareTimeoutTask, this);
        scheduler.postDelayed(prepareTimeoutTaskRef, 30 * 1000);

        webContainer = new FrameLayout(context);
        // Index 0 places the container behind the root's existing children.
        rootLayout.addView(webContainer, 0);
        if (data.isCacheable()) {
            if (cacheManager == null) {
                reportError(PlayError.ofType(1).build());
                return;
            }
            // Stream video templates fetch without preview. All other cacheable items fetch
            // with preview.
            boolean preview = true;
            if (data.playerStyle instanceof PlayerConfig.VideoTemplateConfig) {
                preview = !((PlayerConfig.VideoTemplateConfig) data.playerStyle).isStream;
            }
            cacheTask = cacheManager.fetch(data.getCacheUrl(), data.etag, findCacheListener, preview);
        } else {
            // Non-cacheable items are shown at once with no page, so cachedResources stays null
            // and requests are not intercepted.
            showPage(webContainer, null);
        }
        ScreenManager.getInstance().addScreenInfoListener(serviceListener);
    }

    @Override
    protected void onRelease() {
        // Releases everything prepare and play may have created, each guarded by null, so it can
        // run after a partial onPrepare.
        cancelRenderFinish();
        if (webContainer != null) {
            webContainer.removeAllViews();
            rootLayout.removeView(webContainer);
            webContainer = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
            PluginResources.getInstance().removeListener(audioSessionListener);
        }
        if (fallbackImage != null) {
            fallbackImage.animate().cancel();
            fallbackImage = null;
        }
        if (audioPlayer != null) {
            audioPlayer.stopAndRelease();
            audioPlayer = null;
        }
        if (videoController != null) {
            videoController.release();
            videoController = null;
        }
        if (cacheTask != null) {
            if (!cacheTask.isFinished()) {
                cacheTask.cancel();
            }
            cacheTask = null;
        }
        if (prepareTimeoutTaskRef != null) {
            prepareTimeoutTaskRef.cancel();
            prepareTimeoutTaskRef = null;
        }
        ResourceLoader loader = ResourceLoader.getInstance();
        if (webAudioLoad != null) {
            loader.cancel(webAudioLoad);
            webAudioLoad = null;
        }
        if (webVideoLoad != null) {
            loader.cancel(webVideoLoad);
            webVideoLoad = null;
        }
        networkMonitor.removeListener(networkListener);
        ScreenManager.getInstance().removeScreenInfoListener(serviceListener);
    }

    @Override
    protected void onPause() {
        // Only the audio is paused; video and web view are left as they are.
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        // Outside state 4 nothing is done, and resumeTime is not updated.
        if (getState() != 4) { return; }
        // A snapshot taken at pause covers the container; without video it fades after a 500 ms
        // delay over 300 ms, otherwise renderListener.onReady fades it.
        Bitmap snapshot = PauseImageCache.getInstance().takeBitmap();
        if (snapshot != null) {
            Log.e("SectionItem", "onResume: " + snapshot);
            ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setImageBitmap(snapshot);
            webContainer.addView(view);
            snapshotView = view;
            if (videoController == null) {
                view.animate().setStartDelay(500).setDuration(300).alpha(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (webContainer == null) { return; }
                        webContainer.removeView(snapshotView);
                        snapshotView = null;
                    }
                }).start();
            }
        }
        resumeTime = SystemClock.elapsedRealtime();
        if (audioPlayer != null) {
            audioPlayer.start();
        }
        if (videoController != null) {
            videoController.show();
        }
    }

    @Override
    protected void onStart() {
        runWindowAnimation();

        if (webView != null) {
            String js = String.format(Locale.CHINA, "window.reportWifi(%b)", networkMonitor.isConnected());
            webView.evaluateJs(js);
        }

        Player videoPlayer = null;
        if (videoController != null) {
            videoController.show();
            videoPlayer = videoController.getPlayer();
        }

        long completeTime = (long) (data.duration * 1000);
        if (fallbackPending && videoPlayer != null) {
            PlayerControls overlay = new PlayerControls(videoPlayer, context);
            webContainer.addView(overlay);
            videoController.stop();
        } else {
            // The ready report comes at the full duration if the video is ready, otherwise 5 s
            // earlier, e.g. duration 15 gives 15000 or 10000 ms.
            reportReadyPrepareOther(videoController != null && videoController.isReady() ?
                                            completeTime : completeTime - 5000);
            reportPlayEnd(completeTime);
        }

        if (pendingAudioUrl != null) {
            playWebAudio(pendingAudioUrl);
        }

        // Seconds from onPrepare to prepared; readyTime stays 0 if prepared was never recorded.
        float usedTime = (readyTime - loadStartTime) / 1000f;
        PlaybackReporter.report(data.csId, data.name, data.scheId,
                                data.csType, data.getPageUrl(), data.duration, usedTime);
        resumeTime = SystemClock.elapsedRealtime();

        // On the devices CompatibleManager flags, the container alpha is set to 0.99.
        if (CompatibleManager.isHi3751V320OrVidaa() || CompatibleManager.needsAlphaWorkaround()) {
            webContainer.setAlpha(0.99f);
        }
    }

    private void runWindowAnimation() {
        if (webView != null) {
            webView.evaluateJs("window.animation_run()");
        }
    }

    @Override
    protected void onStop() {
        // Stops playback but keeps the web view and container; onRelease destroys those.
        cancelRenderFinish();
        if (audioPlayer != null) {
            audioPlayer.stopAndRelease();
            audioPlayer = null;
        }
        if (videoController != null) {
            videoController.release();
            videoController = null;
        }
    }

    /**
     * Keys added by add start as null; markLoaded stores pendingMarker, and when no null value
     * remains onAllLoaded runs, e.g. add("web"), add("video"), then marking "video" waits, and
     * marking "web" completes.
     */
    private class LoadTracker {
        private final Object pendingMarker = new Object();
        private HashMap<String, Object> entries = new HashMap<>();

        public void add(String key) {
            // add after markLoaded resets the key to pending, so the same key must be marked
            // again.
            entries.put(key, null);
        }

        public void markLoaded(String key) {
            Object mark = entries.get(key);
            // A repeated mark is ignored, so a key never triggers completion twice, though marking
            // a key that was never added inserts it as loaded.
            if (mark == pendingMarker) { return; }
            entries.put(key, pendingMarker);
            Collection<Object> values = entries.values();
            for (Object value : values) {
                if (value == null) { return; }
            }
            onAllLoaded();
        }

        public void onAllLoaded() {
            onLoadComplete();
        }
    }
}
