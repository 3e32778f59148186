/*
 * Checks the state right after launch. The application is the app's own class and the wake and
 * Wi-Fi locks are held. Audio is in communication mode with the speaker on. The listener thread
 * runs on the fixed port, the list is empty, and the screen-on box and ad view exist.
 */
package telvivel.tom.candlelightbabymonitorreceiverfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;

public class StartTest extends AppTest
{
    @Test
    public void startsWithLocksAudioListenerAndScreen() throws Exception
    {
        assertEquals(CandleLightBabyMonitorReceiverFree.class, app.getClass());
        assertTrue(app.wakeLock.isHeld());
        assertTrue(app.wifiLock.isHeld());
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        assertTrue(app.listenerThread.isAlive());
        assertEquals(CandleLightBabyMonitorReceiverFree.LISTENERPORT, app.listenSocket.getLocalPort());
        expectRows();
        assertNotNull(activity.findViewById(R.id.cbScreenOn));
        assertNotNull(activity.findViewById(R.id.adView));
    }
}
