/*
 * Frames raw command bytes into packets and reads them back. wrapCommand lays out a header, a
 * channel, a flag, a mesh ID, a two-byte length, the command and a trailing checksum.
 * extractPayload reads the command back out of that same layout using the length field. hasHeader
 * and startsWith test a byte array against a prefix, and the class keeps no state beyond two
 * constant arrays.
 */
package app.core;

import android.util.Log;

import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;

public abstract class CommandPacketUtil {
        /**
         * hasHeader matches all six bytes. wrapCommand copies only the first four and writes the
         * channel into the last two, so hasHeader matches wrapped packets whose channel is 1.
         */
        private static final byte[] magicHeader = {(byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, (byte) 0x00, (byte) 0x01};
        private static final byte[] emptyBytes = {};


        /**
         * Compares byte by byte from index 0. An empty prefix matches any array, and a null array
         * or prefix throws.
         */
        public static boolean startsWith(byte[] array, byte[] prefix) {
            if (array.length < prefix.length) return false;
            for (int i = 0; i < prefix.length; i++) {
                if (array[i] != prefix[i]) return false;
            }
            return true;
        }

        public static boolean startsWithEmpty(byte[] array){
            return startsWith(array, emptyBytes);
        }

        public static boolean hasHeader(byte[] array) {
            return startsWith(array, magicHeader);
        }

        /**
         * Reads the big-endian length at bytes 8–9 and copies that many bytes starting at index
         * 10. For example, bytes 8–9 of 0x00 0x03 give the three bytes at 10..12. Arrays shorter
         * than 11 bytes give null, and so does a length that runs past the end, because arraycopy
         * throws and the exception is caught here.
         */
        public static byte[] extractPayload(byte[] array) {
            if (array.length < 11) return null;
            byte[] payload = null;
            try {
                int length = ((array[8] & 0xFF) << 8) | (array[9] & 0xFF);
                byte[] buffer = new byte[length];
                System.arraycopy(array, 10, buffer, 0, length);
                payload = buffer;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return payload;
        }

        /**
         * For an n-byte command the output is 11 + n bytes: 0–3 header, 4–5 channel big-endian, 6
         * low byte of someFlag, 7 low byte of meshId, 8–9 n big-endian, then the command, and a
         * checksum last. For n = 3 the result is 14 bytes, with the checksum at index 13.
         */
        public static byte[] wrapCommand(byte[] original, int channel, int meshId, int someFlag) {
            // An empty prefix matches any array, so this logs on every call.
            if (startsWith(original,  new byte[]{})){
                Log.i("StandardCommandPackageUtil", "wrapCommand: ");
            }

            byte[] magic = magicHeader;  // 直接用常量

            byte[] result = new byte[magic.length + 5 + original.length];

            // 1. 头部
            System.arraycopy(magic, 0, result, 0, magic.length - 2);

            byte[] cmdX = new byte[]{(byte) ((channel >> 8) & 0xFF), (byte) (channel & 0xFF)};
            System.arraycopy(cmdX, 0, result, magic.length - 2, 2);

            result[magic.length] = (byte) (someFlag & 0xFF);
            result[magic.length + 1] = (byte) (meshId & 0xFF);

            // n is stored in two bytes, so only its low 16 bits survive.
            byte[] meshTypeBytes = new byte[]{(byte) ((original.length >> 8) & 0xFF), (byte) (original.length & 0xFF)};
            System.arraycopy(meshTypeBytes, 0, result, magic.length + 2, 2);

            // 4. 原始数据
            System.arraycopy(original, 0, result, magic.length + 4, original.length);

            // 5. 校验
            result[magic.length + 4 + original.length] = (byte) ProtocolCommands.computeChecksum(result, result.length - 1);

            return result;
        }
    }
