/*
 * Declares BLE request methods purely as annotated signatures. @OpCode marks the opcode argument,
 * @Payload or @RawBytes marks the body, and @Retry marks a count. @WithResponse or @NoResponse
 * states whether a reply is awaited. Methods that await a reply return an RxJava Observable of
 * Response typed with the expected payload; the others return void.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.example.blelibrary.protocol.CloudParam;
import com.example.blelibrary.protocol.ConfigRouterParam;
import com.example.blelibrary.protocol.SwitchNetworkType;
import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.example.blelibrary.protocol.WifiState;
import com.example.blelibrary.protocol.standard.Response;

import io.reactivex.rxjava3.core.Observable;

import java.util.HashMap;
import java.util.List;

import annotation.BleApi;
import annotation.RawBytes;
import annotation.OpCode;
import annotation.Payload;
import annotation.NoResponse;
import annotation.WithResponse;
import annotation.Retry;

@BleApi
public interface RequestInterface {

    /**
     * 断开连接
     */
    @NoResponse
    void disconnect(@OpCode int requestCode, @Payload String mac);

    /**
     * 配置云信息
     */
    @WithResponse
    Observable<Response<String>> configCloud(@OpCode int requestCode, @Payload CloudParam cloudParam);

    /**
     * 配置路由
     */
    @WithResponse
    Observable<Response<WifiState>> configRouter(@OpCode int requestCode, @Retry int wa,
            @Payload ConfigRouterParam configRouterParam);

    /**
     * wifi状态
     */
    @WithResponse
    Observable<Response<WifiState>> wifiState(@OpCode int requestCode, @Payload String mac);

    /**
     * wifi 列表
     */
    @WithResponse
    Observable<Response<List<BLERouterWifiInfo>>> wifiList(@OpCode int requestCode,
            @Retry int retries, @Payload String mac);

    /**
     * 网络类型
     */
    @WithResponse
    Observable<Response<String>> switchNetType(@OpCode int requestCode,
            @Payload SwitchNetworkType networkType);

    /**
     * 重置设备
     */
    @NoResponse
    void resetDevice(@OpCode int requestCode, @Payload String mac);

    /**
     * 获取日志
     */
    @WithResponse
    Observable<Response<HashMap<String, Object>>> checkLog(@OpCode int requestCode,
            @Payload String logType);

    /**
     * 检查网络
     */
    @WithResponse
    Observable<Response<WifiNetworkInfo>> checkNetwork(@OpCode int requestCode,
            @Payload String networkType);

    /**
     * 写入设备
     */
    @NoResponse
    void control(@OpCode int opCode, @RawBytes byte[] bytes);

    /**
     * 请求
     */
    @WithResponse
    Observable<Response<String>> request(@OpCode int opCode, @RawBytes byte[] bytes);
}
