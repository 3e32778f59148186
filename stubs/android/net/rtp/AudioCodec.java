// Stand-in for a part of the phone's RTP audio engine, which Robolectric's Android lacks: a device part, not rebuilt.
package android.net.rtp;

public class AudioCodec {
    /**
     * Lacks Android's type, rtpmap and fmtp fields.
     */
    public static final AudioCodec PCMU = new AudioCodec();

    private AudioCodec() {
    }
}
