/*
 * Exercises ProtocolCommands.computeChecksum and ResponseParser on hand-built byte arrays, with no
 * device involved. withSum produces a reply the parser accepts, and the tests then corrupt one
 * byte to show that a bad checksum yields null. The tests cover the 14-byte state, a longer state
 * that takes its count from bytes 3 and 4, and a timer table that goes from buildTimerGroupCommand
 * into the 56-byte reply layout and back through parseTimerGroup.
 */
package com.welrerio.wifi.COMM.Protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.TimerItem;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The parsing rules — checksum, the 14-byte state layout, the switch timer table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ResponseParserTest {

    /**
     * Takes ints so that values above 127 can be written plainly; the array is one byte longer,
     * and that last byte is the checksum of all the values, e.g. withSum(0x71, 0x23) gives {0x71,
     * 0x23, 0x94}.
     */
    private static byte[] withSum(int... values) {
        byte[] data = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        data[values.length] = ProtocolCommands.computeChecksum(data, values.length);
        return data;
    }

    @Test
    public void checksumIsLowByteOfUnsignedSum() {
        // 0x71 + 0x23 = 0x94; the third byte lies outside the given length 2 and is ignored.
        assertEquals((byte) 0x94, ProtocolCommands.computeChecksum(new byte[]{(byte) 0x71, 0x23, 0x00}, 2));
        // 0xF0 + 0x2A = 0x11A, whose low byte is 0x1A: bytes count as unsigned and the carry is
        // dropped.
        assertEquals((byte) 0x1A, ProtocolCommands.computeChecksum(new byte[]{(byte) 0xF0, 0x2A}, 2));
    }

    @Test
    public void stateFieldsComeFromTheirBytes() {
        // 13 values plus the checksum make the 14-byte state; byte 2 is 0x23 (read as ready), mode
        // is byte 3, speed byte 5, red/green/blue bytes 6–8, warm white byte 9 and cool white byte
        // 11.
        byte[] reply = withSum(0x81, 0x33, 0x23, 0x61, 0x23, 0x10, 200, 100, 50, 7, 10, 9, 0x02);
        DeviceState state = ProtocolCommands.ResponseParser.parseState(reply, false);
        assertTrue(state.isReady());
        // The fields are signed bytes, so & 255 is needed for values such as 200, which would
        // otherwise read as -56.
        assertEquals(0x61, state.mode & 255);
        assertEquals(0x10, state.speed & 255);
        assertEquals(200, state.red & 255);
        assertEquals(100, state.green & 255);
        assertEquals(50, state.blue & 255);
        assertEquals(7, state.warmWhite & 255);
        assertEquals(9, state.coolWhite & 255);
        assertTrue(state.isLocalRequest());
    }

    @Test
    public void offStateIsReadAndBadChecksumRefused() {
        // Byte 2 is 0x24 here instead of 0x23, and that alone is read as not ready.
        byte[] reply = withSum(0x81, 0x33, 0x24, 0x61, 0x23, 0x10, 0, 0, 0, 0, 10, 0, 0);
        assertFalse(ProtocolCommands.ResponseParser.parseState(reply, false).isReady());
        // Index 13 is the checksum byte; XOR with 0x5A changes it, so the parser must return null
        // rather than a state.
        reply[13] ^= 0x5A;
        assertNull(ProtocolCommands.ResponseParser.parseState(reply, false));
    }

    @Test
    public void longerStateTakesItsCountFromBytes3And4() {
        // count 0x0100 = 256, delay 5, byte 6 = 35 (ready)
        byte[] reply = withSum(0x10, 0x33, 0x23, 0x01, 0x00, 5, 35, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // The count is bytes 3 and 4 big-endian: 0x01 << 8 | 0x00 = 256; 35 is 0x23, the same
        // value that marks ready in the short layout.
        DeviceState state = ProtocolCommands.ResponseParser.parseState(reply, false);
        assertNotNull(state);
        assertEquals(256, state.getCount());
        assertEquals(5, state.getDelay());
        assertTrue(state.isReady());
    }

    @Test
    public void switchTimerTableRoundTripsThroughTheReplyLayout() {
        ArrayList<TimerItem> timers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            TimerItem t = new TimerItem();
            t.enabled = i % 2 == 0;
            t.yearOffset = 26;
            t.month = 12;
            t.day = 14;
            t.hour = 20 + i;
            t.minute = 5;
            t.action = 35;
            t.startHour = 0;
            t.startMinute = 5;
            t.secondAction = 36;
            t.endHour = 0;
            t.endMinute = 1 + i;
            timers.add(t);
        }
        // Four entries of 13 bytes follow the 0x21 head, so bytes 1..52 are the table and the last
        // byte is the checksum.
        byte[] command = ProtocolCommands.buildTimerGroupCommand(timers);
        assertEquals(0x21, command[0]);
        assertEquals(ProtocolCommands.computeChecksum(command, command.length - 1), command[command.length - 1]);
        // the 56-byte reply: 0x0F, the same four 13-byte entries, padding, checksum
        byte[] reply = new byte[56];
        reply[0] = 0x0F;
        // The 52 entry bytes keep their positions; bytes 53 and 54 stay zero as padding, and byte
        // 55 gets a fresh checksum.
        System.arraycopy(command, 1, reply, 1, 52);
        reply[55] = ProtocolCommands.computeChecksum(reply, 55);
        ArrayList parsed = ProtocolCommands.ResponseParser.parseTimerGroup(reply);
        assertEquals(4, parsed.size());
        for (int i = 0; i < 4; i++) {
            TimerItem t = (TimerItem) parsed.get(i);
            // enabled alternates and hour and endMinute grow with i, so a dropped flag or a
            // reordered entry would fail here.
            assertEquals(i % 2 == 0, t.enabled);
            assertEquals(20 + i, t.hour);
            assertEquals(35, t.action);
            assertEquals(36, t.secondAction);
            assertEquals(1 + i, t.endMinute);
        }
        // Flipping the checksum's low bit makes the whole table refused as null.
        reply[55] ^= 1;
        assertNull(ProtocolCommands.ResponseParser.parseTimerGroup(reply));
    }
}
