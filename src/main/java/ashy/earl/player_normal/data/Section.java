package ashy.earl.player_normal.data;

import android.text.TextUtils;

import ashy.earl.cache.data.CacheItem;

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
}
