/*
 * Turns a byte stream into MQTT frames and back on HawtDispatch transports. Decoding alternates
 * between two actions: the length action reads the header byte and the variable-length remaining
 * length, then hands off to a body action that waits for that many bytes and returns to the length
 * action. Both actions share the inherited readBuffer, readStart and readEnd cursors. Encoding
 * writes the header, the summed buffer length in the same 7-bit form, and then each buffer in
 * order.
 */
package app.mqtt;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtdispatch.transport.AbstractProtocolCodec;
import org.fusesource.hawtdispatch.util.BufferPools;
import org.fusesource.mqtt.codec.MQTTFrame;

/**
 * An HawtDispatch AbstractProtocolCodec to decode/encode MQTT Frames
 */
public class MqttFrameCodec extends AbstractProtocolCodec {

    /**
     * One static pool shared by every codec instance; the instance initializer stores it in the
     * inherited bufferPools field.
     */
    static private final BufferPools sharedBufferPools = new BufferPools();

    {
        bufferPools = sharedBufferPools;
    }

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, checked against the decoded length before any body is
     * read.
     */
    private int maxMessageLength = 100 * 1024 * 1024;

    private final Action lengthDecodeAction = new Action() {
        @Override
        public MQTTFrame apply() throws IOException {
            // A result of -1 means the length bytes are incomplete, so null is returned and the
            // whole length is decoded again once more data arrives.
            int length = readVarintLength();
            if (length >= 0) {
                if (length > maxMessageLength) {
                    throw new IOException("The maximum message length was exceeded");
                }
                if (length > 0) {
                    final byte headerByte = readBuffer.get(readStart);
                    // readEnd is one past the last length byte, so moving readStart there makes
                    // the body start at readStart.
                    readStart = readEnd;
                    nextDecodeAction = readBodyAction(headerByte, length);
                } else {
                    final byte headerByte = readBuffer.get(readStart);
                    readStart = readEnd;
                    return new MQTTFrame().header(headerByte);
                }
            }
            return null;
        }
    };

    // Decodes the variable-length remaining length; returns -1 while more data is needed.
    private int readVarintLength() {
        // The header byte sits at readStart, so readEnd - 1 starts on the first length byte.
        this.readEnd = readStart + 2;
        int rc = 0;
        int multiplier = 1;
        int pos = readBuffer.position();
        while (true) {
            // position() marks the end of received data; a byte at or past it has not arrived yet.
            if (readEnd - 1 >= pos) {
                return -1;
            }
            byte encodedByte = readBuffer.get(readEnd - 1);
            // For bytes 0x96 0x01: 22 is added with multiplier 1, the high bit continues, then 1 *
            // 128 gives 150.
            rc += (encodedByte & 127) * multiplier;
            if ((encodedByte & 128) == 0) {
                return rc;
            }
            multiplier *= 128;
            readEnd++;
        }
    }

    @Override
    protected void encode(Object value) throws IOException {
        MQTTFrame frame = (MQTTFrame) value;
        nextWriteBuffer.write(frame.header());

        // For a total of 150 the loop writes 0x96 (22 with the continuation bit) then 0x01; a
        // total of 0 still writes one 0x00 byte because of the do-while.
        int length = 0;
        for( Buffer buffer:frame.buffers) {
            length += buffer.length;
        }
        do {
            byte digit = (byte)(length & 0x7F);
            length >>>= 7;
            if ( length > 0 ) {
                digit |= 0x80;
            }
            nextWriteBuffer.write(digit);
        } while( length > 0 );

        for( Buffer buffer: frame.buffers) {
            nextWriteBuffer.write(buffer.data, buffer.offset, buffer.length);
        }
    }

    @Override
    protected Action initialDecodeAction() {
        return lengthDecodeAction;
    }

    Action readBodyAction(final byte header, final int length) {
        return new Action() {
            @Override
            public MQTTFrame apply() {
                int pos = readBuffer.position();
                // Too few body bytes since readStart, so readEnd is moved to the data end and null
                // asks for more input.
                if( pos - readStart < length ) {
                    readEnd = pos;
                    return null;
                } else {
                    Buffer body = new Buffer(readBuffer.array(), readStart, length);
                    // Both cursors move past the body, and the next frame is parsed from its
                    // header again.
                    readEnd = readStart += length;
                    nextDecodeAction = lengthDecodeAction;
                    return new MQTTFrame(body).header(header);
                }
            }
        };
    }
}
