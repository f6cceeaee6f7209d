/*
 * Robolectric test of Unity2Android on a MainActivity that SdkTestSupport has started and
 * initialized. showToast shows its text, SdkTestSupport.unity must report the Main Camera
 * FromAndroid call, GetFreeDiskSpace reads the data directory's file system stats, and
 * restartApplication starts MainActivity again in a new, cleared task.
 */
package com.elvavo.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The plug-in Unity calls. */
@RunWith(RobolectricTestRunner.class)
public class Unity2AndroidTest {
    @After
    public void tearDown() {
        SdkTestSupport.forgetInit();
    }

    @Test
    public void toastFreeSpaceAndRestart() {
        SdkTestSupport.reset();
        MainActivity activity = SdkTestSupport.startInitialized();
        Unity2Android plugin = new Unity2Android();

        assertTrue(plugin.showToast("Saved"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(SdkTestSupport.unity("Main Camera.FromAndroid(hello unity i'm android)"));

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 200);
        // registerStats gives 1000 blocks, 300 free and 200 available; the expected value is the
        // 200 available blocks times the block size, not the 300 free ones.
        assertEquals(200L * ShadowStatFs.BLOCK_SIZE, plugin.GetFreeDiskSpace());

        assertTrue(SdkTestSupport.exits(plugin::restartApplication));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masked, so other flags on the restart intent don't fail the check, while both NEW_TASK
        // and CLEAR_TASK must be set.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, restart.getFlags() & task);
    }
}
