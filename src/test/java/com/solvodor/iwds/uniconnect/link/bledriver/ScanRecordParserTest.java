/*
 * Checks ScanRecordParser.parse() on raw advertisement bytes, reading the parsed fields by
 * reflection. Each structure is a length byte counting type and payload, then the type byte;
 * multi-byte UUIDs are little-endian, and parsing stops at a length that runs past the end.
 */
package com.solvodor.iwds.uniconnect.link.bledriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordParserTest {

    private static UUID uuid(String shortForm) {
        // Expands a short form onto the Bluetooth base UUID.
        return UUID.fromString(shortForm + "-0000-1000-8000-00805f9b34fb");
    }

    @Test
    public void readsNamesUuidsAndTheServiceDataOf180d() {
        // 16-bit (0x03), 32-bit (0x05) and 128-bit (0x07) ids land in one list, each
        // byte-reversed, e.g. 0x78 0x56 0x34 0x12 gives 12345678. Only 180d service data is kept,
        // and the expected "ye" shows that the structure after the zero length byte does not
        // replace it.
        byte[] record = {
                6, 0x09, 'W', 'a', 't', 'c', 'h',
                5, 0x03, 0x0d, 0x18, 0x0f, 0x18,
                5, 0x05, 0x78, 0x56, 0x34, 0x12,
                17, 0x07, 0x10, 0x0f, 0x0e, 0x0d, 0x0c, 0x0b, 0x0a, 0x09,
                0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01,
                5, 0x16, 0x0f, 0x18, 'n', 'o',
                5, 0x16, 0x0d, 0x18, 'y', 'e',
                0, 5, 0x16, 0x0d, 0x18, 'x', 'x' };
        ScanRecord parsed = ScanRecordParser.parse(record);

        assertEquals("Watch", ReflectionHelpers.getField(parsed, "localName"));
        assertEquals(Arrays.asList(uuid("0000180d"), uuid("0000180f"), uuid("12345678"),
                UUID.fromString("01020304-0506-0708-090a-0b0c0d0e0f10")),
                ReflectionHelpers.getField(parsed, "serviceUuids"));
        assertArrayEquals("ye".getBytes(), parsed.getServiceData());
    }

    @Test
    public void stopsAtAnOverrunningLengthKeepingWhatCameBefore() {
        ScanRecord parsed = ScanRecordParser.parse(new byte[] {
                3, 0x03, 0x0d, 0x18, 9, 0x16, 0x0d, 0x18, 'x' });
        assertEquals(Arrays.asList(uuid("0000180d")), ReflectionHelpers.getField(parsed, "serviceUuids"));
        assertNull(parsed.getServiceData());
        // A null record parses to a record without service data rather than throwing.
        assertNull(ScanRecordParser.parse(null).getServiceData());
    }
}
