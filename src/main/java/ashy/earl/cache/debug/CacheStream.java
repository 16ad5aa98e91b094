package ashy.earl.cache.debug;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Reads a cached file, e.g. as the body of a web page's request answered from the cache.
 */
public class CacheStream extends FileInputStream {
    public CacheStream(String path) throws FileNotFoundException {
        super(path);
    }
}
