/*
 * Converts between these fields and the 48-byte wire form. The no-argument constructor builds a
 * client request, toByteArray encodes it and the byte constructor decodes a reply. Only mode,
 * stratum and three timestamps are kept; every other byte is written as zero and ignored on read.
 */
package com.jalririx.playback.utils;

/**
 * A 48-byte NTP packet. Timestamps are seconds since 1 January 1900.
 */
public class NtpMessage {
    private static final double SECS_FROM_1900_TO_1970 = 2208988800.0;
    private static final double TWO_POW_32 = 4294967296.0;

    public int mode;
    public int stratum;
    public double originateTimestamp;
    public double receiveTimestamp;
    public double transmitTimestamp;

    /**
     * A client request (version 3, mode 3) stamped with the current time.
     */
    public NtpMessage() {
        this.mode = 3;
        // Unix milliseconds become NTP seconds: 1500 ms gives 1.5 plus the 1900-to-1970 offset.
        this.transmitTimestamp = System.currentTimeMillis() / 1000.0 + SECS_FROM_1900_TO_1970;
    }

    public NtpMessage(byte[] packet) {
        this.mode = packet[0] & 0x7;
        this.stratum = packet[1] & 0xff;
        this.originateTimestamp = decodeTimestamp(packet, 24);
        this.receiveTimestamp = decodeTimestamp(packet, 32);
        this.transmitTimestamp = decodeTimestamp(packet, 40);
    }

    public byte[] toByteArray() {
        byte[] p = new byte[48];
        // Bits 3 to 5 hold version 3 and bits 0 to 2 the mode, so a client request's first byte is
        // 0x1B; the top two bits stay zero.
        p[0] = (byte) ((3 << 3) | (mode & 0x7));
        p[1] = (byte) stratum;
        encodeTimestamp(p, 24, originateTimestamp);
        encodeTimestamp(p, 32, receiveTimestamp);
        encodeTimestamp(p, 40, transmitTimestamp);
        return p;
    }

    public static void encodeTimestamp(byte[] array, int pointer, double timestamp) {
        // Splits the value into 32-bit whole seconds and a 32-bit binary fraction: 0.5 s gives a
        // fraction of 0x80000000.
        long seconds = (long) timestamp;
        long fraction = (long) ((timestamp - seconds) * TWO_POW_32);
        long value = (seconds << 32) | (fraction & 0xffffffffL);
        // Writes big-endian by filling from the last byte and shifting right.
        for (int i = 7; i >= 0; i--) {
            array[pointer + i] = (byte) value;
            value >>>= 8;
        }
    }

    private static double decodeTimestamp(byte[] array, int pointer) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            // Reads both halves big-endian; masking with 0xff keeps bytes unsigned, so seconds of
            // 2^31 and above stay positive in the long.
            seconds = (seconds << 8) | (array[pointer + i] & 0xff);
            fraction = (fraction << 8) | (array[pointer + 4 + i] & 0xff);
        }
        return seconds + fraction / TWO_POW_32;
    }
}
