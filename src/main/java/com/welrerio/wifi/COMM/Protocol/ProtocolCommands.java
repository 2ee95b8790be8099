/*
 * Builds the byte payloads sent to the lights and switches, and parses their replies. Almost every
 * builder goes through withChecksum, which casts each int argument to a byte, keeping its low 8
 * bits, and then appends computeChecksum. Only the timer tables are laid out by hand:
 * buildTimerTable writes them with writeTimer, and ResponseParser reads them back with readTimer
 * using the same offsets for each entry size. A builder's remote argument only chooses the
 * trailing flag byte, through flag().
 */
package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;
import android.util.SparseArray;

import com.welrerio.wifi.ActivitySettingSwitch;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.DeviceState2;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.Model.TimerItem;
import com.welrerio.wifi.flutter.bean.PlantLightPickerParams;

import java.util.ArrayList;
import java.util.Calendar;

import app.dao.SymphonyUtils;

/**
 * Payloads of the controller protocol (TCP port 5577, and inside the framed and BLE packets).
 * Every payload ends in computeChecksum over the bytes before it. A trailing flag byte of a
 * command is 0xF0 when it goes to the device on the LAN and 0x0F when it goes through the cloud.
 * <p>
 * Replies: the state (14 bytes) starts with 0x81; every other reply starts with 0x0F, then its
 * fields, and ends in the checksum.
 */
public abstract class ProtocolCommands {
    /**
     * The on and off values used in every power, channel and enable byte; parseState also compares
     * the power byte with ON.
     */
    public static final byte ON = 0x23;
    public static final byte OFF = 0x24;
    /**
     * LOCAL and REMOTE also mark a timer entry as enabled or disabled and as active or inactive.
     * An empty timer slot is a lone REMOTE byte.
     */
    public static final byte LOCAL = (byte) 0xF0;
    public static final byte REMOTE = 0x0F;
    /**
     * REPLY is the same byte as REMOTE; the parsers test a reply's first byte against it.
     */
    public static final byte REPLY = 0x0F;

    // opcodes
    public static final int OP_STATE = 0x81;
    public static final int OP_SET_CLOCK = 0x10;
    public static final int OP_CLOCK = 0x11;
    public static final int OP_SET_TIMERS = 0x21;
    public static final int OP_TIMERS = 0x22;
    public static final int OP_TIMER_GROUP = 0x26;
    public static final int OP_ENABLED_TIMERS = 0x27;
    public static final int OP_STATUS = 0x2C;
    public static final int OP_RAW_STATUS = 0x2D;
    public static final int OP_ELECTRIFY = 0x2E;
    public static final int OP_ELECTRIFY_ALT = 0x2F;
    public static final int OP_COLOR = 0x31;
    public static final int OP_WIRING = 0x33;
    public static final int OP_WHITE = 0x35;
    public static final int OP_CURVE = 0x36;
    public static final int OP_MODE = 0x61;
    public static final int OP_SYMPHONY_IC = 0x62;
    public static final int OP_IC_QUERY = 0x63;
    public static final int OP_SEGMENTS = 0x64;
    public static final int OP_SCENE_QUERY = 0x65;
    public static final int OP_COUNT = 0x66;
    public static final int OP_INDEX = 0x67;
    public static final int OP_SCENE = 0x68;
    public static final int OP_PALETTE = 0x69;
    public static final int OP_COLOR_ARRAY = 0x6A;
    public static final int OP_COLOR_TEMP = 0x6B;
    public static final int OP_CHANNEL = 0x70;
    public static final int OP_POWER = 0x71;
    public static final int OP_POWER_FADE = 0x72;
    public static final int OP_INIT = 0x7A;
    public static final int OP_LOCATION = 0x7B;
    public static final int OP_REQUEST = 0x7C;

    /**
     * Low 8 bits of the sum of the first length bytes.
     */
    public static byte computeChecksum(byte[] data, int length) {
        // Bytes are added as signed values, but only the low 8 bits are kept, so the result equals
        // the unsigned sum mod 256. For 0x81 0x8A 0x8B the signed sum is -362 and the unsigned sum
        // is 406; both give 0x96. The loop also stops early if data is shorter than length.
        int sum = 0;
        for (int i = 0; i < length && i < data.length; i++) {
            sum += data[i];
        }
        return (byte) (sum & 255);
    }

    /**
     * Gives the same result as computeChecksum under a second name.
     */
    public static byte checksum(byte[] data, int length) {
        return computeChecksum(data, length);
    }

    /**
     * Copies the values into a payload one byte longer and puts the checksum in the last byte.
     */
    private static byte[] withChecksum(int... values) {
        // Each int is cast to a byte, so only its low 8 bits reach the payload: 0x1234 becomes
        // 0x34. For example, withChecksum(0x81, 0x8A, 0x8B) returns four bytes ending in 0x96.
        byte[] data = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        data[values.length] = computeChecksum(data, values.length);
        return data;
    }

    private static int flag(boolean remote) {
        return remote ? REMOTE : LOCAL;
    }

    /**
     * Turns a fraction into a 0..255 level, clamped at both ends: 0.5f gives 127.5, rounded to
     * 128, and 1.2f gives 255.
     */
    private static int level(float fraction) {
        return Math.max(0, Math.min(255, Math.round(fraction * 255.0f)));
    }

    /**
     * Transition time in tenths of a second, e.g. 0.3f gives 3.
     */
    private static int tenths(float seconds) {
        // Clamped to 0..255, so 25.5 seconds and above all give 255, and negative times give 0.
        return Math.max(0, Math.min(255, Math.round(seconds * 10.0f)));
    }

    // ---- queries ----

    /**
     * State query; the reply is the 14-byte state read by ResponseParser.parseState.
     */
    public static byte[] buildPingCommand() {
        return withChecksum(OP_STATE, 0x8A, 0x8B);
    }

    /**
     * State query sent on connect; the extended form also asks for the extended state bytes.
     */
    public static byte[] buildStartCommand(boolean extended) {
        // The last query byte picks the form: 0x8B for the plain query, 0x8C for the extended one.
        return withChecksum(OP_STATE, 0x8A, extended ? 0x8C : 0x8B);
    }

    /**
     * State query by module type code: code 0 is the plain query.
     */
    public static byte[] buildStartCommand(int moduleCode) {
        // Any nonzero code, not only 1, selects the extended form.
        return buildStartCommand(moduleCode != 0);
    }

    /**
     * Clock query; the 12-byte reply is read by parseClock.
     */
    public static byte[] buildLightCommand(boolean remote) {
        // The same 0x1A 0x1B pattern is echoed as the second and third bytes of the 12-byte clock
        // reply's layout.
        return withChecksum(OP_CLOCK, 0x1A, 0x1B, flag(remote));
    }

    public static byte[] buildQueryTimersCommand(boolean remote) {
        return withChecksum(OP_TIMERS, 0x2A, 0x2B, flag(remote));
    }

    public static byte[] buildPowerAltCommand(boolean remote) {
        return withChecksum(OP_TIMER_GROUP, 0x2A, 0x2B, flag(remote));
    }

    public static byte[] buildAltOnOffCommand(boolean remote) {
        return withChecksum(OP_ENABLED_TIMERS, 0x2A, 0x2B, flag(remote));
    }

    public static byte[] buildStatusCommand(boolean option, boolean extended) {
        // The two options go out as 1 or 0, and there is no local/remote flag byte, so the payload
        // is always four bytes.
        return withChecksum(OP_STATUS, option ? 1 : 0, extended ? 1 : 0);
    }

    public static byte[] buildQueryStatusCommand(boolean remote) {
        return withChecksum(OP_RAW_STATUS, 0x2A, 0x2B, flag(remote));
    }

    public static byte[] buildQueryStatusCommand() {
        return buildQueryStatusCommand(false);
    }

    /**
     * Power-on behaviour of the channels; the 7-byte reply is read by parseElectrifyStates.
     */
    public static byte[] buildToggleCommand(boolean remote) {
        return withChecksum(OP_ELECTRIFY, 0x2A, 0x2B, flag(remote));
    }

    public static byte[] buildToggleAltCommand(boolean remote) {
        return withChecksum(OP_ELECTRIFY_ALT, 0x2A, 0x2B, flag(remote));
    }

    public static byte[] buildToggleAltCommand() {
        return buildToggleAltCommand(false);
    }

    /**
     * Switch channel states query (the same layout as the state query).
     */
    public static byte[] buildSwitchCommand(boolean remote) {
        // Unlike buildPingCommand, this appends the local/remote flag, so the payload is five
        // bytes instead of four.
        return withChecksum(OP_STATE, 0x8A, 0x8B, flag(remote));
    }

    public static byte[] buildSceneQuery(boolean remote) {
        return withChecksum(OP_SCENE_QUERY, 0x2A, 0x2B, flag(remote));
    }

    /**
     * Symphony IC settings query.
     */
    public static byte[] buildPresetCommand(boolean remote) {
        return withChecksum(OP_IC_QUERY, 0x2A, 0x2B, flag(remote));
    }

    public static byte[] buildInitCommand() {
        return withChecksum(OP_INIT, 0x2A, 0x2B);
    }

    public static byte[] buildRequestCommand(int value) {
        return withChecksum(OP_REQUEST, value, 0x0F);
    }

    public static byte[] buildLocationCommand(double latitude, double longitude) {
        // Degrees are sent as hundredths in two big-endian bytes: 12.34 becomes 1234, which is
        // 0x04D2, sent as 0x04 0xD2. A negative value is sent as its two's-complement low 16 bits.
        int lat = (int) Math.round(latitude * 100);
        int lon = (int) Math.round(longitude * 100);
        return withChecksum(OP_LOCATION, lat >> 8, lat, lon >> 8, lon, 0x0F);
    }

    // ---- clock ----

    public static byte[] buildScheduleCommand(int year, int month, int day, int hour, int minute, int second, int dayOfWeek, boolean remote) {
        // Each field is cast to one byte, so year must be the offset that parseClock adds 2000 to,
        // and month is 1-based to match parseClock's minus one.
        return withChecksum(OP_SET_CLOCK, 0x14, year, month, day, hour, minute, second, dayOfWeek, 0x00, flag(remote));
    }

    /**
     * Calendar's day of week (Sunday 1 .. Saturday 7) to the device's (Monday 1 .. Sunday 7).
     */
    public static int wrapIndexBack(int calendarDayOfWeek) {
        // Sunday 1 gives (1 + 5) % 7 + 1 = 7, Monday 2 gives 1, and Saturday 7 gives 6.
        return (calendarDayOfWeek + 5) % 7 + 1;
    }

    // ---- power ----

    public static byte[] buildPowerCommand(boolean on, boolean remote) {
        return withChecksum(OP_POWER, on ? ON : OFF, flag(remote));
    }

    /**
     * Power with a fade of the given seconds.
     */
    public static byte[] buildPowerSpeedCommand(boolean on, float seconds, boolean remote) {
        // A fade of 1.5 seconds goes out as 15.
        return withChecksum(OP_POWER_FADE, on ? ON : OFF, tenths(seconds), flag(remote));
    }

    public static byte[] buildChannelPowerCommand(int channel, boolean on) {
        // The trailing byte is always REMOTE; this builder has no local form.
        return withChecksum(OP_CHANNEL, channel, on ? ON : OFF, REMOTE);
    }

    /**
     * The plant light's four channels (items 0..3 of the picker): per channel its index, on/off
     * and two values. A channel left unset goes off with zero values.
     */
    public static byte[] buildPlantLightCommand(PlantLightPickerParams params) {
        PlantLightPickerParams.PlantLightItemBean[] items = {params.getItem0(), params.getItem1(), params.getItem2(), params.getItem3()};
        // Adds two slots, the opcode first and REMOTE last, with four bytes per channel between
        // them. That makes 18 values plus the checksum, 19 bytes in all.
        int[] values = new int[2 + items.length * 4];
        values[0] = OP_CHANNEL;
        for (int i = 0; i < items.length; i++) {
            PlantLightPickerParams.PlantLightItemBean item = items[i];
            // A null item uses its slot number as the index, so all four slots are always present
            // and in order.
            values[1 + i * 4] = item == null ? i : item.getIndex();
            values[2 + i * 4] = item != null && item.isOpen() ? ON : OFF;
            values[3 + i * 4] = item == null ? 0 : item.getValue1();
            values[4 + i * 4] = item == null ? 0 : item.getValue2();
        }
        values[values.length - 1] = REMOTE;
        return withChecksum(values);
    }

    // ---- colour and white (opcode 0x31: r g b warm [cool] select flag) ----
    // select 0xF0 sets the colour only, 0x0F the white only, 0x00 both.

    /**
     * 8 bytes: index 5 is the select byte (callers may patch it), index 7 the checksum.
     */
    public static byte[] buildConditionalCommand(int red, int green, int blue, int white, boolean remote) {
        // The select byte is fixed at 0x00, so colour and white are set together even when one of
        // them is zero.
        return withChecksum(OP_COLOR, red, green, blue, white, 0x00, flag(remote));
    }

    public static byte[] buildConditionalAltCommand(int red, int green, int blue, int white, boolean remote) {
        // Same layout as above, but select() picks the select byte from which of the values are
        // zero.
        return withChecksum(OP_COLOR, red, green, blue, white, select(red, green, blue, white), flag(remote));
    }

    public static byte[] buildCustomCommand(int red, int green, int blue, int white, boolean remote) {
        return withChecksum(OP_COLOR, red, green, blue, white, select(red, green, blue, white), flag(remote));
    }

    public static byte[] buildCustomAltCommand(int red, int green, int blue, int white, boolean remote) {
        return withChecksum(OP_COLOR, red, green, blue, white, 0x00, flag(remote));
    }

    private static int select(int red, int green, int blue, int white) {
        // White 0 means colour only (0xF0), even when red, green and blue are also 0. White with
        // all colour channels zero gives 0x0F, and white with any colour gives 0x00. For example,
        // (0,0,0,200) gives 0x0F and (10,0,0,200) gives 0x00.
        if (white == 0) {
            return 0xF0;
        }
        return (red | green | blue) == 0 ? 0x0F : 0x00;
    }

    public static byte[] buildFixedTimerCommand(int red, int green, int blue, boolean remote) {
        // Warm is forced to 0 and select to 0xF0, so only the colour changes.
        return withChecksum(OP_COLOR, red, green, blue, 0, 0xF0, flag(remote));
    }

    public static byte[] buildModeToggleCommand(int red, int green, int blue, boolean remote) {
        return withChecksum(OP_COLOR, red, green, blue, 0, 0xF0, flag(remote));
    }

    /**
     * Warm and cool white (9 bytes).
     */
    public static byte[] buildPatternCommand(int warm, int cool, boolean remote) {
        // Nine bytes, because cool white takes its own byte before the 0x0F select byte.
        return withChecksum(OP_COLOR, 0, 0, 0, warm, cool, 0x0F, flag(remote));
    }

    /**
     * Colour, warm and cool white together (9 bytes).
     */
    public static byte[] buildProgramCommand(int red, int green, int blue, int warm, int cool, boolean remote) {
        return withChecksum(OP_COLOR, red, green, blue, warm, cool, 0x00, flag(remote));
    }

    /**
     * Warm/cool white levels with a fade (opcode 0x35: warm cool on fade flag).
     */
    public static byte[] buildColorBrightnessCommand(int warm, int cool, boolean on, float seconds, boolean remote) {
        return withChecksum(OP_WHITE, warm, cool, on ? ON : OFF, tenths(seconds), flag(remote));
    }

    public static byte[] buildColorSpeedCommand(int cool, int warm, float seconds, boolean remote) {
        // The parameters arrive cool first but are written warm first, matching the 0x35 layout;
        // the switch byte is always ON.
        return withChecksum(OP_WHITE, warm, cool, ON, tenths(seconds), flag(remote));
    }

    /**
     * Single white channel, level given as 0..1.
     */
    public static byte[] buildWhiteDimmerCommand(float level, boolean on, float seconds, boolean remote) {
        // A level of 0.5f goes out as 128, with cool fixed at 0.
        return withChecksum(OP_WHITE, level(level), 0, on ? ON : OFF, tenths(seconds), flag(remote));
    }

    /**
     * Brightness 0..1 and colour temperature 0..1 (0 warm, 1 cool).
     */
    public static byte[] buildBrightnessColorCommand(float brightness, float seconds, boolean remote) {
        int value = level(brightness);
        // The same value goes into both the warm and the cool byte, so this changes only
        // brightness and always leaves the two whites equal.
        return withChecksum(OP_WHITE, value, value, ON, tenths(seconds), flag(remote));
    }

    public static byte[] buildWhiteBrightnessCommand(int level, float seconds) {
        // Always uses the LOCAL flag and ON, even when level is 0.
        return withChecksum(OP_WHITE, level, 0, ON, tenths(seconds), LOCAL);
    }

    public static byte[] buildWhiteOffCommand(int level, float seconds) {
        // A level of 0 switches the white off instead of only dimming it.
        return withChecksum(OP_WHITE, level, 0, level > 0 ? ON : OFF, tenths(seconds), LOCAL);
    }

    public static byte[] buildCctBrightnessCommand(int warm, int cool, float seconds) {
        return withChecksum(OP_WHITE, warm, cool, ON, tenths(seconds), LOCAL);
    }

    /**
     * ratio is the cool share 0..100 and brightness 0..100 of the total white.
     */
    public static byte[] buildWhiteLevelCommand(int ratio, int brightness, float seconds, boolean remote) {
        // Integer brightness times 255 is divided as a float. Brightness 50 gives 127.5, rounded
        // to 128; ratio 40 then gives cool round(51.2) = 51 and warm 77. Warm plus cool always
        // equals total.
        int total = Math.round(brightness * 255 / 100.0f);
        int cool = Math.round(total * ratio / 100.0f);
        return withChecksum(OP_WHITE, total - cool, cool, ON, tenths(seconds), flag(remote));
    }

    /**
     * Symphony brightness 0..255.
     */
    public static byte[] buildCountCommand(int level) {
        return withChecksum(OP_COUNT, level, 0x0F);
    }

    public static byte[] buildSpeedLevelCommand(boolean color, int first, int second, int third, int speed) {
        // color picks 0xF0 or 0x0F as the second byte; the three values and the speed are cast to
        // bytes as they are.
        return withChecksum(OP_COLOR_ARRAY, color ? 0xF0 : 0x0F, first, second, third, speed, 0x0F);
    }

    /**
     * Colour with a brightness and an effect byte (e.g. 1 = fade to it).
     */
    public static byte[] buildEffectCommand(int red, int green, int blue, int brightness, byte effect, boolean remote) {
        // Each channel is scaled by brightness / 255 in integer math before the cast: red 200 at
        // brightness 128 gives 25600 / 255 = 100. The select byte is 0xF0 minus the effect's low
        // bit, so an odd effect gives 0xEF and an even one gives 0xF0.
        return withChecksum(OP_COLOR, red * brightness / 255, green * brightness / 255, blue * brightness / 255, 0, 0xF0 - (effect & 1), flag(remote));
    }

    // ---- modes ----

    public static byte[] buildBuiltInModeCommand(int mode, byte speed, boolean remote) {
        // Same payload as buildEffectSpeedCommand. A speed byte above 127 arrives negative, but
        // the cast back keeps the same low 8 bits.
        return withChecksum(OP_MODE, mode, speed, flag(remote));
    }

    public static byte[] buildEffectSpeedCommand(int mode, int speed, boolean remote) {
        return withChecksum(OP_MODE, mode, speed, flag(remote));
    }

    public static byte[] buildModeIndexCommand(int index) {
        // Differs from buildIndexCommand only in its trailing 0x0F instead of 0xF0.
        return withChecksum(OP_INDEX, index, 0x0F);
    }

    public static byte[] buildIndexCommand(int index) {
        return withChecksum(OP_INDEX, index, 0xF0);
    }

    /**
     * Wiring type (the order of the colour channels).
     */
    public static byte[] buildModeCommand(int wiringType) {
        return withChecksum(OP_WIRING, wiringType, 0x0F);
    }

    /**
     * Symphony pixel count (beads) per segment.
     */
    public static byte[] buildDelayCommand(int count) {
        // Shares OP_SEGMENTS with buildSegmentCommand but sends only the count, as two big-endian
        // bytes: 300 becomes 0x01 0x2C.
        return withChecksum(OP_SEGMENTS, count >> 8, count, 0x0F);
    }

    public static byte[] buildSymphonyIcCommand(int pixels, int icType, int colorOrder) {
        // The pixel count takes two big-endian bytes, as in buildDelayCommand.
        return withChecksum(OP_SYMPHONY_IC, pixels >> 8, pixels, icType, colorOrder, 0x0F);
    }

    public static byte[] buildSegmentCommand(int width, int height, int icType, int colorOrder, int segmentWidth, int segmentHeight) {
        // Width and height each take two big-endian bytes, but segment width and height take only
        // one, so values above 255 there lose their high bits.
        return withChecksum(OP_SEGMENTS, width >> 8, width, height >> 8, height, icType, colorOrder, segmentWidth, segmentHeight, 0x0F);
    }

    public static byte[] buildCurveCommand(float start, float middle, float end, int mode) {
        // Each curve point is a 0..1 fraction turned into 0..255 by level().
        return withChecksum(OP_CURVE, level(start), level(middle), level(end), mode, 0x0F);
    }

    public static byte[] buildColorTempCommand(boolean enabled, int first, int second, int third, int fourth, int fifth, int sixth) {
        return withChecksum(OP_COLOR_TEMP, enabled ? ON : OFF, first, second, third, fourth, fifth, sixth, 0x0F);
    }

    /**
     * Up to 16 colours of a custom mode; each int is a colour.
     */
    public static byte[] buildColorPaletteCommand(int[] colors) {
        // The count byte tells the device how many RGB triples follow. Sixteen colours give 2 + 48
        // values plus the checksum, 51 bytes.
        int[] values = new int[2 + colors.length * 3];
        values[0] = OP_PALETTE;
        values[1] = colors.length;
        for (int i = 0; i < colors.length; i++) {
            values[2 + i * 3] = Color.red(colors[i]);
            values[3 + i * 3] = Color.green(colors[i]);
            values[4 + i * 3] = Color.blue(colors[i]);
        }
        return withChecksum(values);
    }

    public static byte[] buildColorArrayCommand(int[] colors, int speed, int count, boolean remote) {
        // Opcode, speed and count take the first three slots and the flag takes the last, with
        // three bytes per colour between them. Color.red, green and blue drop the alpha.
        int[] values = new int[4 + colors.length * 3];
        values[0] = OP_COLOR_ARRAY;
        values[1] = speed;
        values[2] = count;
        for (int i = 0; i < colors.length; i++) {
            values[3 + i * 3] = Color.red(colors[i]);
            values[4 + i * 3] = Color.green(colors[i]);
            values[5 + i * 3] = Color.blue(colors[i]);
        }
        values[values.length - 1] = flag(remote);
        return withChecksum(values);
    }

    /**
     * Fade in, hold and fade out (seconds) up to a maximum brightness.
     */
    public static byte[] buildSceneCommand(int fadeIn, int hold, int fadeOut, int maxBrightness) {
        return withChecksum(OP_SCENE, fadeIn, hold, fadeOut, maxBrightness, 0x0F);
    }

    // ---- timers ----
    // A timer table is {0x21} + entries + flag + checksum; a reply is {0x0F} + entries + padding
    // + checksum. Entry of 14 bytes: enabled(F0/0F) year month day hour minute second week duration p1..p4
    // active(F0/0F); 15: week p1..p5 active duration; 16: 14 + p7 p8; 17: 15 + p7 p8.
    // A type's entry size is the one its query's reply is read in (1 + 6 x entry + 3).

    /**
     * The switch timers (Model.TimerItem), one per channel: {0x21} + 4 entries + flag + checksum.
     * Entry of 13 bytes: enabled(F0/0F) year month day hour minute reserved action startHour
     * startMinute secondAction endHour endMinute. The 56-byte reply to 0x26 holds the same entries.
     */
    public static byte[] buildTimerGroupCommand(ArrayList timers) {
        // One opcode byte, four entries of 13 bytes, a flag and a checksum make 55 bytes.
        byte[] data = new byte[1 + 4 * 13 + 2];
        data[0] = OP_SET_TIMERS;
        for (int i = 0; i < 4; i++) {
            // When the list is null or shorter than four, a missing channel's entry is a lone
            // REMOTE byte with the rest zero, which parseTimerGroup reads back as disabled.
            TimerItem t = timers != null && i < timers.size() ? (TimerItem) timers.get(i) : null;
            int[] values = t == null ? new int[]{REMOTE} : new int[]{t.enabled ? LOCAL : REMOTE, t.yearOffset, t.month, t.day, t.hour, t.minute,
                    t.reserved, t.action, t.startHour, t.startMinute, t.secondAction, t.endHour, t.endMinute};
            for (int j = 0; j < values.length; j++) {
                data[1 + i * 13 + j] = (byte) values[j];
            }
        }
        // The flag is always LOCAL here, regardless of the route the table takes.
        data[data.length - 2] = LOCAL;
        data[data.length - 1] = computeChecksum(data, data.length - 1);
        return data;
    }

    public static byte[] buildTimerGroupExtendedCommand(ArrayList timers) {
        // Six 17-byte entries, always with the LOCAL flag.
        return buildTimerTable(OP_SET_TIMERS, timers, 6, 17, false);
    }

    public static byte[] buildTimerDetailCommandA(ArrayList timers, boolean remote) {
        return buildTimerTable(OP_SET_TIMERS, timers, 6, 14, remote);
    }

    public static byte[] buildTimerDetailCommandB(ArrayList timers, boolean remote) {
        // Only four 14-byte slots, so list items after the fourth are not sent.
        return buildTimerTable(OP_SET_TIMERS, timers, 4, 14, remote);
    }

    public static byte[] buildTimerDetailCommandC(ArrayList timers, boolean remote) {
        return buildTimerTable(OP_SET_TIMERS, timers, 6, 15, remote);
    }

    public static byte[] buildTimerDetailCommandD(ArrayList timers, boolean remote) {
        return buildTimerTable(OP_SET_TIMERS, timers, 6, 14, remote);
    }

    /**
     * The caller supplies the opcode; the entries are 16 bytes.
     */
    public static byte[] buildTimerDetailCommandE(ArrayList timers, byte opcode, boolean remote) {
        return buildTimerTable(opcode, timers, 6, 16, remote);
    }

    private static byte[] buildTimerTable(int opcode, ArrayList timers, int slots, int entrySize, boolean remote) {
        // Six slots of 14 bytes give 1 + 84 + 2 = 87 bytes. Items beyond the slot count are
        // dropped, and missing ones leave empty slots.
        byte[] data = new byte[1 + slots * entrySize + 2];
        data[0] = (byte) opcode;
        for (int i = 0; i < slots; i++) {
            // Every list element must be a TimerDetailItem, or the cast throws ClassCastException.
            TimerDetailItem item = timers != null && i < timers.size() ? (TimerDetailItem) timers.get(i) : null;
            writeTimer(data, 1 + i * entrySize, entrySize, item);
        }
        data[data.length - 2] = (byte) flag(remote);
        // The checksum covers everything before it, including the flag.
        data[data.length - 1] = computeChecksum(data, data.length - 1);
        return data;
    }

    private static void writeTimer(byte[] data, int offset, int size, TimerDetailItem item) {
        if (item == null) {
            // An empty slot is a single REMOTE byte; the rest of the slot stays zero from the new
            // array.
            data[offset] = REMOTE;
            return;
        }
        data[offset] = item.enabled ? LOCAL : REMOTE;
        byte[] params = {item.param1, item.param2, item.param3, item.param4, item.param5, item.param6, item.param7, item.param8};
        data[offset + 1] = (byte) item.year;
        data[offset + 2] = (byte) item.month;
        data[offset + 3] = (byte) item.day;
        data[offset + 4] = (byte) item.hour;
        data[offset + 5] = (byte) item.minute;
        data[offset + 6] = (byte) item.second;
        // The weekday bits are copied as they are, with no conversion.
        data[offset + 7] = item.weekBits;
        // 15- and 17-byte entries put the duration at offset 14, after the params. 14- and 16-byte
        // entries put it at offset 8, before params 1..5.
        if (size == 15 || size == 17) {
            System.arraycopy(params, 0, data, offset + 8, 6);
            data[offset + 14] = (byte) item.duration;
        } else {
            data[offset + 8] = (byte) item.duration;
            System.arraycopy(params, 0, data, offset + 9, 5);
        }
        // In 16- and 17-byte entries, param7 and param8 take the last two bytes: offsets 14 and
        // 15, or 15 and 16.
        if (size == 16 || size == 17) {
            data[offset + size - 2] = item.param7;
            data[offset + size - 1] = item.param8;
        }
        // Written last, so offset 13 always carries the active flag, which readTimer reads from
        // the same place for every size.
        data[offset + 13] = item.active ? LOCAL : REMOTE;
    }

    private static TimerDetailItem readTimer(byte[] data, int offset, int size) {
        TimerDetailItem item = new TimerDetailItem();
        // Any byte other than LOCAL, including an empty slot's REMOTE, reads as disabled or
        // inactive.
        item.enabled = data[offset] == LOCAL;
        item.active = data[offset + 13] == LOCAL;
        // & 255 turns each signed byte into 0..255.
        item.year = data[offset + 1] & 255;
        item.month = data[offset + 2] & 255;
        item.day = data[offset + 3] & 255;
        item.hour = data[offset + 4] & 255;
        item.minute = data[offset + 5] & 255;
        item.second = data[offset + 6] & 255;
        item.weekBits = data[offset + 7];
        // For 15- and 17-byte entries, the byte at offset 14 and the five bytes from offset 8 go
        // to setIndexedParams. Other sizes pass the six bytes from offset 8 to setExtraParams.
        if (size == 15 || size == 17) {
            item.setIndexedParams(data[offset + 14] & 255, data[offset + 8], data[offset + 9], data[offset + 10], data[offset + 11], data[offset + 12]);
            item.param6 = data[offset + 13];
        } else {
            item.setExtraParams(data[offset + 8], data[offset + 9], data[offset + 10], data[offset + 11], data[offset + 12], data[offset + 13]);
        }
        if (size == 16 || size == 17) {
            item.param7 = data[offset + size - 2];
            item.param8 = data[offset + size - 1];
        }
        return item;
    }

    /**
     * Replies from the device.
     */
    public static class ResponseParser {

        /**
         * Only the minimum length and the trailing checksum over all earlier bytes are checked, so
         * a reply longer than minLength also passes.
         */
        private static boolean isValidReply(byte[] data, int minLength) {
            return data != null && data.length >= minLength
                    && computeChecksum(data, data.length - 1) == data[data.length - 1];
        }

        /**
         * The 14-byte state: 0x81 type power mode run speed red green blue warm version cool
         * config checksum. remote marks a state that came through the cloud. A longer reply
         * not starting with 0x81 is the DeviceState2 layout.
         */
        public static DeviceState parseState(byte[] data, boolean remote) {
            DeviceState.StateDataFromType source = remote ? DeviceState.StateDataFromType.RemoteRequest : DeviceState.StateDataFromType.LocalRequest;
            // A reply of 17 bytes or more whose first byte, compared after casting OP_STATE to
            // byte, is not 0x81 goes to DeviceState2. A parsed count of 0 there gives null.
            if (data != null && data.length >= 17 && data[0] != (byte) OP_STATE) {
                DeviceState2 state2 = new DeviceState2(source);
                state2.parseBytes(data);
                return state2.getCount() == 0 ? null : state2;
            }
            // Only the first 14 bytes are checked: the checksum at byte 13 covers bytes 0..12, and
            // any bytes after it are ignored.
            if (data == null || data.length < 14 || data[0] != (byte) OP_STATE
                    || computeChecksum(data, 13) != data[13]) {
                return null;
            }
            DeviceState state = new DeviceState(source);
            state.setData(data);
            // Byte 1 is stored as the count and byte 10 as the delay; these are the two values the
            // digital light settings screen shows.
            state.setCount(data[1] & 255);
            // Ready only when the power byte equals ON (0x23); any other value reads as not ready.
            state.setReady(data[2] == ON);
            state.setDelay(data[10] & 255);
            // The same reply byte is stored under several field names.
            state.mode = data[3];
            state.modeByte = data[3];
            state.stateCode = data[3];
            state.runFlag = data[4];
            state.speed = data[5];
            state.red = data[6];
            state.green = data[7];
            state.blue = data[8];
            state.whiteLevel = data[9];
            state.white = data[9];
            state.warmWhite = data[9];
            state.whiteLevelByte1 = data[9];
            state.coolWhite = data[11];
            state.whiteLevelByte2 = data[11];
            state.temperature = data[11];
            // Byte 12 is read unsigned into both wiringByte and configByte.
            state.wiringByte = data[12] & 255;
            state.configByte = data[12] & 255;
            state.powerFlag = data[2];
            state.powerByte = data[2];
            state.switchState = data[2];
            // switches carry their channel states where lamps carry the colour
            state.state1 = data[6];
            state.state2 = data[7];
            state.state3 = data[8];
            state.state4 = data[9];
            float[] hsv = new float[3];
            // Colour bytes are made unsigned before Color.rgb. Pure red (255, 0, 0) has value 1.0
            // and saturation 1.0, stored as brightness 255 (the byte -1) and saturation 100.
            Color.colorToHSV(Color.rgb(data[6] & 255, data[7] & 255, data[8] & 255), hsv);
            state.brightness = (byte) Math.round(hsv[2] * 255);
            state.saturation = (byte) Math.round(hsv[1] * 100);
            return state;
        }

        /**
         * 12 bytes: 0x0F 0x11 0x14 year month day hour minute second weekday 0x00 checksum.
         */
        public static Calendar parseClock(byte[] data) {
            // data[1] is promoted to int before the compare; 0x11 is positive, so the signed byte
            // matches it.
            if (!isValidReply(data, 12) || data[1] != OP_CLOCK) {
                return null;
            }
            Calendar calendar = Calendar.getInstance();
            // The device's year is an offset from 2000, and its month is 1-based: year byte y
            // becomes 2000 + y, and month byte 3 becomes Calendar index 2, which is March. The
            // weekday byte is not read.
            calendar.set(2000 + (data[3] & 255), (data[4] & 255) - 1, data[5] & 255, data[6] & 255, data[7] & 255, data[8] & 255);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar;
        }

        private static ArrayList parseTimerTable(byte[] data, int entrySize) {
            if (!isValidReply(data, 2 + entrySize) || data[0] != REPLY) {
                return null;
            }
            ArrayList list = new ArrayList();
            // The division rounds down, so trailing padding is ignored: an 88-byte reply with
            // 14-byte entries gives 86 / 14 = 6 entries.
            int count = (data.length - 2) / entrySize;
            for (int i = 0; i < count; i++) {
                list.add(readTimer(data, 1 + i * entrySize, entrySize));
            }
            return list;
        }

        public static ArrayList parseTimerDetails(byte[] data) {
            // 14-byte entries; parseTimerDetailsAlt and parseTimerDetailsB read the same layout.
            return parseTimerTable(data, 14);
        }

        public static ArrayList parseTimerDetailsAlt(byte[] data) {
            return parseTimerTable(data, 14);
        }

        public static ArrayList parseTimerDetailsB(byte[] data) {
            return parseTimerTable(data, 14);
        }

        public static ArrayList parseTimerDetailsC(byte[] data) {
            // 17-byte entries.
            return parseTimerTable(data, 17);
        }

        public static ArrayList parseTimerDetailsD(byte[] data) {
            // 15-byte entries.
            return parseTimerTable(data, 15);
        }

        public static ArrayList parseTimerItems(byte[] data) {
            // 16-byte entries.
            return parseTimerTable(data, 16);
        }

        public static ArrayList parseTimerGroup(byte[] data) {
            // The minimum is the opcode plus four 13-byte entries, 53 bytes. Anything after the
            // entries is used only by the checksum test.
            if (!isValidReply(data, 1 + 4 * 13) || data[0] != REPLY) {
                return null;
            }
            ArrayList list = new ArrayList();
            for (int i = 0; i < 4; i++) {
                int o = 1 + i * 13;
                TimerItem t = new TimerItem();
                t.enabled = data[o] == LOCAL;
                t.yearOffset = data[o + 1] & 255;
                t.month = data[o + 2] & 255;
                t.day = data[o + 3] & 255;
                t.hour = data[o + 4] & 255;
                t.minute = data[o + 5] & 255;
                t.reserved = data[o + 6] & 255;
                t.action = data[o + 7] & 255;
                t.startHour = data[o + 8] & 255;
                t.startMinute = data[o + 9] & 255;
                t.secondAction = data[o + 10] & 255;
                t.endHour = data[o + 11] & 255;
                t.endMinute = data[o + 12] & 255;
                list.add(t);
            }
            return list;
        }

        /**
         * 7 bytes: 0x0F 0x2E then the power-on behaviour of channels 1..4, then the checksum.
         * Keys are the channel numbers, values their ActivitySettingSwitch.ElectrifyState.
         */
        public static SparseArray parseElectrifyStates(byte[] data) {
            if (!isValidReply(data, 7) || data[0] != REPLY) {
                return null;
            }
            SparseArray states = new SparseArray();
            for (int i = 0; i < 4; i++) {
                // Bytes 2..5 hold channels 1..4, and each is made unsigned before fromValue.
                states.put(i + 1, ActivitySettingSwitch.ElectrifyState.fromValue(data[2 + i] & 255));
            }
            return states;
        }

        /**
         * The IC settings reply: 0x0F, pixels (2 bytes), IC type, colour order ... checksum. The IC
         * type is looked up in the list for the device.
         */
        public static SymphonyICTypeItem parseSymphonyIcType(byte[] data) {
            // Only the length and byte 3, the IC type, are used.
            if (data == null || data.length < 4) {
                return null;
            }
            int icType = data[3] & 255;
            // Returns the first item from SymphonyUtils.buildIcTypes(0) whose id matches, or null
            // when none does.
            for (Object entry : SymphonyUtils.buildIcTypes(0)) {
                SymphonyICTypeItem item = (SymphonyICTypeItem) entry;
                if (item.id == icType) {
                    return item;
                }
            }
            return null;
        }
    }
}
