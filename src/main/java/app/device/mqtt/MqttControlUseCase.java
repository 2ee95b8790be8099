/*
 * Sets out how callers send device command lists over MQTT, choose the account whose topic is
 * subscribed, and watch client state, device state and subscription readiness. ResponseCallback
 * lets a caller claim a matching device response or be told of a timeout.
 */
package app.device.mqtt;

import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttCommand;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttDeviceResponse;

import app.core.ResultCallback;
import usecase.MqttUseCase;

import java.util.List;

public interface MqttControlUseCase extends MqttUseCase {

    void setDeviceStateListener(DeviceStateListener listener);

    /**
     * Returns whether the commands were published; the callback stays pending until a response
     * passes its filter.
     */
    boolean sendWithCallback(List<MqttCommand> list, ResponseCallback callback);

    /**
     * 设置mqtt client状态监听
     */
    void setClientStateListener(ClientStateListener listener);

    /**
     * 设置当前用于订阅的Topic
     * mqtt client即使未断开，此处也可以通过setAccount()方法来实时切换订阅
     */
    void setAccount(MqttAccount account);

    boolean send(List<MqttCommand> data);

    /**
     * The callback gets the current account once its topic subscription is confirmed after connect
     * or subscribe events.
     */
    void addListener(ResultCallback<MqttAccount> callback);


    /**
     * 用于下发命令后由MqttUseCase回调通知
     */
    interface ResponseCallback {

        /**
         * 当mqtt返回的结果到达时，调用此方法来过滤本地Callback
         *
         * @return true 表示该响应属于此回调
         */
        boolean filter(MqttDeviceResponse deviceResponse);

        /**
         * 设备命令响应事件
         */
        void onReceiveFinish();

        /**
         * 设备未返回事件，超时
         */
        void onTimeOut();

    }
}
