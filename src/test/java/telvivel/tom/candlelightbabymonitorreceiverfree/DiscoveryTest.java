/*
 * Checks that only announcements carrying both a name and a port become rows, in arrival order,
 * and that a repeat adds no row.
 */
package telvivel.tom.candlelightbabymonitorreceiverfree;

import java.net.DatagramSocket;

import org.junit.Test;

public class DiscoveryTest extends AppTest
{
    @Test
    public void announcedMonitorsAreListedAndOtherDatagramsLeftOut() throws Exception
    {
        DatagramSocket kitchen = monitor(), bedroom = monitor();
        // Plain text and a name without a port come first, so the single expected row proves both
        // were dropped.
        send(kitchen, "not an announcement");
        send(kitchen, "{\"babyPhoneName\": \"Kitchen\"}");
        announce(kitchen, "Kitchen");
        expectRows("Kitchen|Available");
        announce(bedroom, "Bedroom");
        announce(kitchen, "Kitchen");
        expectRows("Kitchen|Available", "Bedroom|Available");
    }
}
