/*
 * Runs a three-stage network check and shows its progress: a gateway ping, then an outside-host
 * ping while a background download runs, then a server API call followed by a ping. Each stage is
 * shown as a row in a list and in a two-step diagram. Each stage runs off the main thread on the
 * shared executor or a plain thread. It reports by sending a code to the main-thread handler,
 * which updates the rows and starts the next stage. Even codes mean success and odd codes failure.
 * During the server stage a timer samples received bytes every 200 ms and posts speed readings
 * under code 100. The finished flag ends the download loop, and destroyed stops new pings being
 * queued.
 */
package com.dorsazo.settings.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsazo.netcore.RequestType;
import com.dorsazo.netcore.NetCore;
import com.dorsazo.netcore.ApiException;
import com.dorsazo.netcore.ResponseParser;
import com.dorsazo.settings.R;
import com.dorsazo.settings.model.TestItem;
import com.dorsazo.settings.util.ChannelInfo;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkDiagnosisActivity extends BaseSettingsActivity {
    private NetCore requester;
    private TestItemAdapter testAdapter;
    private ImageView netRoutingAnim;
    private ImageView routingOutsideAnim;
    private LinearLayout netRoutingLine;
    private LinearLayout routingOutsideLine;
    private TextView currentSpeedText;
    private TextView averageSpeedText;
    private TextView averageSpeedVerticalText;
    private LinearLayout speedLayout;
    /**
     * Running sum and count of speed samples in kb/s behind the average label; only handleMessage
     * changes them, on the main thread.
     */
    private int sampleCount = 0;
    private double totalSpeed = 0;

    /**
     * Shared by every instance of the activity. With one core thread, extra tasks wait in the
     * five-slot queue, and more threads start only once it is full, up to five. A task arriving
     * beyond that is rejected by the default policy with RejectedExecutionException.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 5, 1L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>(5));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_diagnosis);
        requester = NetCore.getNetCore();
        netRoutingAnim = findViewById(R.id.net_routong_anim);
        routingOutsideAnim = findViewById(R.id.routing_outside_anim);
        netRoutingLine = findViewById(R.id.net_routing_line);
        routingOutsideLine = findViewById(R.id.routing_outside_line);
        currentSpeedText = findViewById(R.id.current_speed);
        averageSpeedText = findViewById(R.id.average_speed);
        averageSpeedVerticalText = findViewById(R.id.average_speed_vertical);
        speedLayout = findViewById(R.id.speed);
        testAdapter = new TestItemAdapter();
        testAdapter.addItem(new TestItem(getString(R.string.test_gateway), 0));
        RecyclerView list = findViewById(R.id.net_test_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(testAdapter);
        // The first diagram step animates and the second shows static dots before the gateway
        // check starts.
        setStepState(netRoutingAnim, netRoutingLine, 1);
        setStepState(routingOutsideAnim, routingOutsideLine, 0);
        checkGateway();
        // portrait orientation uses alternate icons and the vertical speed panel
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            ImageView diagramContainerOne  = findViewById(R.id.net);
            diagramContainerOne.setBackgroundResource(R.drawable.wifi_test64);
            ImageView diagramContainerTwo  = findViewById(R.id.routing);
            diagramContainerTwo.setBackgroundResource(R.drawable.routing64);
            ImageView diagramContainerThree  = findViewById(R.id.outside_net);
            diagramContainerThree.setBackgroundResource(R.drawable.outnet64);
            // Portrait swaps the horizontal speed panel for the vertical one; both average labels
            // are always updated, so either panel stays current.
            RelativeLayout down = findViewById(R.id.speed_landscape);
            down.setVisibility(View.GONE);
            LinearLayout vertical = findViewById(R.id.speed_Vertical);
            vertical.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroyed blocks later pings and stages, and finished ends the download loop. speedTimer
        // exists only once testServer has run, hence its null check; the task is a field
        // initialised at construction.
        destroyed=true;
        finished = true;
        speedTimerTask.cancel();
        if (speedTimer != null) speedTimer.cancel();
    }

    /**
     * State 0 shows idle dots, 1 shows the running frame animation and 2 hides the animation view
     * and reveals the success line; any other value leaves both views unchanged.
     */
    private void setStepState(ImageView animState, LinearLayout successState, int state) {
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.load_net_frame_anim);
        switch (state) {
            case 0:
                successState.setVisibility(View.GONE);
                animState.setVisibility(View.VISIBLE);
                animState.setBackgroundResource(R.drawable.dots_100021);
                break;
            case 1:
                successState.setVisibility(View.GONE);
                animState.setVisibility(View.VISIBLE);
                animState.setBackground(animationDrawable);
                animationDrawable.start();
                break;
            case 2:
                animationDrawable.stop();
                animState.setVisibility(View.GONE);
                successState.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

    }

    /**
     * Created with no Looper argument during construction, so it binds to the main thread's Looper
     * and every case below may touch views.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Row indices are fixed: 0 gateway, 1 outside, 2 server. A success replaces
                    // its row, inserts the next one and starts the next stage. A failure code only
                    // marks its row, so the chain stops there and later rows never appear.
                    testAdapter.setItem(0, new TestItem(getString(R.string.test_gateway_ok), 1));
                    testAdapter.insertItem(1, new TestItem(getString(R.string.test_outside_begin), 0));
                    setStepState(netRoutingAnim, netRoutingLine, 2);
                    setStepState(routingOutsideAnim, routingOutsideLine, 1);
                    testOutsideNetwork();
                    break;
                case 1:
                    testAdapter.setItem(0, new TestItem(getString(R.string.test_gateway_fail), 2));
                    break;
                case 2:
                    testAdapter.setItem(1, new TestItem(getString(R.string.test_outside_ok), 1));
                    testAdapter.insertItem(2, new TestItem(getString(R.string.test_server_begin), 0));
                    testServer();
                    break;
                case 3:
                    testAdapter.setItem(1, new TestItem(getString(R.string.test_outside_fail), 2));
                    break;
                // Last success: the diagram's second step completes, and the download and speed
                // timer are stopped.
                case 4:
                    testAdapter.setItem(2, new TestItem(getString(R.string.test_server_ok), 1));
                    setStepState(routingOutsideAnim, routingOutsideLine, 2);
                    finished = true;
                    speedTimerTask.cancel();
                    if (speedTimer != null) speedTimer.cancel();

                    break;
                // Server failure also stops the download and the timer, but leaves the second
                // diagram step animating.
                case 5:
                    testAdapter.setItem(2, new TestItem(getString(R.string.test_server_fail), 2));
                    finished = true;
                    speedTimerTask.cancel();
                    if (speedTimer != null) speedTimer.cancel();
                    break;
                case 100:
                    speedLayout.setVisibility(View.VISIBLE);
                    // Speed arrives in kb/s, already rounded by updateSpeed. For example, 2048
                    // gives speedMb 2.0, shown as "2.0 Mb/s"; 512 stays below the threshold and is
                    // shown as "512.0 kb/s".
                    double speed = (double) msg.obj;
                    double speedMb = speed / 1024;
                    if (speedMb > 1) {
                        currentSpeedText.setText(String.format("%s%s Mb/s",
                                getString(R.string.current_speed), roundSpeed(speedMb)));
                    } else {
                        currentSpeedText.setText(String.format("%s%s kb/s",
                                getString(R.string.current_speed), speed));
                    }
                    totalSpeed += speed;
                    sampleCount++;
                    // Average in Mb/s. Samples totalling 3000 over 2 gives 1500/1024 = 1.46484375,
                    // shown as 1.46 Mb/s. Below 1 the kb/s average is recomputed and rounded
                    // instead.
                    double averageSpeed = totalSpeed / 1024 / (double) sampleCount;
                    if (averageSpeed > 1) {
                        averageSpeedText.setText(String.format("%s%s Mb/s",
                                getString(R.string.average_speed), roundSpeed(averageSpeed)));
                        averageSpeedVerticalText.setText(String.format("%s%s Mb/s",
                                getString(R.string.average_speed), roundSpeed(averageSpeed)));
                    } else {
                        averageSpeedText.setText(String.format("%s%s kb/s",
                                getString(R.string.average_speed), roundSpeed(totalSpeed / (double) sampleCount)));
                        averageSpeedVerticalText.setText(String.format("%s%s kb/s",
                                getString(R.string.average_speed), roundSpeed(totalSpeed / (double) sampleCount)));
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Set in onDestroy and read by both the main thread and worker threads before new work is
     * queued.
     */
    boolean destroyed=false;
    /**
     * Callers pass the success code; the worker posts it when the ping succeeds and what+1
     * otherwise. Gateway 0/1, outside 2/3 and server 4/5 all follow this pairing.
     */
    private synchronized void pingHostAsync(String host, int what) {
        if (!destroyed) {
            Runnable runnable =  new Runnable() {
                @Override
                public void run() {
                    if (pingHost(host)) {
                        handler.sendEmptyMessage(what);
                    } else {
                        handler.sendEmptyMessage(what+1);
                    }
                }
            };
            executor.execute(runnable);
       }
    }


    /**
     * The gateway comes from ChannelInfo for the current network source. An empty or null gateway
     * fails row 0 at once, with no ping and no later stages.
     */
    private void checkGateway() {
        ChannelInfo.Entry channelEntry = ChannelInfo.from(getNetworkSource());
        if (!TextUtils.isEmpty(channelEntry.gateway)) {
            testAdapter.setItem(0, new TestItem(getString(R.string.test_gateway), 0));
            if(!destroyed) {
                pingHostAsync(channelEntry.gateway, 0);
            }
        } else {
            testAdapter.setItem(0, new TestItem(getString(R.string.test_gateway_fail), 2));
        }
    }



    /**
     * Runs the system ping with 6 packets and a 20-second deadline, blocking the worker until the
     * process exits. Only exit code 0 counts as success; any other code or exception returns
     * false.
     */
    private boolean pingHost(String host) {
        try {
            String cmd = "ping -c 6 -w 20 "+host;
            android.util.Log.v("stcLog","begin ping:ping -c 6 -w 20 "+host);
            Process pingProcess = Runtime.getRuntime().exec(cmd);
            int returnVal = pingProcess.waitFor();
            if (returnVal == 0) {
                android.util.Log.v("stcLog","successful,reture code："+returnVal);
                return true;
            }
            android.util.Log.e("stcLog","error,reture code："+returnVal);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The download thread is started before the ping so there is traffic to measure later. It
     * keeps reading until finished is set by the server result or onDestroy.
     */
    private void testOutsideNetwork() {
        if(!destroyed) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readDownloadStream();
                }
            }).start();
            pingHostAsync("www.baidu.com", 2);
        }
    }

    /**
     * The timer starts before the query so speed readings appear while it runs. An API failure
     * posts 5 directly; an API success defers the outcome to the ping, which posts 4 or 5.
     */
    private void testServer() {
        if(!destroyed) {
            startSpeedTimer();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    boolean isSuccess = queryServerStatus();
                    android.util.Log.d("stcLog",""+isSuccess);
                    if (isSuccess) {
                        pingHostAsync("203.0.113.10", 4);
                    }else{
                        handler.sendEmptyMessage(5);
                    }
                }
            };
            executor.execute(runnable);
        }
    }

    /**
     * The one-element array lets the anonymous parser set a result the enclosing method can read.
     * success[0] is read as soon as callApi returns, so true is returned only if the parser has
     * already recorded "rst" equal to "ok" by then.
     */
    private boolean queryServerStatus() {
        android.util.Log.d("stcLog", "start detection server impl");
        final boolean[] success = {false};
        boolean isQuerySuccess = false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("range", "full");
            payload.put("with_pin", 1);
            payload.put("offset", 1);
            requester.callApi("GC", "/geo/api_digital_signage/json", "get_user_screen_list", payload.toString(),
                    new ResponseParser() {
                        @Override
                        public Object parse(String strRawResponse) {
                            try {
                                return parseData(strRawResponse);
                            } catch (JSONException e) {
                                // No "rst": not a success.
                                return null;
                            }
                        }
                        public String parseData(String dataMsg) throws JSONException {
                            JSONObject response = new JSONObject(dataMsg);
                            android.util.Log.d("NetworkDiagnosis", "getDataFromServer s =" + dataMsg);
                            String status = response.getString("rst");
                            // Only the exact string "ok" counts as success. parse returns null in
                            // every case, and the outcome travels through the array instead.
                            success[0] = status.equals("ok");
                            return null;
                        }
                    }, RequestType.DEFAULT);
            isQuerySuccess=success[0];
        } catch (Exception e) { // JSONException, or the ApiException that callApi throws undeclared
            e.printStackTrace();
        }
        return isQuerySuccess;
    }
    /**
     * One task per activity. A TimerTask can be scheduled only once, so a second startSpeedTimer
     * call would throw IllegalStateException.
     */
    TimerTask speedTimerTask = new TimerTask() {
        @Override
        public void run() {
            updateSpeed(NetworkDiagnosisActivity.this);
        }
    };
    /**
     * Previous reading in KB and its timestamp in ms, both replaced on every sample.
     */
    private long lastRxKb = 0;
    private long lastSampleTime = 0;
    private void updateSpeed(Context context) {
        long kb;
        // Support is checked on the app's own uid, but the amount read is the device-wide total;
        // when unsupported, kb is 0.
        if (TrafficStats.getUidRxBytes(context.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED) {
            kb = 0;
        } else {
            kb = (TrafficStats.getTotalRxBytes()) / 1024;
        }
        long curTime = System.currentTimeMillis();
        // For example, 300 more KB in 200 ms gives 300 × 1000 / 200 = 1500 kb/s.
        double speed = (double) (kb - lastRxKb) * 1000.0 / (double) (curTime - lastSampleTime);
        speed = roundSpeed(speed);
        lastSampleTime = curTime;
        lastRxKb = kb;
        // The timer thread cannot touch views, so the sample is posted to the main-thread handler
        // as code 100.
        Message msg = handler.obtainMessage();
        msg.what = 100;
        msg.obj = speed;
        handler.sendMessage(msg);
    }

    private Timer speedTimer;
    private void startSpeedTimer() {
        speedTimer = new Timer();
        // First run immediately, then every 200 ms on the Timer's own thread.
        speedTimer.schedule(speedTimerTask, 0, 200);

    }

    /**
     * Rounds half-up to two decimals from the exact binary value; for example, 1500/1024 =
     * 1.46484375 becomes 1.46.
     */
    private double roundSpeed(double speed) {
        BigDecimal b = new BigDecimal(speed);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    boolean finished = false;
    /**
     * Reads and discards one byte at a time purely to generate traffic for the speed display.
     * Exceptions are only printed, and the connection is released in finally on every path.
     */
    private void readDownloadStream() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://files.example/apk/MstarUpgrade.bin");
            conn = (HttpURLConnection) url.openConnection();
            InputStream inStream = conn.getInputStream();
            // read and discard data to generate traffic until the test finishes
            while (inStream.read() != -1 && !finished) {

            }
            inStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Each row holds a label and a state: 0 running, 1 ok, 2 failed. Every change calls
     * notifyDataSetChanged, which rebinds the whole list.
     */
    class TestItemAdapter extends RecyclerView.Adapter {
        private final List<TestItem> items = new ArrayList<>();
        private Animation loadingAnim;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((TestItemViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }
        public TestItemAdapter.TestItemViewHolder createItemView(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.net_test_item, parent, false);
            // The field is replaced for every new view holder, so later binds all use the most
            // recently created animation.
            loadingAnim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.net_tets_loading);
            LinearInterpolator lin = new LinearInterpolator();
            loadingAnim.setInterpolator(lin);
            return new TestItemViewHolder(itemView);
        }
        public void bindItem(TestItemAdapter.TestItemViewHolder holder, final int position) {
            final TestItem item = items.get(position);
            holder.nameText.setText(item.text);
            // Every bind starts the loading animation first. States 1 and 2 then clear it, so only
            // running rows keep animating; a state outside 0–2 keeps the dots background and the
            // animation.
            holder.stateImage.setBackgroundResource(R.drawable.dots_100021);
            holder.stateImage.setAnimation(loadingAnim);
            loadingAnim.start();
            switch (item.state) {
                case 0:
                    holder.stateImage.setBackgroundResource(R.drawable.loading_net_test);
                    break;
                case 1:
                    holder.stateImage.clearAnimation();
                    holder.stateImage.setBackgroundResource(R.drawable.networkdiagnose_icon_right);
                    break;
                case 2:
                    holder.stateImage.clearAnimation();
                    holder.stateImage.setBackgroundResource(R.drawable.networkdiagnose_icon_wrong);
                    break;
            }
         }

        @Override
        public int getItemCount() {
            return items.size();
        }

        void addItem(TestItem item) {
            items.add(item);
            notifyDataSetChanged();
        }

        void insertItem(int index, TestItem item) {
            items.add(index, item);
            notifyDataSetChanged();
        }

        void setItem(int index, TestItem item) {
            items.set(index, item);
            notifyDataSetChanged();
        }

        class TestItemViewHolder extends RecyclerView.ViewHolder {
            ImageView stateImage;
            TextView nameText;

            TestItemViewHolder(View itemView) {
                super(itemView);
                stateImage = itemView.findViewById(R.id.net_test_state_image);
                nameText = itemView.findViewById(R.id.net_test_name);
            }
        }
    }
}
