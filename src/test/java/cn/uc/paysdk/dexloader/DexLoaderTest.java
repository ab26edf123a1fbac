/*
 * Drives DexLoader under Robolectric against the files it extracts into UCPaySDK/jars of the app
 * files dir. The tests cover a first start, a later start over extracted files, and an extracted
 * entry.xml whose entry class can't be loaded. A fourth test runs the parser on its own. Each test
 * ends by destroying the loader singleton, so the next getInstance starts from scratch.
 */
package cn.uc.paysdk.dexloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.common.security.SecurityUtil;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;
import cn.uc.paysdk.stub.StubCore;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DexLoaderTest {
    private File entryXml;

    @Before
    public void setUp() {
        CommonVars.context = RuntimeEnvironment.getApplication();
        // Where the loader keeps the extracted entry.xml; core.jar sits in the same folder.
        entryXml = new File(CommonVars.context.getFilesDir(), "UCPaySDK/jars/entry.xml");
    }

    @After
    public void tearDown() {
        DexLoader.destroyInstance();
    }

    /**
     * Writes the text in the M9 format, the one EntryXmlParser reads.
     */
    private void writeEncrypted(File file, String xml) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SecurityUtil.encryptM9(xml));
    }

    /**
     * One entry named core, mapped to INIT and to refund; refund names no command, so the parser
     * drops it.
     */
    private static String entryXml(String version, String entryClass) {
        return "<project ve=\"" + version + "\" minspace=\"1\">"
                + "<entry name=\"core\" entryclass=\"" + entryClass + "\" entryjar=\"core.jar\"/>"
                + "<jarApi name=\"INIT\" entry=\"core\"/><jarApi name=\"refund\" entry=\"core\"/></project>";
    }

    @Test
    public void firstStartHandsTheStandInCoreToEachCommand() {
        Map<Commands, IDispatcher> dispatchers = DexLoader.getInstance().createDispatchers();

        StubCore core = StubCore.getInstance();
        assertSame(core, dispatchers.get(Commands.INIT));
        assertSame(core, dispatchers.get(Commands.PAY));
        assertSame(core, DexLoader.getInstance().getDispatcherByName("core"));
        assertNull(DexLoader.getInstance().getDispatcherByName("other"));
        assertEquals("7.0.1.0", core.version);
        assertSame(dispatchers, core.dispatchers);
        assertTrue(new File(entryXml.getParent(), "core.jar").length() > 0);
    }

    @Test
    public void laterStartReusesExtractedFilesUnlessTheirVersionIsOlder() throws Exception {
        DexLoader.getInstance().createDispatchers();
        DexLoader.destroyInstance();
        // Marks the file with a known time; if the next start rewrote the file, that time would
        // change.
        entryXml.setLastModified(1000000L);

        assertSame(StubCore.getInstance(), DexLoader.getInstance().createDispatchers().get(Commands.PAY));
        assertEquals(1000000L, entryXml.lastModified());

        DexLoader.destroyInstance();
        writeEncrypted(entryXml, entryXml("7.0.0.9", StubCore.class.getName()));
        assertSame(StubCore.getInstance(), DexLoader.getInstance().createDispatchers().get(Commands.PAY));
    }

    @Test
    public void extractedEntryXmlNamingAMissingClassIsWipedAndRetried() throws Exception {
        // Uses the version the first start reports, but names a class that doesn't exist, so
        // loading its core fails.
        writeEncrypted(entryXml, entryXml("7.0.1.0", "cn.uc.paysdk.stub.Missing"));

        Map<Commands, IDispatcher> dispatchers = DexLoader.getInstance().createDispatchers();

        assertSame(StubCore.getInstance(), dispatchers.get(Commands.PAY));
        assertSame(StubCore.getInstance(), DexLoader.getInstance().getDispatcher(Commands.INIT));
    }

    @Test
    public void parserReadsAnEncryptedEntryXmlAndSkipsUnknownCommands() throws Exception {
        File file = new File(CommonVars.context.getFilesDir(), "parse.xml");
        writeEncrypted(file, entryXml("7.0.2.0", "a.Core"));

        EntryXmlParser parser = new EntryXmlParser();
        // Parsing alone never loads a.Core, so any class name works here.
        parser.parse(file.getPath());

        assertEquals("7.0.2.0", parser.getVersion());
        assertEquals(1, parser.getMinSpace());
        // Only INIT is left, because refund was skipped.
        assertEquals(1, parser.getCommandEntries().size());
        assertEquals("core", parser.getCommandEntries().get(Commands.INIT));
        assertEquals("a.Core", parser.getEntries().get("core").entryClassName);
        assertEquals("core.jar", parser.getEntries().get("core").jarName);
    }
}
