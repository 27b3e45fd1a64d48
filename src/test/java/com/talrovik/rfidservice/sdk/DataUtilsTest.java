/*
 * Checks DataUtils' conversions between bytes and hex, UTF-8, ASCII and GBK text, and its
 * four-byte int reader.
 */
package com.talrovik.rfidservice.sdk;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DataUtilsTest {

    @Test
    public void hexStringAndBytesConvertBothWaysKeepingLeadingZeros() {
        byte[] bytes = {0x00, 0x0A, (byte) 0xFF, 0x7F};
        assertEquals("000aff7f", DataUtils.byteToHexStr(bytes));
        assertArrayEquals(bytes, DataUtils.hexStrToByte("000AFF7F"));
        assertNull(DataUtils.hexStrToByte(null));
    }

    @Test
    public void textRoundTripsThroughEachCharset() {
        assertEquals("标签 épc", DataUtils.byteToUTFStr(DataUtils.utfStrToByte("标签 épc")));
        // UTF-8 length: two CJK characters at three bytes each, the space at one and é at two make
        // 3+3+1+2 = 9.
        assertEquals(9, DataUtils.utfStrToByte("标签 é").length);
        assertArrayEquals(new byte[]{0x45, 0x50, 0x43}, DataUtils.asciiStrToByte("EPC"));
        assertEquals("EPC", DataUtils.byteToASCIIStr(new byte[]{0x45, 0x50, 0x43}));
        assertArrayEquals(new byte[]{(byte) 0xB1, (byte) 0xEA, (byte) 0xC7, (byte) 0xA9}, DataUtils.gbkStrToByte("标签"));
        assertEquals("标签", DataUtils.byteToGBKStr(DataUtils.gbkStrToByte("标签")));
    }

    @Test
    public void bytesToIntReadsFourBytesLowByteFirstAtTheOffset() {
        byte[] ary = {0x55, 0x78, 0x56, 0x34, 0x12, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        // From offset 1 the bytes 78 56 34 12, read low byte first, give 0x12345678; from offset 5
        // four FF bytes give -1.
        assertEquals(0x12345678, DataUtils.bytesToInt(ary, 1));
        assertEquals(-1, DataUtils.bytesToInt(ary, 5));
    }
}
