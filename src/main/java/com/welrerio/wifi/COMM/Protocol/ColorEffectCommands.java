/*
 * Builds two multi-colour payloads from lists of ARGB colours, each ending in a ProtocolCommands
 * checksum. buildColorList writes one 8-byte record per colour after a 3-byte head.
 * buildColorPicker writes an icon type, a mapped speed and two groups of packed RGB triples, each
 * group preceded by its count. Both size the array from the colour counts, so the counts and the
 * byte layout must change together. The alpha byte of every colour is dropped.
 */
package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;

import com.welrerio.wifi.flutter.bean.CustomPickerParams;

import app.util.ColorUtils;

public abstract class ColorEffectCommands {

    /**
     * 根据颜色列表构建指令
     *
     * @param colors 颜色列表
     * @return 0xA0 指令
     */
    public static byte[] buildColorList(long[] colors) {
        //每个颜色 8 字节，前面 3 字节为指令头，最后 1 字节为校验位
        int len = 8 * colors.length;
        // E.g. 2 colours give len 16 and a 20-byte array, with records at 3 and 11 and the
        // checksum at index 19.
        byte[] data = new byte[len + 4];

        data[0] = (byte) 0xA0;//指令
        data[1] = (byte) 0x00;

        data[2] = (byte) colors.length;//颜色数量

        int index = 3;
        for (int i = 1; i <= colors.length; i++) {
            // Only the low 32 bits of each long are used as the colour.
            int color = (int) colors[i - 1];
            byte r = (byte) (Color.red(color));//颜色 0xRR
            byte g = (byte) (Color.green(color));
            byte b = (byte) (Color.blue(color));

            //颜色序号 从 1 开始
            data[index] = (byte) 0;
            data[index + 1] = (byte) i;

            //颜色值
            data[index + 2] = r;
            data[index + 3] = g;
            data[index + 4] = b;

            data[index + 5] = (byte) 0;
            data[index + 6] = (byte) 0x00;
            data[index + 7] = (byte) 0xFF;

            index += 8;
        }

        //校验位
        data[len + 3] = ProtocolCommands.computeChecksum(data, len + 3);

        return data;
    }


    public static byte[] buildColorPicker(CustomPickerParams params) {


        CustomPickerParams.Function function = params.function;

        int len1 = function.color1SelectedColors.length;
        int len2 = function.color2SelectedColors.length;
        //校验位位置：5 字节头信息 + 第2组颜色数量 + 两组颜色
        int checksumIndex = len1 * 3 + 6 + len2 * 3;

        // Throws NumberFormatException unless builtinFuncUniID parses as a decimal int, and only
        // its low byte is sent.
        int iconType = Integer.parseInt(function.builtinFuncUniID);
        // ColorUtils.mapRange converts params.speed, and the rounded result is narrowed to one
        // byte.
        int speed = Math.round(ColorUtils.mapRange(100.0f, 0.0f, 1.0f, 31.0f, params.speed));
        byte[] data = new byte[checksumIndex + 1];

        data[0] = (byte) 0xA3;//指令

        data[1] = (byte) iconType;
        data[2] = (byte) speed;
        //以下固定 100
        data[3] = (byte) 100;
        data[4] = (byte) len1;


        int index = 5;
        //第1组颜色
        for (int i = 1; i <= len1; i++) {

            int color = (int) params.function.color1SelectedColors[i - 1];
            byte r = (byte) (Color.red(color));//颜色 0xRR
            byte g = (byte) (Color.green(color));
            byte b = (byte) (Color.blue(color));

            data[index] = r;
            data[index + 1] = g;
            data[index + 2] = b;

            index += 3;
        }

        data[index] = (byte) (len2);//第2组颜色数量
        index += 1;

        //第2组颜色
        for (int i = 1; i <= len2; i++) {

            int color = (int) params.function.color2SelectedColors[i - 1];
            byte r = (byte) (Color.red(color));//颜色 0xRR
            byte g = (byte) (Color.green(color));
            byte b = (byte) (Color.blue(color));

            data[index] = r;
            data[index + 1] = g;
            data[index + 2] = b;

            index += 3;
        }

        //校验位
        data[index] = ProtocolCommands.computeChecksum(data, checksumIndex);

        return data;
    }

}
