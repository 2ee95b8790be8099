/*
 * Immutable holder of one boolean that says whether a connect event was the first connection.
 */
package app.mqtt3;

/**
 * MQTT连接状态标志类
 * 用于标记MQTT连接是否为首次连接
 */
public class ConnectFlag {
    private boolean firstConnect;
    
    public ConnectFlag(boolean flag) {
        this.firstConnect = flag;
    }
    
    public boolean getFirstConnect() {
        return this.firstConnect;
    }
}
