/*
 * Checks that clicking the screen-on check box sets the window's keep-screen-on flag, and that a
 * second click clears it.
 */
package telvivel.tom.candlelightbabymonitorreceiverfree;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import org.junit.Test;

public class ScreenOnTest extends AppTest
{
    @Test
    public void checkBoxKeepsScreenOn()
    {
        activity.findViewById(R.id.cbScreenOn).performClick();
        // The mask leaves out the other window flags, so only the keep-screen-on bit is compared.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.findViewById(R.id.cbScreenOn).performClick();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
