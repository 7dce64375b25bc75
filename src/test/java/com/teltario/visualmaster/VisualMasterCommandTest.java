/*
 * Runs VisualMasterCommand.runCommand with 0 and an argument string, then checks that what the
 * tool prints is logged after "result :".
 */
package com.teltario.visualmaster;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VisualMasterCommandTest {

    @Test
    public void runCommandRunsToolAndLogsWhatItPrints() {
        // stubs/ is on the test PATH, so its t2l_hit stand-in runs.
        VisualMasterCommand.runCommand(0, "-m 3 -lxs 2");

        assertTrue(ShadowLog.getLogsForTag("VisualMasterCommand").stream()
                .anyMatch(log -> log.msg.equals("result :t2l_hit -m 3 -lxs 2")));
    }
}
