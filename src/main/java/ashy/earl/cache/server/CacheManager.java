package ashy.earl.cache.server;

/**
 * The LAN cache server's state, as NetworkDebugPanel shows it. This player fetches its cache from the
 * backend alone (ashy.earl.cache.core.CacheManager) and runs no LAN cache server: the server is
 * "disabled", and this device is not it.
 */
public class CacheManager {
  private static final CacheManager INSTANCE = new CacheManager();

  public static CacheManager getInstance() {
    return INSTANCE;
  }

  public String getServerStatus() {
    return "disabled";
  }

  public boolean isMySelf() {
    return false;
  }
}
