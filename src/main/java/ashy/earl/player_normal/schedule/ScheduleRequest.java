/*
 * Fetches the digital-signage playback schedule for one screen from the remote API and turns the
 * JSON reply into a ScheduleContainer. call builds the request body from the device id and the
 * screen id, and its response parser hands the result object to scheduleConverter. The converters
 * nest: each schedule entry goes through timelineConverter, whose sections go through
 * playerConverter, which picks templateConverter or videoTemplateConverter by player style, while
 * widget sections go through widgetConverter. The converters are static and are shared by every
 * request; their only per-instance data is a fixed URL table and a compiled pattern.
 */
package ashy.earl.player_normal.schedule;

import android.graphics.Point;
import android.text.TextUtils;

import ashy.earl.common.json.JsonCodec;
import ashy.earl.common.json.JsonUtils;
import ashy.earl.player_normal.model.PlayerConfig;
import ashy.earl.player_normal.model.PlayerConfig.PlayerStyle;
import ashy.earl.player_normal.model.PlayerConfig.TemplateConfig;
import ashy.earl.player_normal.model.PlayerConfig.VideoTemplateConfig;
import ashy.earl.player_normal.model.Schedule;
import ashy.earl.player_normal.model.Schedule.TimeRange;
import ashy.earl.player_normal.model.ScheduleContainer;
import ashy.earl.player_normal.model.WidgetConfig;
import ashy.earl.player_normal.model.WidgetConfig.AudioWidget;
import ashy.earl.player_normal.model.WidgetConfig.PicListWidget;
import ashy.earl.player_normal.model.WidgetConfig.WidgetContent;
import ashy.earl.player_normal.model.WidgetConfig.WidgetLink;
import ashy.earl.player_normal.util.TimeParser;

import com.dorsazo.netcore.ApiCall;
import com.dorsazo.netcore.NetCore;
import com.dorsazo.netcore.RequestType;
import com.dorsazo.netcore.ResponseParser;
import com.dorsazo.player.playback.ScreenManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One API call whose screen id is fixed at construction and is sent again on every execution.
 */
public class ScheduleRequest extends ApiCall {
    private long screenId;

    public ScheduleRequest(long screenId) {
        super("get_ds_player_schedule");
        this.screenId = screenId;
    }

    @Override
    protected Object doExecute(NetCore core) {
        // Delegates to call, so the base ApiCall gets the parsed ScheduleContainer as its result.
        return call(core);
    }

    /**
     * Lombok's SneakyThrows lets the checked JSONException that JSONObject.put can throw propagate
     * without a throws clause.
     */
    @SneakyThrows
    protected ScheduleContainer call(NetCore core) {
        String did = ScreenManager.getInstance().getDid();
        JSONObject body = new JSONObject();
        body.put("device_did", did);
        body.put("screen_id", this.screenId);
        // Both cover_widget and multi_range are sent as the flag value 1 on every request.
        body.put("cover_widget", 1);
        body.put("multi_range", 1);
        // The anonymous JsonResultParser gets the result JSON object and passes it through
        // JsonUtils.parse with scheduleConverter, so all decoding rules live in the static
        // converters below.
        return core.callApi("GC", "/geo/api_digital_signage/json", "get_ds_player_schedule", body.toString(), new ResponseParser.JsonResultParser<ScheduleContainer>() {
            @Override
            protected ScheduleContainer parse(JSONObject result) {
                return parseResult(result);
            }

            protected ScheduleContainer parseResult(JSONObject result) {
                return JsonUtils.parse(result, scheduleConverter);
            }
        }, RequestType.DEFAULT);
    }

    /**
     * Parses a size written as width x height; for example "1920x1080" splits into Point(1920,
     * 1080). Empty input gives null, and so does a part count other than two: "1920x" splits to
     * one part because String.split drops trailing empty strings, and "1x2x3" gives three.
     * Non-integer parts also give null. Callers turn null into a 0 by 0 size.
     */
    private static Point parseSize(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String[] xy = str.split("x");
        if (xy.length != 2) {
            return null;
        }
        try {
            return new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes a JS-animation template. It reads the ids, the three URLs, the size from n_tpl_size,
     * the 3D picture flag and the origin picture. Missing keys take the org.json opt defaults
     * instead of throwing.
     */
    private static final JsonCodec<TemplateConfig> templateConverter = new JsonCodec<TemplateConfig>() {
        @Override
        public TemplateConfig fromJson(JSONObject e) {
            return parseTemplate(e);
        }

        @Override
        public JSONObject toJson(TemplateConfig e) {
            return encodeTemplate(e);
        }

        public TemplateConfig parseTemplate(JSONObject result) {
            Point size = ScheduleRequest.parseSize(result.optString("n_tpl_size"));
            return new TemplateConfig(result.optLong("template_id"), result.optLong("prod_id"), result.optString("dynamic_url"), result.optString("static_url"), result.optString("cache_url"), size == null ? 0 : size.x, size == null ? 0 : size.y, result.optInt("3d_pic_flag"), result.optString("tpl_origin_pic"));
        }

        public JSONObject encodeTemplate(TemplateConfig tpl) {
            return null;
        }
    };
    /**
     * Decodes a video template. It reads the same base fields as templateConverter, plus the
     * geometry, source and stream details from the nested video_info object.
     */
    private static final JsonCodec<VideoTemplateConfig> videoTemplateConverter = new JsonCodec<VideoTemplateConfig>() {
        // Known media URLs that are served from the CDN host instead.
        private final String[] mirroredUrls = {"http://static-media.clientmedia.example/pub/ds/2019/9/30/20000116/20000116_18563c8b18d89d2b7b6ddfd9d07056b5.mp4",
                "http://static-media.clientmedia.example/pub/ds/2019/10/23/20051568/20000116_5204428abd5c9657a4767b09fade51de.mp4",
                "http://static-media.clientmedia.example/pub/ds/20000116/20000116_1d81e2d2f22baec7d258c6f25d931ccf.mp4",
                "http://static-media.clientmedia.example/pub/ds/20038752/20000116_04efd41bf56ccb22191b065686fa754c.mp4",
                "http://static-media.clientmedia.example/pub/ds/2019/10/23/20051568/20000116_5366973cb93b7adfd295354cbd478e74.mp4"};

        @Override
        public VideoTemplateConfig fromJson(JSONObject e) {
            return parseVideoTemplate(e);
        }

        @Override
        public JSONObject toJson(VideoTemplateConfig e) {
            return encodeVideoTemplate(e);
        }

        public VideoTemplateConfig parseVideoTemplate(JSONObject result) {
            Point size = ScheduleRequest.parseSize(result.optString("n_tpl_size"));
            JSONObject videoInfo = result.optJSONObject("video_info");
            // A missing video_info becomes an empty object, so every later opt lookup returns its
            // default instead of dereferencing null.
            if (videoInfo == null) {
                videoInfo = new JSONObject();
            }
            // Only is_stream equal to 1 selects the stream geometry keys tpl_v_w, tpl_v_h, p_left
            // and p_top. Any other value, including a missing video_info, reads tpl_w, tpl_h, left
            // and top instead.
            boolean isStream = videoInfo.optInt("is_stream") == 1;
            int videoWidth = 0;
            int videoHeight = 0;
            int offsetX = 0;
            int offsetY = 0;
            if (isStream) {
                videoWidth = videoInfo.optInt("tpl_v_w");
                videoHeight = videoInfo.optInt("tpl_v_h");
                offsetX = videoInfo.optInt("p_left");
                offsetY = videoInfo.optInt("p_top");
            } else {
                videoWidth = videoInfo.optInt("tpl_w");
                videoHeight = videoInfo.optInt("tpl_h");
                offsetX = videoInfo.optInt("left");
                offsetY = videoInfo.optInt("top");
            }
            String streamHost = videoInfo.optString("host_port");
            // The camera channel is appended only when a host is present, and the channel defaults
            // to 0. For example, host_port "h:554" with camera_channel 2 gives "h:554/2".
            if (!TextUtils.isEmpty(streamHost)) {
                streamHost = streamHost + "/" + videoInfo.optInt("camera_channel", 0);
            }
            String thumbUrl = videoInfo.optString("big_thumb_url");
            // big_thumb_url is preferred, and thumb_url is used only when it is empty.
            if (TextUtils.isEmpty(thumbUrl)) {
                thumbUrl = videoInfo.optString("thumb_url");
            }
            // mov_flag equal to 1 overrides whatever stream_type says with the fixed type
            // alpha_left_right.
            String streamType = videoInfo.optInt("mov_flag", 0) == 1 ? "alpha_left_right" : videoInfo.optString("stream_type");
            // Arguments are positional, so their order must match the VideoTemplateConfig
            // constructor. source_url passes through resolveUrl, and full_screen is true only for
            // the value 1.
            return new VideoTemplateConfig(result.optLong("template_id"), result.optLong("prod_id"), result.optString("dynamic_url"), result.optString("static_url"), result.optString("cache_url"), size == null ? 0 : size.x, size == null ? 0 : size.y, result.optInt("3d_pic_flag"), result.optString("tpl_origin_pic"), offsetX, offsetY, videoWidth, videoHeight, resolveUrl(videoInfo.optString("source_url")), thumbUrl, videoInfo.optInt("full_screen") == 1, isStream, videoInfo.optString("file_realname"), streamHost, videoInfo.optString("username"), videoInfo.optString("password"), videoInfo.optString("device_id"), streamType, videoInfo.optString("manufacturer_ip"), videoInfo.optString("md5"));
        }

        // Rewrites only URLs that exactly equal an entry of mirroredUrls. The substring from the
        // last slash onward, meaning the file name with its leading slash, is appended to the CDN
        // host. The contains check is just a cheap filter: null, or a URL that has the marker but
        // is not in the table, comes back unchanged.
        private String resolveUrl(String url) {
            if (url != null && url.contains("clientmedia")) {
                for (String mirrored : mirroredUrls) {
                    if (mirrored.equals(url)) {
                        return "https://media-cdn.vendor.example" + mirrored.substring(mirrored.lastIndexOf("/"));
                    }
                }
            }
            return url;
        }

        public JSONObject encodeVideoTemplate(VideoTemplateConfig tpl) {
            return null;
        }
    };
    /**
     * Decodes one widget section. Server type 1 stays 1 as a link effect, 2 stays 2 as a picture
     * list, and 4 becomes 3 as audio. Any other server type leaves type 0 and content null.
     */
    private static final JsonCodec<WidgetConfig> widgetConverter = new JsonCodec<WidgetConfig>() {
        @Override
        public WidgetConfig fromJson(JSONObject e) {
            return parseWidget(e);
        }

        @Override
        public JSONObject toJson(WidgetConfig e) {
            return encodeWidget(e);
        }

        public WidgetConfig parseWidget(JSONObject result) {
            WidgetContent content = null;
            int type = 0;
            switch (result.optInt("type")) {
                case 1:
                    type = 1;
                    String linkWidget = result.optString("link_widget");
                    // The five link_widget names map to effect codes 1, 2, 3, 5 and 4 in that
                    // order, so the fourth and fifth names are not numbered by position. An
                    // unrecognised name leaves content null while type stays 1.
                    if ("气球".equals(linkWidget)) {
                        content = new WidgetLink(1);
                    } else if ("树叶飘落".equals(linkWidget)) {
                        content = new WidgetLink(2);
                    } else if ("星星".equals(linkWidget)) {
                        content = new WidgetLink(3);
                    } else if ("纸屑".equals(linkWidget)) {
                        content = new WidgetLink(5);
                    } else if ("雪花".equals(linkWidget)) {
                        content = new WidgetLink(4);
                    }
                    break;
                case 2:
                    type = 2;
                    String mainId = result.optString("main_id");
                    String mainPic = result.optString("main_pic");
                    HashMap<String, String> mainPics = null;
                    // mainPics holds the single main_id to main_pic pair, and only when both are
                    // non-empty; otherwise null is passed on.
                    if (!(TextUtils.isEmpty(mainId) || TextUtils.isEmpty(mainPic))) {
                        mainPics = new HashMap<>(1);
                        mainPics.put(mainId, mainPic);
                    }
                    // The orientation flag is true only when v_or_h is 1.
                    content = new PicListWidget(JsonUtils.toStringList(result.optJSONArray("pic_list")), JsonUtils.toStringList(result.optJSONArray("wordline_list")), result.optString("css_url"), mainPics, result.optInt("v_or_h") == 1);
                    break;
                case 4:
                    type = 3;
                    content = new AudioWidget(result.optString("audio_url"));
                    break;
            }
            return new WidgetConfig(result.optLong("wg_cs_id"), type, result.optLong("modified_time"), content);
        }

        public JSONObject encodeWidget(WidgetConfig conf) {
            return null;
        }
    };
    /**
     * Decodes one schedule entry. play_mode picks the type code: full_day 1, time_range 2,
     * week_range 3, month_range 4, single_use_range 6 and interrupt 7. An unknown mode keeps the
     * default 1 with no ranges.
     */
    public static final JsonCodec<Schedule> timelineConverter = new JsonCodec<Schedule>() {
        private final Pattern timeRangePattern = Pattern.compile("\\d{1,2}:\\d{1,2}~\\d{1,2}:\\d{1,2}");

        @Override
        public Schedule fromJson(JSONObject e) {
            return parseTimeline(e);
        }

        @Override
        public JSONObject toJson(Schedule e) {
            return encodeTimeline(e);
        }

        public Schedule parseTimeline(JSONObject result) {
            String playMode = result.optString("play_mode");
            // One Calendar snapshot is shared by every range and time parse of this entry, so they
            // all resolve against the same current moment.
            Calendar current = Calendar.getInstance();
            int type = 1;
            List<TimeRange> timerange = null;
            boolean keepTimeline = result.optInt("keep_timeline") == 1;
            if ("full_day".equals(playMode)) {
                type = 1;
            } else if ("time_range".equals(playMode)) {
                int i;
                type = 2;
                // time_range is tried in two forms: first the value read as one string, then as an
                // array whose parseable entries are appended. Entries that fail to parse are
                // skipped.
                TimeRange range = TimeParser.parseTimeRange(result.optString("time_range"), current);
                if (range != null) {
                    timerange = new ArrayList<>(1);
                    timerange.add(range);
                }
                JSONArray arr = result.optJSONArray("time_range");
                if (arr != null) {
                    if (timerange == null) {
                        timerange = new ArrayList();
                    }
                    int count = arr.length();
                    for (i = 0; i < count; i++) {
                        TimeRange timerange1 = TimeParser.parseTimeRange(arr.optString(i), current);
                        if (timerange1 != null) {
                            timerange.add(timerange1);
                        }
                    }
                }
                // A ranged mode that yields no parseable range drops the whole entry by returning
                // null.
                if (timerange == null || timerange.isEmpty()) {
                    return null;
                }
            } else if ("week_range".equals(playMode)) {
                type = 3;
                JSONArray arr = result.optJSONArray("week_range");
                if (arr != null) {
                    // week_range is read only as an array, and unparseable entries are skipped.
                    timerange = new ArrayList();
                    for (int i = 0; i < arr.length(); i++) {
                        TimeRange tr = TimeParser.parseWeekRange(arr.optString(i), current);
                        if (tr != null) {
                            timerange.add(tr);
                        }
                    }
                }
                if (timerange == null || timerange.isEmpty()) {
                    return null;
                }
            } else if ("month_range".equals(playMode)) {
                type = 4;
                JSONArray arr = result.optJSONArray("month_range");
                if (arr != null) {
                    // month_range is read the same way as week_range, but each entry goes through
                    // parseMonthRange.
                    timerange = new ArrayList();
                    for (int i = 0; i < arr.length(); i++) {
                        TimeRange tr = TimeParser.parseMonthRange(arr.optString(i), current);
                        if (tr != null) {
                            timerange.add(tr);
                        }
                    }
                }
                if (timerange == null || timerange.isEmpty()) {
                    return null;
                }
            } else if ("single_use_range".equals(playMode)) {
                type = 6;
                // single_use_range accepts the same two forms as time_range, a single string and
                // an array.
                TimeRange range = TimeParser.parseSingleUseRange(result.optString("single_use_range"), current);
                if (range != null) {
                    timerange = new ArrayList(1);
                    timerange.add(range);
                }
                JSONArray arr = result.optJSONArray("single_use_range");
                if (arr != null) {
                    if (timerange == null) {
                        timerange = new ArrayList();
                    }
                    for (int i = 0; i < arr.length(); i++) {
                        TimeRange tr = TimeParser.parseSingleUseRange(arr.optString(i), current);
                        if (tr != null) {
                            timerange.add(tr);
                        }
                    }
                }
                if (timerange == null || timerange.isEmpty()) {
                    return null;
                }
            } else if ("interrupt".equals(playMode)) {
                type = 7;
            }
            TimeRange timeValid = null;
            // The optional validity window needs both time_start and time_end to parse, since
            // parseTime signals failure with -1, and the end must lie strictly after the start. An
            // end equal to the start leaves timeValid null.
            long validStart = TimeParser.parseTime(result.optString("time_start"), current);
            long validEnd = TimeParser.parseTime(result.optString("time_end"), current);
            if (!(validStart == -1 || validEnd == -1 || validEnd <= validStart)) {
                timeValid = new TimeRange(validStart, validEnd, false);
            }
            // Sections are decoded with playerConverter, and keep_timeline is true only for the
            // value 1.
            return new Schedule(type, result.optLong("sche_id"), keepTimeline, JsonUtils.parseList(result.optJSONArray("sections"), ScheduleRequest.playerConverter), timerange, timeValid);
        }

        public JSONObject encodeTimeline(Schedule schedule) {
            return null;
        }
    };
    /**
     * Decodes one playlist section. This field is declared after timelineConverter but is read
     * only inside its parse method, so the field is already assigned once the class is
     * initialised. player_style animation_by_js sends the same object through templateConverter
     * with styleFlag 1, and video_tpl sends it through videoTemplateConverter with styleFlag 2.
     * Any other style leaves a null style and flag 0.
     */
    public static JsonCodec<PlayerConfig> playerConverter = new JsonCodec<PlayerConfig>() {
        @Override
        public PlayerConfig fromJson(JSONObject e) {
            return parsePlayer(e);
        }

        @Override
        public JSONObject toJson(PlayerConfig e) {
            return encodePlayer(e);
        }

        public PlayerConfig parsePlayer(JSONObject result) {
            PlayerStyle playerStyle = null;
            int styleFlag = 0;
            String ps = result.optString("player_style");
            if ("animation_by_js".equals(ps)) {
                playerStyle = JsonUtils.parse(result, ScheduleRequest.templateConverter);
                styleFlag = 1;
            } else if ("video_tpl".equals(ps)) {
                playerStyle = JsonUtils.parse(result, ScheduleRequest.videoTemplateConverter);
                styleFlag = 2;
            }
            String interactEvent = result.optString("interact_event");
            int interactFlag = 0;
            // Interaction codes are touch 1, android_notify 2, call_service 3 and led_control 4,
            // with 0 for anything else. The separate boolean argument is true only for touch.
            if ("touch".equals(interactEvent)) {
                interactFlag = 1;
            } else if ("android_notify".equals(interactEvent)) {
                interactFlag = 2;
            } else if ("call_service".equals(interactEvent)) {
                interactFlag = 3;
            } else if ("led_control".equals(interactEvent)) {
                interactFlag = 4;
            }
            // cs_env_data is passed on as its JSON text, or as null when the object is absent.
            JSONObject costdownEnv = result.optJSONObject("cs_env_data");
            // dual_type 1 -> 2, 2 -> 3, anything else -> 1
            int dualType;
            // For example, a missing dual_type reads as 0 and falls to the default, giving 1.
            switch (result.optInt("dual_type")) {
                case 1:
                    dualType = 2;
                    break;
                case 2:
                    dualType = 3;
                    break;
                default:
                    dualType = 1;
                    break;
            }
            String costdownSourceUrl = result.optString("costdown_source_url");
            // cs_type defaults to normal, and duration defaults to 0.0 before being narrowed to
            // float. The constant 1 fills the position just before dualType.
            return new PlayerConfig(styleFlag, playerStyle, result.optLong("sche_id"), result.optString("sche_etag"), result.optString("cs_type", "normal"), result.optLong("cs_id"), result.optString("etag"), result.optLong("modified_time"), result.optString("big_tpl_snap"), result.optString("thumb_url"), (float) result.optDouble("duration", 0.0), result.optInt("cache_policy"), result.optString("curr_sector"), result.optInt("play_order"), result.optInt("min_play_times"), result.optString("tpl_name"), interactFlag == 1, interactFlag, result.optLong("interval_time"), result.optString("partner_attrs"), costdownEnv != null ? costdownEnv.toString() : null, costdownSourceUrl, 1, dualType);
        }

        public JSONObject encodePlayer(PlayerConfig conf) {
            return null;
        }
    };
    /**
     * Decodes the top-level reply into the container handed back by call.
     */
    public static final JsonCodec<ScheduleContainer> scheduleConverter = new JsonCodec<ScheduleContainer>() {
        @Override
        public ScheduleContainer fromJson(JSONObject e) {
            return parseSchedule(e);
        }

        @Override
        public JSONObject toJson(ScheduleContainer e) {
            return encodeSchedule(e);
        }

        public ScheduleContainer parseSchedule(JSONObject result) {
            JSONArray sections = result.optJSONArray("sections");
            Schedule schedule = null;
            // When the reply itself carries a non-empty sections array, the reply object is also
            // decoded as a timeline. That schedule is appended after the entries of schedules, so
            // both reply shapes end up in one list.
            if (!(sections == null || sections.length() <= 0)) {
                schedule = JsonUtils.parse(result, ScheduleRequest.timelineConverter);
            }
            List<Schedule> timelines = JsonUtils.parseList(result.optJSONArray("schedules"), ScheduleRequest.timelineConverter);
            if (schedule != null) {
                // A null from parseList for the schedules array is replaced with a fresh list so
                // the top-level schedule still has somewhere to go.
                if (timelines == null) {
                    timelines = new ArrayList(1);
                }
                timelines.add(schedule);
            }
            // last_version, the widget sections decoded by widgetConverter and the pre-cache
            // sections decoded by playerConverter complete the container.
            return new ScheduleContainer(result.optLong("last_version"), timelines, JsonUtils.parseList(result.optJSONArray("widget_sections"), ScheduleRequest.widgetConverter), JsonUtils.parseList(result.optJSONArray("pre_cache_sections"), ScheduleRequest.playerConverter));
        }

        public JSONObject encodeSchedule(ScheduleContainer schedule) {
            return null;
        }
    };
}
