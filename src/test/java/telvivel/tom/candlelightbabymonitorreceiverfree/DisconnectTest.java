/*
 * Checks that a second tap on a connected monitor's row sets it back to Available, so taps toggle
 * the connection.
 */
package telvivel.tom.candlelightbabymonitorreceiverfree;

import java.net.DatagramSocket;

import org.junit.Test;

public class DisconnectTest extends AppTest
{
    @Test
    public void tapOnConnectedMonitorDisconnects() throws Exception
    {
        DatagramSocket nursery = monitor();
        announce(nursery, "Nursery");
        expectRows("Nursery|Available");
        tap(0);
        expectRows("Nursery|Connected");
        tap(0);
        expectRows("Nursery|Available");
    }
}
