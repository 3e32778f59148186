// Stand-in for a part of the phone's RTP audio engine, which Robolectric's Android lacks: a device part, not rebuilt.
// It keeps its mode; no sound is mixed or played.
package android.net.rtp;

public class AudioGroup {
    public static final int MODE_MUTED = 1;

    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Empty here; Android's drops joined streams.
     */
    public void clear() {
    }
}
