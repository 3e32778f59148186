/*
 * Shows the discovered baby monitors and lets the user connect or disconnect one by tapping it. It
 * gives the application a refresh runnable and builds the list adapter over the application's
 * shared list. On resume it sets the application's handler, so changes from the background thread
 * are posted to this thread. A checkbox keeps the screen on, and a banner ad is requested on
 * creation.
 */
package telvivel.tom.candlelightbabymonitorreceiverfree;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{
    CandleLightBabyMonitorReceiverFree application;
    ListView lvAvailableMonitors;

    Runnable updateUi = new Runnable()
    {
        public void run()
        {
            // Refresh the list of baby monitors
            ((CandleLightBabyMonitorReceiverFree.BabyMonitorListAdapter) lvAvailableMonitors.getAdapter()).notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (CandleLightBabyMonitorReceiverFree) this.getApplication();
        // Set before any handler exists; nothing is posted until onResume provides one.
        application.updateUi = updateUi;
        setContentView(R.layout.activity_main);

        lvAvailableMonitors = findViewById(R.id.lvAvailableMonitors);

        CandleLightBabyMonitorReceiverFree.BabyMonitorListAdapter babyMonitorListAdapter = application.new BabyMonitorListAdapter(this, application.babyMonitors);
        lvAvailableMonitors.setAdapter(babyMonitorListAdapter);
        lvAvailableMonitors.setOnItemClickListener(this);

        AdView adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addKeyword("baby").build();
        adView.loadAd(adRequest);

        CheckBox cbScreenOn = findViewById(R.id.cbScreenOn);
        cbScreenOn.setOnCheckedChangeListener(this);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A Handler created here is bound to the main looper, so updateUi always runs on the UI
        // thread. The immediate run picks up changes made while no handler was set.
        application.handler = new Handler();
        updateUi.run();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clearing the handler stops the application from posting refreshes to a destroyed list.
        application.handler = null;
    }

    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        CandleLightBabyMonitorReceiverFree.BabyMonitor bm = (CandleLightBabyMonitorReceiverFree.BabyMonitor) adapter.getItemAtPosition(position);
        // Tapping an AVAILABLE monitor connects it; tapping one in any other state disconnects it.
        if(bm.getState() == CandleLightBabyMonitorReceiverFree.State.AVAILABLE)
        {
            bm.connect();
        }
        else //disconnect
        {
            bm.disconnect();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked)
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
