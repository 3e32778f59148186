// Stand-in for a part of the phone's RTP audio engine, which Robolectric's Android lacks: a device part, not rebuilt.
// It keeps its codec and group; no sound is decoded or played.
package android.net.rtp;

import java.net.InetAddress;
import java.net.SocketException;

public class AudioStream extends RtpStream {
    private AudioCodec codec;
    private AudioGroup group;

    public AudioStream(InetAddress address) throws SocketException {
        super(address);
    }

    /**
     * Android throws if the stream is busy; this stub never does.
     */
    public void setCodec(AudioCodec codec) {
        this.codec = codec;
    }

    public void join(AudioGroup group) {
        this.group = group;
    }
}
