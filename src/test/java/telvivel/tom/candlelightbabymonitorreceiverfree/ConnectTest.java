/*
 * Checks that tapping an available monitor sends it a CONNECT with its name, the receiver's name
 * and a stream port. Each repeat announcement brings another CONNECT with the same port from the
 * same sending socket.
 */
package telvivel.tom.candlelightbabymonitorreceiverfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Test;

public class ConnectTest extends AppTest
{
    @Test
    public void tapConnectsAndEachAnnouncementSendsConnectAgain() throws Exception
    {
        DatagramSocket nursery = monitor();
        announce(nursery, "Nursery");
        expectRows("Nursery|Available");
        tap(0);
        JSONObject command = receive(nursery);
        int sender = senderPort;
        assertEquals("Nursery", command.getString("babyPhoneName"));
        assertEquals("CONNECT", command.getString("command"));
        assertEquals(app.receiverName, command.getString("receiverName"));
        int streamPort = command.getInt("port");
        // A BindException shows the stream port is already taken on this host, so the app really
        // holds it.
        assertThrows(BindException.class, () -> new DatagramSocket(streamPort, InetAddress.getByName("127.0.0.2")));
        expectRows("Nursery|Connected");

        announce(nursery, "Nursery");
        assertEquals(streamPort, receive(nursery).getInt("port"));
        assertEquals("each CONNECT goes out from the one send socket", sender, senderPort);
    }
}
