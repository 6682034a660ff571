/*
 * Frames a command and its payload into 64-byte packets for one fixed channel, and reassembles
 * replies framed the same way. write builds every packet into one buffer and hands it to a single
 * device write. readAll parses the first packet's header, rejects a wrong channel or command, then
 * bulk-reads the continuation packets and copies their payloads in order. Debug output goes to the
 * console only when the system property u2f.debug equals "true", ignoring case; that property is
 * read once at class load.
 */
package by.peltelin.fiscal.hidapi.u2f;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;

import java.io.IOException;

public class U2FCommunicator {

    /**
     * Chosen once in the static initializer below, so changing u2f.debug later has no effect.
     */
    private static final Debug DEBUGGER;

    static {
        Debug debug;
        if ("true".equalsIgnoreCase(System.getProperty("u2f.debug", "false"))) {
            debug = new U2FCommunicator.ConsoleDebug();
        } else {
            debug = new U2FCommunicator.EmptyDebug();
        }
        DEBUGGER = debug;
    }

    /**
     * A first packet has 4 channel bytes, 1 command byte and 2 length bytes, leaving 57 payload
     * bytes. A continuation packet has 4 channel bytes and 1 sequence byte, leaving 59.
     */
    private static final int PACKET_LEN = 64;
    private static final int FIRST_PACKET_HEADER_LEN = 7;
    private static final int CONTINUATION_PACKET_HEADER_LEN = 5;

    private static final int FIRST_PACKET_PAYLOAD_LEN = PACKET_LEN - FIRST_PACKET_HEADER_LEN;
    private static final int CONTINUATION_PACKET_PAYLOAD_LEN = PACKET_LEN - CONTINUATION_PACKET_HEADER_LEN;


    private final HidDevice device;
    /**
     * Written big-endian at the start of every outgoing packet and compared against the first
     * packet of every reply.
     */
    private final int channel;

    public U2FCommunicator(int channel, HidDevice device) {
        this.channel = channel;
        this.device = device;
    }

    public int write(int command, byte[] payload) throws IOException, DeviceNotConnectedException {
        return write(command, payload, device.getTimeout());
    }

    /**
     * Returns whatever the device write returns. For example, a 100-byte payload puts 57 bytes in
     * the first packet and 43 in one continuation, giving a 128-byte buffer. Unused bytes in the
     * last packet stay zero.
     */
    public int write(int command, byte[] payload, int timeout) throws IOException, DeviceNotConnectedException {

        int payloadLength = payload.length;

        int continuationsCount = calculateContinuationPacketCount(payloadLength);

        int buffLength = PACKET_LEN + PACKET_LEN * continuationsCount;
        byte[] buff = new byte[buffLength];

        buff[0] = (byte) (this.channel >>> 24);
        buff[1] = (byte) (this.channel >>> 16);
        buff[2] = (byte) (this.channel >>> 8);
        buff[3] = (byte) (this.channel);

        buff[4] = (byte) command;

        // The payload length is stored big-endian in two bytes.
        buff[5] = (byte) (payloadLength >> 8);
        buff[6] = (byte) (payloadLength);

        System.arraycopy(payload, 0, buff, FIRST_PACKET_HEADER_LEN, Math.min(payloadLength, FIRST_PACKET_PAYLOAD_LEN));

        if (continuationsCount > 0) {
            int buffPos = PACKET_LEN;
            int payloadPos = FIRST_PACKET_PAYLOAD_LEN;
            for (int i = 0; i < continuationsCount; i++) {

                buff[buffPos++] = (byte) (this.channel >>> 24);
                buff[buffPos++] = (byte) (this.channel >>> 16);
                buff[buffPos++] = (byte) (this.channel >>> 8);
                buff[buffPos++] = (byte) this.channel;

                // The continuation sequence number counts from 0 for the first continuation
                // packet.
                buff[buffPos++] = (byte) i;

                int length = Math.min(payloadLength - payloadPos, CONTINUATION_PACKET_PAYLOAD_LEN);
                System.arraycopy(payload, payloadPos, buff, buffPos, length);

                // This always advances by a full 59 bytes, even after a short final chunk, so each
                // packet starts on a 64-byte boundary.
                buffPos += CONTINUATION_PACKET_PAYLOAD_LEN;
                payloadPos += length;
            }
        }

        return send(buff, timeout);
    }

    /**
     * Ceiling division of the bytes beyond the first packet by 59. A length of 57 gives 0, 58
     * gives 1, 116 gives 1, and 117 gives 2.
     */
    private int calculateContinuationPacketCount(long payloadLength) {

        if (payloadLength <= FIRST_PACKET_PAYLOAD_LEN) {
            return 0;
        }

        long continuationLength = payloadLength - FIRST_PACKET_PAYLOAD_LEN;

        if (continuationLength % CONTINUATION_PACKET_PAYLOAD_LEN == 0) {
            return (int) (continuationLength / CONTINUATION_PACKET_PAYLOAD_LEN);
        } else {
            return (int) Math.floor((continuationLength) / CONTINUATION_PACKET_PAYLOAD_LEN) + 1;
        }
    }

    private int send(byte[] data, int timeout) throws IOException, DeviceNotConnectedException {
        debug("write next packet: ", data);
        return this.device.write(data, timeout);
    }

    private void debug(String msg, byte[] data) {
        DEBUGGER.debug(msg, data);
    }

    public byte[] read(int cmd) throws IOException, DeviceNotConnectedException {
        return readAll(cmd, device.getTimeout());
    }

    public byte[] read(int cmd, int timeout) throws IOException, DeviceNotConnectedException {
        return readAll(cmd, timeout);
    }

    /**
     * Continuation packets are fetched as one block of 64 bytes per packet, and their headers are
     * skipped rather than parsed. Any channel or command mismatch, or a first packet shorter than
     * 7 bytes, throws IOException.
     */
    private byte[] readAll(int cmd, int timeout) throws IOException, DeviceNotConnectedException {

        int counter = 0;

        byte[] data = this.device.read(timeout);
        debug("read packet [" + counter + "] ", data);

        if (data.length < FIRST_PACKET_HEADER_LEN) {
            throw new IOException("Invalid packet received");
        }

        byte[] channelArray = new byte[4];
        byte[] commandArray = new byte[1];
        byte[] lenArray = new byte[2];

        System.arraycopy(data, 0, channelArray, 0, channelArray.length);
        System.arraycopy(data, channelArray.length, commandArray, 0, commandArray.length);
        System.arraycopy(data, channelArray.length + commandArray.length, lenArray, 0, lenArray.length);

        int channel = bytesToInt(channelArray);
        // The channel, command and length are each decoded big-endian and unsigned from their own
        // slices of the header.
        int command = bytesToInt(commandArray, commandArray.length);
        int payloadLength = bytesToInt(lenArray, lenArray.length);

        if (channel != this.channel) {
            throw new IOException("Unexpected channel \"" + channel + "\" received");
        }

        if (cmd != command) {
            throw new IOException("Invalid command \"" + command + "\" received");
        }

        // The buffer is sized from the declared length. The copy below throws
        // ArrayIndexOutOfBoundsException if the first packet holds fewer payload bytes than that
        // length requires.
        byte[] buff = new byte[payloadLength];

        System.arraycopy(data, FIRST_PACKET_HEADER_LEN, buff, 0, Math.min(payloadLength, FIRST_PACKET_PAYLOAD_LEN));

        int continuationsCount = calculateContinuationPacketCount(payloadLength);

        if (continuationsCount > 0) {
            byte[] result = readNext(PACKET_LEN * continuationsCount, timeout);

            int srcPos = 0;
            int dstPos = FIRST_PACKET_PAYLOAD_LEN;
            for (int i = 0; i < continuationsCount; i++) {

                srcPos += CONTINUATION_PACKET_HEADER_LEN;

                int length = Math.min(payloadLength - dstPos, CONTINUATION_PACKET_PAYLOAD_LEN);
                System.arraycopy(result, srcPos, buff, dstPos, length);

                srcPos += CONTINUATION_PACKET_PAYLOAD_LEN;
                dstPos += length;
            }
        }

        return buff;
    }

    /**
     * Loops until exactly length bytes have arrived, since one device read may return fewer than
     * requested. A read returning zero or less aborts with IOException.
     */
    private byte[] readNext(int length, int timeout) throws IOException, DeviceNotConnectedException {

            byte[] buff = new byte[length];
            int offset = 0;
            while (offset < buff.length) {
                int count = this.device.read(buff, offset, buff.length - offset, timeout);
                if (count <= 0) {
                    throw new IOException("Incomplete response received");
                }
                offset += count;
            }

            return buff;

    }

    private final int bytesToInt(byte[] bytes) {
        return bytesToInt(bytes, 4);
    }

    /**
     * Folds the first length bytes big-endian, masking each to unsigned; for example, {0x01, 0x02}
     * with length 2 gives 258. A 4-byte value with its top bit set comes out negative, just as the
     * channel field is stored. A length over 4 throws.
     */
    private final int bytesToInt(byte[] bytes, int length) {
        int val = 0;
        if (length > 4) {
            throw new RuntimeException("Too big to fit in int");
        }
        for (int i = 0; i < length; i++) {
            val = val << 8;
            val = val | (bytes[i] & 0xFF);
        }
        return val;
    }

    private static abstract class Debug {
        abstract void debug(String msg, byte[] data);
    }

    /**
     * Prints the message, then each byte as two uppercase hex digits followed by a space, then a
     * newline.
     */
    private static class ConsoleDebug extends Debug {
        @Override
        void debug(String msg, byte[] data) {
            System.out.printf(msg);
            for (int i = 0; i < data.length; i++) {
                System.out.printf("%02X ", data[i]);
            }
            System.out.println();
        }
    }

    /**
     * Discards all debug output when debugging is off.
     */
    private static class EmptyDebug extends Debug {
        @Override
        void debug(String msg, byte[] data) {
        }
    }
}
