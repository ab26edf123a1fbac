/*
 * Checks versionCompare on numeric parts, missing parts and null.
 */
package cn.uc.paysdk.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionUtilTest {
    @Test
    public void comparesPartByPartWithMissingPartsAsZero() {
        assertTrue(VersionUtil.versionCompare("7.0.0.9", "7.0.1.0") < 0);
        // Parts compare as numbers, so 10 beats 9 even though "10" sorts first as text.
        assertTrue(VersionUtil.versionCompare("7.0.10", "7.0.9") > 0);
        assertEquals(0, VersionUtil.versionCompare("7.0", "7.0.0.0"));
        assertTrue(VersionUtil.versionCompare("7.0.1", "7.0.1.0.1") < 0);
        // null has no parts, so it counts as all zeros.
        assertTrue(VersionUtil.versionCompare(null, "7.0.1.0") < 0);
    }
}
