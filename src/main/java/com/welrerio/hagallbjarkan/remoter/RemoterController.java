package com.welrerio.hagallbjarkan.remoter;

import android.content.Context;

import com.welrerio.hagallbjarkan.protocol.remoter.RemoterProtocol;
import com.welrerio.hagallbjarkan.utils.AdvertiseUtils;

public class RemoterController {

    /**
     * 发送 remoter 广播数据
     *
     * @param srcId    发送者id
     * @param dataType 数据类型
     * @param data     数据
     * @param seq      连续序号
     */
    public static void send(Context context, int srcId, int dataType, byte[] data, int seq) {
        // dataType and seq keep only their low 8 bits after the byte cast, and 31 is always passed
        // as the second argument.
        byte[][] rawData = RemoterProtocol.encoder(((byte) dataType), (byte) 31, srcId, data, (byte) seq);
        AdvertiseUtils.advertiseData(context, AdvertiseUtils.createAdvertiseData03(rawData));
    }

}
