// Stand-in for a part of the phone's RTP audio engine, which Robolectric's Android lacks: a device part, not rebuilt.
// It binds a real UDP socket, closed on release, and keeps what it is given; it sends and receives nothing.
package android.net.rtp;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class RtpStream {
    public static final int MODE_RECEIVE_ONLY = 2;

    private final DatagramSocket socket;
    private int mode;
    private InetAddress remoteAddress;
    private int remotePort;

    RtpStream(InetAddress address) throws SocketException {
        socket = new DatagramSocket(0, address);
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Android rejects an unsupported address or bad port and throws when busy; this stores any
     * values.
     */
    public void associate(InetAddress address, int port) {
        remoteAddress = address;
        remotePort = port;
    }

    public void release() {
        socket.close();
    }
}
