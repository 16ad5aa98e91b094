/*
 * Shows version, channel, IP, screen id, environment and bind state, and offers two entries that
 * open the terminal-state screen or the system settings. onCreate reads the version and
 * application id from the launching intent, fills the static texts, runs refreshState once and
 * then registers screenListener with the shared ScreenClient, which is removed again in onDestroy.
 * refreshState rereads the client's current state and screen info on every call rather than using
 * the values passed to the listener. A fling gesture can also close the screen or open the
 * terminal-state screen.
 */
package com.dorsazo.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.data.ScreenState;
import com.dorsazo.netcore.NetCore;
import com.dorsazo.screen.ScreenClient;
import com.dorsazo.screen.ScreenListener;
import com.dorsazo.settings.R;
import com.dorsazo.settings.util.ChannelInfo;
import com.dorsazo.settings.util.LaunchHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * About activity shows version info to user.
 */
public class AboutActivity extends BaseSettingsActivity implements AdapterView.OnItemClickListener {
    /**
     * Both stay null when the intent has no extras and are then forwarded as null by onItemClick.
     */
    private String versionName;
    private String applicationId;
    private TextView environmentText;
    private TextView screenIdText;
    private TextView bindStateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Assigns the detector field inherited from BaseSettingsActivity; GestureHandler decides
        // what each fling does.
        gestureDetector = new GestureDetector(this, new GestureHandler());

        final Bundle extras = getIntent().getExtras();
        // Without extras the channel and version views keep their layout text.
        if (extras != null) {
            versionName = extras.getString("versionName");
            applicationId = extras.getString("applicationId");
            final String str = LaunchHelper.getChannelName(applicationId);
            ((TextView) findViewById(R.id.tvChannel)).setText(str);
            ((TextView) findViewById(R.id.versionName)).setText(versionName);
        }

        environmentText = (TextView) findViewById(R.id.environment_text);
        screenIdText = (TextView) findViewById(R.id.screen_id_text);
        bindStateText = (TextView) findViewById(R.id.bind_state_text);
        // Tapping the title closes the screen, the same as a right swipe in GestureHandler.
        findViewById(R.id.pager_title).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        final TextView ipText = (TextView) findViewById(R.id.ip_text);
        final String ip = ChannelInfo.getIp();
        ipText.setText(ip);

        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ToolbarAdapter());
        list.setOnItemClickListener(this);
        // Gives the list initial focus so the two entries can be reached with a remote or keypad.
        list.requestFocus();

        // The first refresh runs before the listener is added, so the texts are filled even if no
        // callback ever arrives.
        refreshState();
        ScreenClient.getInstance().addListener(screenListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ScreenClient.getInstance().removeListener(screenListener);
    }

    /**
     * Kept in a field so that onDestroy can remove the same instance that onCreate added.
     */
    private ScreenListener screenListener = new ScreenListener() {
        @Override
        public void onState(ScreenState screenState) {
            Log.d("AboutActivity", "onScreenFetchStateChanged() called with: state = [" + screenState + "]");
            // An empty status is ignored here, while onScreenInfo always refreshes.
            if (!screenState.status.isEmpty()) {
                refreshState();
            }
        }

        @Override
        public void onScreenInfo(ScreenInfo screenInfo, String apiStr) {
            Log.d("AboutActivity", "onScreenInfoChanged() called with: info = [" + screenInfo + "], apiStr = [" + apiStr + "]");
            refreshState();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match the order of ToolbarAdapter's items: 0 is the details entry, 1 the
        // settings entry; the adapter has only two rows, so no other position reaches this switch.
        switch (position) {
            case 0:
                // Forwards the same version and application id this screen received, unlike the
                // fling path, which starts the activity with no extras.
                final Bundle bundle = new Bundle();
                bundle.putString("versionName", versionName);
                bundle.putString("applicationId", applicationId);
                final Intent intent = new Intent(this, TerminalStateActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case 1:
                LaunchHelper.launch(this, "com.android.settings", "com.android.settings.Settings");
                break;

        }
    }

    /**
     * Holds the two row labels in the order that onItemClick expects by position.
     */
    class ToolbarAdapter extends BaseAdapter {
        private final List<String> items = new ArrayList<>();

        ToolbarAdapter() {
            items.add(getString(R.string.details_info));
            items.add(getString(R.string.set));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            final ViewHolder vh;
            // Recycles convertView when given and keeps its TextView in a ViewHolder tag, so
            // findViewById runs once per inflated row.
            if (convertView == null) {
                view = LayoutInflater.from(AboutActivity.this).inflate(R.layout.item_about_toolbar, parent, false);
                vh = new ViewHolder();
                vh.textView = (TextView) view.findViewById(R.id.text);
                view.setTag(vh);
            } else {
                view = convertView;
                vh = (ViewHolder) view.getTag();
            }
            vh.textView.setText(items.get(position));
            return view;
        }

        class ViewHolder {
            TextView textView;
        }
    }

    /**
     * Both values are read from ScreenClient on each call, so a callback's own arguments never
     * reach the views directly.
     */
    private void refreshState() {
        ScreenState state = ScreenClient.getInstance().getState();
        ScreenInfo screenInfo = ScreenClient.getInstance().getScreenInfo();
        // The environment text is only touched once the status is non-empty; otherwise it keeps
        // whatever it showed before.
        if (!state.status.isEmpty()) {
            // show environment.
            String env = null;
            try {
                // Any failure in this chain, including an empty env list, is caught and leaves env
                // null.
                env = NetCore.getNetCore().getEnvInfo(0L).getEnvList().get(0).getNameEn();
            } catch (Throwable t) {
                // fall back to the screen's env token below
            }
            // The screen's envToken is used only when the NetCore lookup produced nothing.
            if (env == null && screenInfo != null) {
                env = screenInfo.envToken;
            }

            // Only two prefixes are mapped; for example "gray-02" shows "Gray env", while a name
            // with neither prefix leaves the previous text unchanged.
            if (env != null) {
                if (env.startsWith("public")) {
                    environmentText.setText("Public env");
                } else if (env.startsWith("gray")) {
                    environmentText.setText("Gray env");
                }
            }
        }
        // An unknown status falls to default and leaves the bind text unchanged; the screen id
        // text is only written in the "ok" case.
        switch (state.status) {
            case "registering":
                bindStateText.setText("Screen registering");
                break;
            case "ok":
                if (screenInfo != null) {
                    screenIdText.setText(String.valueOf(screenInfo.id));
                    // For example, with status "ok", id 42 and bind true, the id view shows "42"
                    // and the bind view shows the binded string.
                    bindStateText.setText(getString(screenInfo.bind ?
                            R.string.binded : R.string.unbind));
                } else {
                    Log.w("AboutActivity", "screenInfo is null");
                    bindStateText.setText("Screen Info is null");
                }
                break;
            case "api-error":
                bindStateText.setText("Api error");
                break;
            case "client-error":
                bindStateText.setText("Client error");
                break;
            case "network-error":
                bindStateText.setText("NetWork error");
                break;
            case "initing":
                bindStateText.setText("Screen initialization");
                break;
            default:
                break;
        }

    }


    /**
     * Both checks run on the same fling, so a diagonal swipe can close the screen and also start
     * the terminal-state screen.
     */
    class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("stcLog", "enter onFling:e1.getX()->" + e1.getX() + ",e2.getX()->" + e2.getX()
                    + ",e1.getY()->" + e1.getY() + ",e2.getY()->" + e2.getY());

            // A rightward swipe longer than 500 pixels closes the screen, for example from x=100
            // to x=700 gives 600.
            if (e2.getX() - e1.getX() > 500) {
                finish();
            }
            // An upward swipe longer than 500 pixels, with e1's y greater than e2's, opens the
            // terminal-state screen without version extras.
            if (e1.getY() - e2.getY() > 500) {
                startActivity(new Intent(AboutActivity.this, TerminalStateActivity.class));
            }
            // Returning true marks every fling as consumed, whether or not either threshold was
            // passed.
            return true;
        }
    }
}
