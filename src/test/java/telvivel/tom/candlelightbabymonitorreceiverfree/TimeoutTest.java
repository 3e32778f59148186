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
        // one at a time: the list changes on the listener's thread, and ListView refuses a change it sees first
        announce(kitchen, "Kitchen");
        expectRows("Kitchen|Available");
        announce(bedroom, "Bedroom");
        expectRows("Kitchen|Available", "Bedroom|Available");
        announce(nursery, "Nursery");
        expectRows("Kitchen|Available", "Bedroom|Available", "Nursery|Available");
        tap(1);
        tap(2);
        receive(bedroom);
        receive(nursery);
        expectRows("Kitchen|Available", "Bedroom|Connected", "Nursery|Connected");
        Thread.sleep(10500);
        expectRows("Bedroom|Connection lost", "Nursery|Connection lost");

        announce(bedroom, "Bedroom");
        assertEquals("CONNECT", receive(bedroom).getString("command"));
        expectRows("Bedroom|Connected", "Nursery|Connection lost");
        tap(1);
        expectRows("Bedroom|Connected");
    }
}
