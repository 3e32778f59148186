/*
 * Checks what silence does to each kind of monitor. An available monitor drops off the list, and a
 * connected one shows Connection lost. A new announcement from a lost monitor reconnects it.
 */
package telvivel.tom.candlelightbabymonitorreceiverfree;

import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;

import org.junit.Test;

public class TimeoutTest extends AppTest
{
    @Test
    public void silentMonitorsLeaveOrLoseConnection() throws Exception
    {
        DatagramSocket kitchen = monitor(), bedroom = monitor(), nursery = monitor();
        announce(kitchen, "Kitchen");
        announce(bedroom, "Bedroom");
        announce(nursery, "Nursery");
        expectRows("Kitchen|Available", "Bedroom|Available", "Nursery|Available");
        tap(1);
        tap(2);
        receive(bedroom);
        receive(nursery);
        expectRows("Kitchen|Available", "Bedroom|Connected", "Nursery|Connected");
        // 10.5 s without announcements is enough for all three monitors to time out.
        Thread.sleep(10500);
        // Kitchen has left the list, but the screen still shows it: the tap reaches the row shown
        tap(2);
        // Nursery, disconnected by that tap after its silence, leaves as Kitchen did, so only
        // Bedroom remains.
        expectRows("Bedroom|Connection lost");

        announce(bedroom, "Bedroom");
        // A lost monitor's fresh announcement brings a new CONNECT.
        assertEquals("CONNECT", receive(bedroom).getString("command"));
        expectRows("Bedroom|Connected");
    }
}
