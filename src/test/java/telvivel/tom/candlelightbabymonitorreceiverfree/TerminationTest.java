/*
 * Checks that onTerminate releases both locks, returns audio to normal mode and lets the listener
 * thread end.
 */
package telvivel.tom.candlelightbabymonitorreceiverfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;

public class TerminationTest extends AppTest
{
    @Test
    public void terminationReleasesLocksAndStopsListener() throws Exception
    {
        app.onTerminate();
        assertFalse(app.wakeLock.isHeld());
        assertFalse(app.wifiLock.isHeld());
        assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
        // Gives the thread up to 5 s to finish before it is checked.
        app.listenerThread.join(5000);
        assertFalse(app.listenerThread.isAlive());

        // Robolectric terminates the app again when the test ends
        app.wakeLock.acquire();
        // Retaking both locks gives that second termination held locks to release.
        app.wifiLock.acquire();
    }
}
