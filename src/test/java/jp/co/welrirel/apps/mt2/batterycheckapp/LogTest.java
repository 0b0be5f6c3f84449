/*
 * Checks that Log.hexdump renders each byte as two lowercase hex digits (1 as 01, -1 as ff) and
 * returns null for null, and that Log.d writes nothing to ShadowLog while debug logging is off.
 */
package jp.co.welrirel.apps.mt2.batterycheckapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void hexdumpAndSilenceWhileDebugLogIsFalse() {
        assertEquals("01ff", Log.hexdump(new byte[] {1, -1}));
        assertNull(Log.hexdump(null));

        Log.d("LogTest", "hidden");
        assertTrue(ShadowLog.getLogsForTag("LogTest").isEmpty());
    }
}
