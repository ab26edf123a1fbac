/*
 * Checks OdexValidator.validate on a small file in the app's files directory: it is refused before
 * any call with true, accepted after a call with true has run, and refused again once one byte
 * changes.
 */
package cn.uc.paysdk.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.uc.paysdk.common.CommonVars;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OdexValidatorTest {
    @Test
    public void passesTheStoredDigestAndRefusesAChangedFile() throws Exception {
        // CommonVars.context is set first because the next line resolves getFilesDir through it.
        CommonVars.context = RuntimeEnvironment.getApplication();
        File odex = new File(CommonVars.context.getFilesDir(), "core.dex");
        Files.write(odex.toPath(), new byte[]{1, 2, 3});

        assertFalse(OdexValidator.validate(odex.getPath(), "core", false));
        assertTrue(OdexValidator.validate(odex.getPath(), "core", true));
        assertTrue(OdexValidator.validate(odex.getPath(), "core", false));

        // Only the last byte changes (3 to 4) and the length stays the same, yet the check fails.
        Files.write(odex.toPath(), new byte[]{1, 2, 4});
        assertFalse(OdexValidator.validate(odex.getPath(), "core", false));
    }
}
