/*
 * Checks the parser for single-line NV commands. The forms are N for an item, E for an item file,
 * D for a data file and R for a removal. Each needs its exact token count, items must fit 0 to
 * 65535, and byte lists must hold values from 0 to 255 with no empty field.
 */
package com.amazon.wireless.mdmsettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NvCommandTest {
    @Test
    public void eachFormParsesInEitherLetterCase() {
        // 0x1A2 is 418. The bytes decode 0xff as 255, stored as -1, and the leading zero of 010
        // makes it octal 8.
        NvCommand command = NvCommand.create("N 0x1A2 1,0xff,010");
        assertEquals(NvCommand.Operation.WRITE_NV_ITEM, command.operation());
        assertEquals(Integer.valueOf(418), command.item());
        assertArrayEquals(new byte[] {1, -1, 8}, command.value());

        command = NvCommand.create("e /nv/item_files/a 7");
        assertEquals(NvCommand.Operation.WRITE_ITEM_FILE, command.operation());
        assertEquals("/nv/item_files/a", command.path());
        assertArrayEquals(new byte[] {7}, command.value());

        // A trailing comma is ignored and gives no extra byte.
        command = NvCommand.create("d /data/b 1,2,");
        assertEquals(NvCommand.Operation.WRITE_DATA_FILE, command.operation());
        assertArrayEquals(new byte[] {1, 2}, command.value());

        command = NvCommand.create("R /data/b");
        assertEquals(NvCommand.Operation.REMOVE_EFS_FILE, command.operation());
        assertEquals("/data/b", command.path());
        // A removal carries only a path, so it has no value.
        assertNull(command.value());
    }

    @Test
    public void theTokenCountMustMatchTheForm() {
        assertNull(NvCommand.create("N 1"));
        assertNull(NvCommand.create("E /a 1 2"));
        assertNull(NvCommand.create("R /a 1"));
        assertNull(NvCommand.create("X 1 2"));
        // A leading space breaks the tokenizing, so the line is rejected.
        assertNull(NvCommand.create(" N 1 2"));
        assertNull(NvCommand.create("   "));
    }

    @Test
    public void itemsAndBytesOutOfRangeOrMalformedRejectTheCommand() {
        // 65535 is the largest item accepted, and 65536 is the first one rejected.
        assertEquals(Integer.valueOf(0xFFFF), NvCommand.create("N 65535 0").item());
        assertNull(NvCommand.create("N 65536 0"));
        assertNull(NvCommand.create("N -1 0"));
        assertNull(NvCommand.create("N x 0"));
        // 256 and -1 fall outside a byte, and an empty field between commas is rejected, unlike a
        // trailing comma.
        assertNull(NvCommand.create("N 1 256"));
        assertNull(NvCommand.create("N 1 -1"));
        assertNull(NvCommand.create("N 1 1,,2"));
        assertNull(NvCommand.create("N 1 ,,"));
        assertNull(NvCommand.create("E /a 1,z"));
    }
}
