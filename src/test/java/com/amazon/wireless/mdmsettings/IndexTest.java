/*
 * Parses NV indexes, generic indexes and patches from JSON text. It checks what each lookup
 * returns, including absent versions and carriers. It also checks that any malformed part makes
 * create return null instead of a partial object.
 */
package com.amazon.wireless.mdmsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The NV index, the generic index and the patches that they name.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    /**
     * Lets test JSON use single quotes inside Java strings. Each apostrophe becomes a double
     * quote, so values here cannot contain one.
     */
    private static byte[] json(final String text) {
        return text.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The file and signature names are derived from the version, so "3" gives 3.json and 3.sig,
     * while fw is always 10203.
     */
    private static String nvEntry(final String version) {
        return "{'ver':'" + version + "','fw':'10203','file':'" + version + ".json','sig':'"
                + version + ".sig'}";
    }

    @Test
    public void anNvIndexOfConsecutiveVersionsGetsEachAndTheNext() {
        final NvIndex index = NvIndex.create(json("{'att':[" + nvEntry("3") + "," + nvEntry("4")
                + "],'reset':[" + nvEntry("0") + "]}"));

        // get needs an exact carrier and version, so version 2 and carrier vzw below give null.
        final NvIndexEntry entry = index.get("att", 3);
        assertEquals(10203, entry.fwVersion());
        assertEquals("3.json", entry.filePath());
        // next returns the following entry in the same carrier's list, and null after the last.
        assertEquals(4, index.next(entry).version());
        assertNull(index.next(index.get("att", 4)));
        assertNull(index.get("att", 2));
        assertNull(index.get("vzw", 3));
        assertEquals("reset", index.get("reset", 0).carrier());
    }

    @Test
    public void oneBadPartRejectsTheWholeNvIndex() {
        final String good = "'vzw':[" + nvEntry("1") + "],";
        // Each of these fails the whole index, the good vzw list included. The cases are a gap
        // from 3 to 5, descending versions, a non-integer version, an object where a list belongs,
        // and truncated JSON.
        assertNull(NvIndex.create(json("{" + good + "'att':[" + nvEntry("3") + "," + nvEntry("5") + "]}")));
        assertNull(NvIndex.create(json("{" + good + "'att':[" + nvEntry("4") + "," + nvEntry("3") + "]}")));
        assertNull(NvIndex.create(json("{" + good + "'att':[" + nvEntry("1.5") + "]}")));
        assertNull(NvIndex.create(json("{" + good + "'att':{}}")));
        assertNull(NvIndex.create(json("{" + good)));
    }

    @Test
    public void aGenericIndexGivesTheHighestVersionAtOrBelowTheOneAsked() {
        // dbver is accepted either as a string or as a number.
        final GenericIndex index = GenericIndex.create(json("{'apns-conf':["
                + "{'dbver':'3','chksum':'c3','file':'a3','sig':'s3'},"
                + "{'dbver':7,'chksum':'c7','file':'a7','sig':'s7'}],'carrier':[]}"), "apns-conf");

        // Asking for 5, between 3 and 7, gives 3's entry. Asking for 9 gives 7's. Asking for 3
        // matches exactly, and anything below 3 gives null.
        assertEquals("a3", index.getEntry(5).filePath());
        assertEquals("c7", index.getEntry(9).checksum());
        assertEquals(3, index.getEntry(3).databaseVersion());
        assertNull(index.getEntry(2));
        assertNull(index.getEntry(0));

        // A missing key or a non-numeric dbver makes create return null.
        assertNull(GenericIndex.create(json("{'carrier':[]}"), "apns-conf"));
        assertNull(GenericIndex.create(json("{'apns-conf':[{'dbver':'x'}]}"), "apns-conf"));
    }

    @Test
    public void aPatchKeepsItsCommandsInOrderAndFailsWhole() {
        // The string version "2" parses to 2, and settings keep their listed order.
        final Patch patch = Patch.create(json("{'carrier':'att','version':'2',"
                + "'settings':['N 10 1','R /a']}"));
        assertEquals("att", patch.carrier());
        assertEquals(2, patch.version());
        final List<NvCommand> commands = patch.commands();
        assertEquals(NvCommand.Operation.WRITE_NV_ITEM, commands.get(0).operation());
        assertEquals(NvCommand.Operation.REMOVE_EFS_FILE, commands.get(1).operation());

        // A patch with no carrier still parses, and empty settings give no commands.
        assertEquals(0, Patch.create(json("{'version':1,'settings':[]}")).commands().size());
        assertNull(Patch.create(json("{'carrier':'att','version':'x','settings':[]}")));
        assertNull(Patch.create(json("{'carrier':'att','version':1,'settings':'N 10 1'}")));
        // One malformed command, here "N 10" with no value, rejects the whole patch.
        assertNull(Patch.create(json("{'carrier':'att','version':1,'settings':['N 10 1','N 10']}")));
        assertNull(Patch.create(json("{'carrier'")));
    }
}
