/*
 * Base for the Robolectric tests. launch starts MainActivity and keeps its application and monitor
 * list. The helpers act as monitors: loopback UDP sockets that send JSON to the app's listener
 * port and read its replies. expectRows drains the main looper before each look, so work posted
 * there reaches the list. launch must run before any helper, because the helpers use the fields it
 * fills.
 */
package telvivel.tom.candlelightbabymonitorreceiverfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Launches the app as its host does; monitors are UDP sockets on 127.0.0.1. One test a class: each binds UDP 23342. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    MainActivity activity;
    CandleLightBabyMonitorReceiverFree app;
    ListView list;
    int senderPort;

    @Before
    public void launch() throws Exception
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.application;
        list = activity.lvAvailableMonitors;
        // Waits up to 100 × 50 ms = 5 s for the listener socket to appear, then goes on even if it
        // has not.
        for(int i = 0; i < 100 && app.listenSocket == null; i++)
            Thread.sleep(50);
    }

    DatagramSocket monitor() throws Exception
    {
        // Port 0 lets the system pick a free port, so several monitors in one test never clash;
        // the 5 s timeout makes receive throw rather than hang.
        DatagramSocket monitor = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        monitor.setSoTimeout(5000);
        return monitor;
    }

    void send(DatagramSocket monitor, String payload) throws Exception
    {
        byte[] data = payload.getBytes();
        monitor.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), CandleLightBabyMonitorReceiverFree.LISTENERPORT));
    }

    void announce(DatagramSocket monitor, String name) throws Exception
    {
        // Sends babyPhoneName and port, the socket's own port, which is where replies arrive.
        send(monitor, new JSONObject().put("babyPhoneName", name).put("port", monitor.getLocalPort()).toString());
    }

    JSONObject receive(DatagramSocket monitor) throws Exception
    {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        monitor.receive(packet);
        // Keeps the app's sending port so ConnectTest can compare two replies.
        senderPort = packet.getPort();
        return new JSONObject(new String(packet.getData(), 0, packet.getLength()));
    }

    /** Waits until the list shows the given rows, each a name and a status, and no others. */
    void expectRows(String... rows) throws Exception
    {
        List<String> shown = new ArrayList<String>();
        // Up to 300 tries 50 ms apart, about 15 s, before assertEquals reports the last rows seen.
        for(int i = 0; i < 300; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            shown.clear();
            for(int row = 0; row < list.getChildCount(); row++)
                shown.add(text(row, R.id.tvName) + "|" + text(row, R.id.tvStatus));
            if(shown.equals(Arrays.asList(rows)))
                return;
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList(rows), shown);
    }

    String text(int row, int id)
    {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    void tap(int row)
    {
        // The row index serves as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
    }
}
