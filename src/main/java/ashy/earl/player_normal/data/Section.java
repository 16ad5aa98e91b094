package ashy.earl.player_normal.data;

import android.text.TextUtils;

import ashy.earl.cache.data.CacheItem;
import ashy.earl.common.json.JsonCodec;
import ashy.earl.common.json.JsonUtils;

import org.json.JSONObject;

import java.util.List;

/**
 * One section of a lite schedule: an image (type 1 without a costdown video), the costdown video
 * of a template (type 1 with one) or a template video (type 2, its video in attr). Its uri names
 * the cache entry it plays from: an image is cached under its url, as ImageItem fetches it, a
 * video under the section id with all its sources.
 */
public class Section extends CacheItem {
    public static class WebVideoAttr {
        public final int width;
        public final int height;
        public final String videoUrl;
        public final String videoThumb;
        public final boolean fullScreen;

        public WebVideoAttr(int width, int height, String videoUrl, String videoThumb, boolean fullScreen) {
            this.width = width;
            this.height = height;
            this.videoUrl = videoUrl;
            this.videoThumb = videoThumb;
            this.fullScreen = fullScreen;
        }
    }

    public final int type;
    public final String url;
    public final String costdownUrl;
    public final String bigTplSnap;
    public final Object attr;
    /** Seconds. */
    public final int duration;
    public final List<String> sources;
    public final boolean isEnabled;
    public final long channel;
    public final int index;
    public final int part;
    public final String label;
    public final String variant;
    public final int order;
    /** The signature flag of the snapshot (snap_oss_flag): 1 is a normal one. */
    public int snapOssFlag;

    public Section(String id, String key, int type, String url, String costdownUrl, String bigTplSnap, Object attr,
                   int duration, List<String> sources, boolean isEnabled, long channel, int index, int part,
                   String label, String variant, int order) {
        super(id, key, type == 1 && TextUtils.isEmpty(costdownUrl) ? url : id);
        this.type = type;
        this.url = url;
        this.costdownUrl = costdownUrl;
        this.bigTplSnap = bigTplSnap;
        this.attr = attr;
        this.duration = duration;
        this.sources = sources;
        this.isEnabled = isEnabled;
        this.channel = channel;
        this.index = index;
        this.part = part;
        this.label = label;
        this.variant = variant;
        this.order = order;
    }

    public boolean needsCache() {
        return !TextUtils.isEmpty(url) || !sources.isEmpty();
    }

    @Override
    public String toString() {
        return channel + "_" + index + "-" + part + "[" + label + "]";
    }

    public static final JsonCodec<Section> CODEC = new JsonCodec<Section>() {
        @Override
        public Section fromJson(JSONObject json) {
            JSONObject video = json.optJSONObject("video");
            WebVideoAttr attr = video == null ? null : new WebVideoAttr(video.optInt("width"), video.optInt("height"),
                    video.optString("video_url"), video.optString("video_thumb"), video.optBoolean("full_screen", true));
            Section section = new Section(json.optString("id"), json.optString("etag", null), json.optInt("type"),
                    json.optString("url"), json.optString("costdown_url"), json.optString("big_tpl_snap"), attr,
                    json.optInt("duration"), JsonUtils.toStringList(json.optJSONArray("sources")),
                    json.optBoolean("enabled", true), json.optLong("channel"), json.optInt("index"),
                    json.optInt("part"), json.optString("label"), json.optString("variant", null), json.optInt("order"));
            section.snapOssFlag = json.optInt("snap_oss_flag");
            return section;
        }

        @Override
        public JSONObject toJson(Section section) {
            return null;
        }
    };
}
