package com.welrerio.hagallbjarkan.utils;

public class ByteUtil {

    /**
     * 返回的十六进制字符串，空格分隔
     */
    public static String bytesToHexString(byte[] b) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input gives null, not an empty string.
        if (b == null || b.length <= 0) {
            return null;
        }
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Pads one-digit values, so 0x0A gives "0a". Digits are lowercase, and every byte, the
            // last too, is followed by a space: {0x0A, 0xFF} gives "0a ff ".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv + " ");
        }
        return stringBuilder.toString();
    }
    /**
     * 返回的十六进制字符串
     */
    public static String bytesToHexStringNoSpace(byte[] b) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (b == null || b.length <= 0) {
            return null;
        }
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            // Same digits without a separator: {0x0A, 0xFF} gives "0aff".
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    private static byte charToByte(char c) {
        // A character outside this table gives -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Uppercasing and dropping spaces let the output of bytesToHexString be parsed back.
        hexString = hexString.toUpperCase().replace(" ","");
        // An odd trailing digit is dropped: "ABC" gives {0xAB}.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }


    /**
     * The order is big-endian: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
     */
    public static byte[] toBytes(int s) {
        byte[] b = new byte[4];
        b[0] = (byte) (((s & 0xff000000) >> 24) & 0xFF);
        b[1] = (byte) (((s & 0x00ff0000) >> 16) & 0xFF);
        b[2] = (byte) (((s & 0x0000ff00) >> 8) & 0xFF);
        b[3] = (byte) (s & 0x000000ff);
        return b;
    }


    /**
     * 设置 int 类型的某一位为 1
     *
     * @param i   原始数字
     * @param pos 左移位数
     * @return 设置好的数字
     */
    public static int bitSet(int i, int pos) {
        return i | (1 << pos);
    }

    /**
     * 设置 int 类型的某一位为 0
     *
     * @param i   原始数字
     * @param pos 左移位数
     * @return 设置好的数字
     */
    public static int bitClear(int i, int pos) {
        // Setting the bit first makes the XOR always clear it: bitClear(0b1010, 1) gives 0b1000.
        return bitSet(i, pos) ^ (1 << pos);
    }

    /**
     * 获取 int 类型的某一位数字
     *
     * @param i   原始数字
     * @param pos 左移位数
     * @return 取得的数字
     */
    public static int bitGet(int i, int pos) {
        int tmp = 1 << pos;
        tmp = i & tmp;
        tmp >>= pos;
        return tmp != 1 ? 0 : 1;
    }

    /**
     * 设置 byte 类型的某一位为 1
     *
     * @param i   原始数字
     * @param pos 左移位数
     * @return 设置好的数字
     */
    public static byte bitSet(byte i, int pos) {
        return (byte) (i | (1 << pos));
    }

    /**
     * 设置 byte 类型的某一位为 0
     *
     * @param i   原始数字
     * @param pos 左移位数
     * @return 设置好的数字
     */
    public static byte bitClear(byte i, int pos) {
        return (byte) (bitSet(i, pos) ^ (1 << pos));
    }

    /**
     * 获取 byte 类型的某一位数字
     *
     * @param i   原始数字
     * @param pos 左移位数
     * @return 取得的数字
     */
    public static int bitGet(byte i, int pos) {
        int tmp = 1 << pos;
        tmp = i & tmp;
        tmp >>= pos;
        return tmp != 1 ? 0 : 1;
    }

    /**
     * Maps negative bytes to 128..255, e.g. (byte) 0xF0 gives 240.
     */
    public static Integer byteToInteger(Byte b) {
        int b2 = b;
        if (b < 0) {
            b2 = 0xff & b;
        }
        return b2;
    }

}
