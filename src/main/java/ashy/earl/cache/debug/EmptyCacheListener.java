/*
 * Gives empty bodies to twelve cache event callbacks (entries added, removed, changed and loaded;
 * host, state and download changes; progress and part responses), so every event that reaches an
 * instance is received and ignored.
 */
package ashy.earl.cache.debug;

import ashy.earl.cache.core.CacheManager.CacheEventListener;
import ashy.earl.cache.core.CacheStore.CacheEntry;
import ashy.earl.cache.core.CacheTask.CacheState;
import ashy.earl.cache.net.DownloadResponse;

import java.util.HashSet;
import java.util.List;

/**
 * The class is concrete, so it can be registered as a listener that does nothing, or subclassed to
 * override only the callbacks of interest while the rest stay no-ops.
 */
public class EmptyCacheListener implements CacheEventListener {
  @Override
  public void onEntryAdded(CacheEntry entry, int totalEntries) {

  }

  @Override
  public void onHostsChanged(CacheEntry entry, HashSet<String> hps) {

  }

  @Override
  public void onEntryRemoved(CacheEntry entry, int totalEntries) {

  }

  @Override
  public void onDownloadStart(CacheEntry entry, String downloadUrl) {

  }

  @Override
  public void onStateChanged(CacheEntry entry, CacheState oldState, boolean success) {

  }

  @Override
  public void onEntryDone(CacheEntry entry) {

  }

  @Override
  public void onDownloadError(CacheEntry entry, String downloadUrl, int errorCode, Throwable e) {

  }

  @Override
  public void onEntryChanged(CacheEntry entry) {

  }

  @Override
  public void onProgress(CacheEntry entry, long downloaded, long total) {

  }

  @Override
  public void onPartProgress(CacheEntry entry, String partialUrl, long downloaded, long total) {

  }

  @Override
  public void onPartResponse(CacheEntry entry, String partialUrl, DownloadResponse response) {

  }

  @Override
  public void onEntriesLoaded(List<CacheEntry> entries) {

  }
}
