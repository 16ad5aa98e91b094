/*
 * Shows a debug overlay with the schedule server status and per-channel network traffic, refreshed
 * once a second. show() inflates the view and posts the first poll on the main loop scheduler.
 * Each poll reads the network monitor's records and sums them into seven labelled rows. It works
 * out each row's speed as the byte difference from the previous poll, kept in lastStats by label.
 * The result callback refreshes the list and posts the next poll, so polling runs as a chain that
 * only hide() breaks. The panel is a single shared instance whose view fields are non-null only
 * while it is shown.
 */
package ashy.earl.cache.debug;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ashy.earl.cache.R;
import ashy.earl.cache.server.CacheManager;
import ashy.earl.app.App;
import ashy.earl.common.closure.AsyncResult;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.Callback;
import ashy.earl.common.closure.ErrorEvent;
import ashy.earl.common.closure.ExtraStatePayload;
import ashy.earl.retry.DeviceUtils;
import ashy.earl.task.Job;
import ashy.earl.task.Scheduler;
import ashy.earl.task.ScheduledTask;

import com.dorsazo.player.server2.NetworkMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetworkDebugPanel {
  /**
   * Created eagerly when the class loads; the private constructor makes this the only instance.
   */
  private static NetworkDebugPanel instance = new NetworkDebugPanel();

  public static NetworkDebugPanel getInstance() {
    return instance;
  }

  /**
   * One row of the list. Byte totals are sums over the monitor's records, and speeds are
   * differences from the previous poll's totals for the same label.
   */
  private static class NetworkStat {
    public String label;
    public boolean highlight;
    public long downloadBytes;
    public long uploadBytes;
    public long downloadSpeed;
    public long uploadSpeed;

    public NetworkStat(String label, boolean highlight) {
      this.label = label;
      this.highlight = highlight;
    }

    /**
     * Every field is compared, speeds included, so two polls with equal byte totals still differ
     * while their speeds differ.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      NetworkStat that = (NetworkStat) o;

      if (highlight != that.highlight) return false;
      if (downloadBytes != that.downloadBytes) return false;
      if (uploadBytes != that.uploadBytes) return false;
      if (downloadSpeed != that.downloadSpeed) return false;
      if (uploadSpeed != that.uploadSpeed) return false;
      return label != null ? label.equals(that.label) : that.label == null;

    }

    /**
     * Uses the same fields as equals, folding each long into an int by xoring its high and low
     * halves.
     */
    @Override
    public int hashCode() {
      int result = (highlight ? 1 : 0);
      result = 31 * result + (int) (downloadBytes ^ (downloadBytes >>> 32));
      result = 31 * result + (int) (uploadBytes ^ (uploadBytes >>> 32));
      result = 31 * result + (int) (downloadSpeed ^ (downloadSpeed >>> 32));
      result = 31 * result + (int) (uploadSpeed ^ (uploadSpeed >>> 32));
      result = 31 * result + (label != null ? label.hashCode() : 0);
      return result;
    }
  }

  private final CacheManager cacheManager;
  private View view;
  private TextView statusText;
  private NetworkStatAdapter adapter;
  private Scheduler scheduler;
  private ScheduledTask pendingRequest;
  /**
   * Holds the last row built for each label, as the baseline for the next speed calculation; it is
   * cleared on hide so a new show starts with zero speeds.
   */
  private HashMap<String, NetworkStat> lastStats = new HashMap<>();
  /**
   * The list shown last, handed to the next poll as its comparison baseline; a poll that fails
   * leaves it unchanged.
   */
  private List<NetworkStat> networkItems;

  /**
   * The poll step: builds fresh rows from the list it was bound with. A thrown RuntimeException,
   * such as "same data", comes back as an error instead of a list.
   */
  private static final ErrorEvent<NetworkDebugPanel, List<NetworkStat>, List<NetworkStat>> networkInfoCall = new ErrorEvent<NetworkDebugPanel, List<NetworkStat>, List<NetworkStat>>(NetworkDebugPanel.class, "getNetworkInfo") {
    @Override
    public List<NetworkStat> invoke(NetworkDebugPanel self, AsyncResult<List<NetworkStat>> previous) {
      //noinspection ConstantConditions
      return self.buildStats(previous.value);
    }
  };

  /**
   * Receives a poll's outcome as a pair of the list and the error, and passes both to
   * onNetworkData.
   */
  private static final Callback<NetworkDebugPanel, Void, List<NetworkStat>, RuntimeException> networkDataCallback = new Callback<NetworkDebugPanel, Void, List<NetworkStat>, RuntimeException>(NetworkDebugPanel.class, "didGotNetworkData") {
    @Override
    public Void invoke(NetworkDebugPanel self, ExtraStatePayload<List<NetworkStat>, RuntimeException> arg) {
      self.onNetworkData(arg.first, arg.second);
      return null;
    }
  };

  /**
   * Reads the cache manager and the main loop scheduler once; every poll and callback runs through
   * that scheduler.
   */
  private NetworkDebugPanel() {
    cacheManager = CacheManager.getInstance();
    scheduler = App.getMainLoop();
  }

  /**
   * The panel counts as shown exactly while view is non-null, the same check the poll callback
   * uses to drop late results.
   */
  public boolean isShown() {
    return view != null;
  }

  /**
   * Puts the panel into parent: the status line, the channel rows and the first poll, which each
   * result follows with the next.
   */
  public void show(ViewGroup parent) {
    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.network_debug_ui, parent, false);
    statusText = view.findViewById(R.id.status);
    RecyclerView list = view.findViewById(R.id.list);
    list.setLayoutManager(new LinearLayoutManager(parent.getContext()));
    adapter = new NetworkStatAdapter();
    list.setAdapter(adapter);
    parent.addView(view);
    updateStatus();
    postPoll(0);
  }

  /**
   * Takes the panel off screen and stops the polls; a later show starts from empty rows.
   */
  public void hide() {
    if (view == null) return;
    ((ViewGroup) view.getParent()).removeView(view);
    view = null;
    statusText = null;
    adapter = null;
    if (pendingRequest != null) pendingRequest.cancel();
    pendingRequest = null;
    networkItems = null;
    lastStats.clear();
  }

  /**
   * Does nothing while hidden. The three known states get fixed texts; any other status value is
   * shown as is, with whether this device is itself the server, picking one of two colours.
   */
  public void updateStatus() {
    if (view == null) return;
    String status = cacheManager.getServerStatus();
    if ("disabled".equals(status)) {
      statusText.setTextColor(0xffff0000);
      statusText.setText("Schedule Server: disabled");
    } else if ("no-network".equals(status)) {
      statusText.setTextColor(0xffffff00);
      statusText.setText("Schedule Server: no network");
    } else if ("searching".equals(status)) {
      statusText.setTextColor(0xffffffff);
      statusText.setText("Schedule Server: searching...");
    } else {
      boolean mySelf = cacheManager.isMySelf();
      statusText.setText("Schedule Server: " + status + ", mySelf:" + mySelf);
      statusText.setTextColor(mySelf ? 0xff2196f3 : 0xff43a047);
    }
  }

  /**
   * Returns null when the monitor has no records, which the callback treats as a success and turns
   * into an empty list. Otherwise the seven rows always come out in the same order, which equals
   * relies on when it compares with previous.
   */
  private List<NetworkStat> buildStats(List<NetworkStat> previous) {
    final List<NetworkMonitor.NetworkRecord> data = NetworkMonitor.getStats();
    if (data == null || data.isEmpty()) return null;

    NetworkStat apiInfo = new NetworkStat("API", false);
    NetworkStat imInfo = new NetworkStat("IM", false);
    NetworkStat linkmoveInfo = new NetworkStat("Linkmove", true);
    NetworkStat cacheNetworkInfo = new NetworkStat("Cache-Netowrk", false);
    NetworkStat cacheLocalInfo = new NetworkStat("Cache-Local", true);
    NetworkStat cacheServerInfo = new NetworkStat("Cache-Server", true);
    NetworkStat others = new NetworkStat("Other", false);

    // Traffic is grouped by its tag: 1..256 is API traffic, a few fixed tags above that belong to specific channels.
    for (NetworkMonitor.NetworkRecord node : data) {
      // API traffic skips the chain below, so each record adds to exactly one row at most.
      if (node.tag >= 1 && node.tag <= 256) {
        apiInfo.downloadBytes += node.rxBytes;
        apiInfo.uploadBytes += node.txBytes;
        continue;
      } else if (node.tag == 257) {
        cacheNetworkInfo.downloadBytes += node.rxBytes;
        cacheNetworkInfo.uploadBytes += node.txBytes;
      } else if (node.tag == 260) {
        linkmoveInfo.downloadBytes += node.rxBytes;
        linkmoveInfo.uploadBytes += node.txBytes;
      } else if (node.tag == 261) {
        imInfo.downloadBytes += node.rxBytes;
        imInfo.uploadBytes += node.txBytes;
      } else if (node.tag == 262) {
        cacheServerInfo.downloadBytes += node.rxBytes;
        cacheServerInfo.uploadBytes += node.txBytes;
      } else if (node.tag == 263) {
        cacheLocalInfo.downloadBytes += node.rxBytes;
        cacheLocalInfo.uploadBytes += node.txBytes;
      } else if (node.tag > 0) {
        others.downloadBytes += node.rxBytes;
        others.uploadBytes += node.txBytes;
      }
    }

    List<NetworkStat> networkInfo = new ArrayList<>();
    addStat(apiInfo, networkInfo);
    addStat(imInfo, networkInfo);
    addStat(linkmoveInfo, networkInfo);
    addStat(cacheNetworkInfo, networkInfo);
    addStat(cacheServerInfo, networkInfo);
    addStat(cacheLocalInfo, networkInfo);
    addStat(others, networkInfo);
    // The list counts as a repeat only when bytes and speeds all match. If the totals are
    // unchanged the new speeds are 0, so the repeat is thrown only once the previous list already
    // showed zero speeds.
    if (previous != null && previous.size() == networkInfo.size()) {
      if (networkInfo.equals(previous)) {
        throw new RuntimeException("same data");
      } else {
        return networkInfo;
      }
    }
    return networkInfo;
  }

  /**
   * Registers info as the new baseline before it computes speeds from the old one. For example, if
   * the last API download total was 5000 and it is now 7000, downloadSpeed is 2000 bytes per poll
   * interval. On the first poll after show there is no baseline, so speeds stay 0.
   */
  private void addStat(NetworkStat info, List<NetworkStat> networkInfo) {
    networkInfo.add(info);
    NetworkStat last = lastStats.get(info.label);
    lastStats.put(info.label, info);
    if (last == null) return;
    info.downloadSpeed = info.downloadBytes - last.downloadBytes;
    info.uploadSpeed = info.uploadBytes - last.uploadBytes;
  }

  /**
   * On error, the rows and networkItems stay as they were, so the next poll compares against the
   * last displayed list. A null result without an error clears the rows. Polling goes on until
   * hide() cancels the job kept in pendingRequest; a result that arrives after it is dropped.
   */
  private void onNetworkData(List<NetworkStat> networkInfo, RuntimeException error) {
    // Drops results that arrive after hide(), so a finished poll neither touches the views nor
    // starts another.
    if (view == null) return;
    if (error == null) {
      adapter.setItems(networkInfo);
      this.networkItems = networkInfo;
    }
    postPoll(1000);
  }

  /**
   * The job is bound to the current networkItems reference when the poll is posted. pendingRequest
   * always holds the latest job, so hide() cancels the one that is still waiting.
   */
  private void postPoll(long delayMs) {
    Job job = new Job(AsyncRunner.bind(networkInfoCall, this, networkItems), AsyncRunner.bind(networkDataCallback, this));
    pendingRequest = job;
    scheduler.postDelayed(job, delayMs);
  }

  /**
   * Keeps its own copy of the rows, so later changes to the list passed in do not alter what is
   * shown.
   */
  private class NetworkStatAdapter extends RecyclerView.Adapter {
    private List<NetworkStat> items = new ArrayList<>();
    private LayoutInflater inflater;
    private Resources resources;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindHolder((StatViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
    }

    /**
     * The inflater comes from the first parent it sees and is reused for every later row.
     */
    public StatViewHolder createHolder(ViewGroup parent, int viewType) {
      if (inflater == null) inflater = LayoutInflater.from(parent.getContext());
      return new StatViewHolder(inflater.inflate(R.layout.listitem_network_debug_ui, parent, false));
    }

    /**
     * Highlighted rows get one colour and the rest another, applied to all five texts. Sizes and
     * speeds go through DeviceUtils.formatSize into string resources taken from the application
     * context.
     */
    public void bindHolder(StatViewHolder holder, int position) {
      NetworkStat item = items.get(position);
      int color = item.highlight ? (0xff43a047) : (0xffef6c00);
      if (resources == null) resources = App.getContext().getResources();

      holder.nameView.setText(item.label);
      holder.nameView.setTextColor(color);
      holder.downloadSizeView.setText(resources.getString(R.string.debug_ui_download, DeviceUtils.formatSize(item.downloadBytes)));
      holder.downloadSizeView.setTextColor(color);
      holder.uploadSizeView.setText(resources.getString(R.string.debug_ui_upload, DeviceUtils.formatSize(item.uploadBytes)));
      holder.uploadSizeView.setTextColor(color);
      holder.downloadSpeedView.setText(resources.getString(R.string.debug_ui_download_speed, DeviceUtils.formatSize(item.downloadSpeed)));
      holder.downloadSpeedView.setTextColor(color);
      holder.uploadSpeedView.setText(resources.getString(R.string.debug_ui_upload_speed, DeviceUtils.formatSize(item.uploadSpeed)));
      holder.uploadSpeedView.setTextColor(color);
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    /**
     * A null list clears the rows; the whole list is redrawn on each call.
     */
    public void setItems(List<NetworkStat> items) {
      this.items.clear();
      if (items != null) {
        this.items.addAll(items);
      }
      notifyDataSetChanged();
    }
  }

  /**
   * Following the ids, the r-prefixed views hold download figures and the t-prefixed views hold
   * upload figures.
   */
  private static class StatViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    public final TextView downloadSizeView;
    public final TextView downloadSpeedView;
    public final TextView uploadSizeView;
    public final TextView uploadSpeedView;

    public StatViewHolder(View itemView) {
      super(itemView);
      nameView = itemView.findViewById(R.id.name);
      downloadSizeView = itemView.findViewById(R.id.rSize);
      uploadSizeView = itemView.findViewById(R.id.tSize);
      downloadSpeedView = itemView.findViewById(R.id.rSpeed);
      uploadSpeedView = itemView.findViewById(R.id.tSpeed);
    }
  }
}
