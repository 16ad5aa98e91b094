package ashy.earl.cache.data;

/**
 * An item that a list plays and the cache keeps: id names it, key tells its version (another key
 * is other content), uri is the address of what it shows.
 */
public class CacheItem {
    public String id;
    public String key;
    public String uri;

    public CacheItem() {
    }

    public CacheItem(String id, String key, String uri) {
        this.id = id;
        this.key = key;
        this.uri = uri;
    }
}
