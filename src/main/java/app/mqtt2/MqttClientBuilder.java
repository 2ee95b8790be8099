package app.mqtt2;

import android.text.TextUtils;

import java.net.URISyntaxException;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.fusesource.mqtt.client.MQTT;

public abstract class MqttClientBuilder {
    /**
     * Each exception is created once, and the same instance is thrown on every failed call of its
     * setter.
     */
    private static final Exception clientIdException;
    private static final Exception passwordException;
    private static final Exception portException;
    private static final Exception userNameException;

    static {
        portException = new Exception("The port must be greater than zero");
        clientIdException = new Exception("The client id cannot be empty.");
        userNameException = new Exception("The user name cannot be empty.");
        passwordException = new Exception("The password cannot be empty.");
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String clientId;
        private String host;
        private String password;
        private int port;
        private SSLContext sslContext;
        private String uri;
        private String userName;
        private boolean useSsl;
        /**
         * Defaults are a clean session and a 60-second keep-alive. The timeout of 10 becomes the
         * reconnect attempt cap on the fusesource path and, because it is not negative, leaves
         * Paho's automatic reconnect off.
         */
        private boolean cleanSession = true;
        private short keepAlive = 60;
        private int timeout = 10;

        public MqttManager build() throws URISyntaxException {
            MQTT mqttClientProvider = new MQTT();
            // Asks the fusesource client for MQTT protocol 3.1.1.
            mqttClientProvider.setVersion("3.1.1");
            if (this.uri != null && this.uri.length() > 0) {
                mqttClientProvider.setHost(this.uri);
            } else if (this.useSsl) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("ssl://");
                stringBuilder.append(this.host);
                stringBuilder.append(":");
                stringBuilder.append(this.port);
                mqttClientProvider.setHost(stringBuilder.toString());
                mqttClientProvider.setSslContext(this.sslContext);
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("tcp://");
                stringBuilder.append(this.host);
                stringBuilder.append(":");
                stringBuilder.append(this.port);
                mqttClientProvider.setHost(stringBuilder.toString());
            }
            mqttClientProvider.setCleanSession(this.cleanSession);
            mqttClientProvider.setUserName(this.userName);
            mqttClientProvider.setPassword(this.password);
            mqttClientProvider.setClientId(this.clientId);
            mqttClientProvider.setKeepAlive(this.keepAlive);
            // As on the Paho path, a negative timeout means reconnect without limit.
            mqttClientProvider.setReconnectAttemptsMax(this.timeout);
            return new MqttManager(mqttClientProvider);
        }

        public PahoMqttManager buildPaho() {
            MqttConnectOptions connectOptions = new MqttConnectOptions();
            connectOptions.setCleanSession(this.cleanSession);
            connectOptions.setUserName(this.userName);
            // Without a password set, none is passed to the connect options.
            connectOptions.setPassword(this.password == null ? null : this.password.toCharArray());
            connectOptions.setKeepAliveInterval(this.keepAlive);
            // Paho reconnects automatically only for a negative timeout; the attempt count itself
            // is not passed on this path.
            connectOptions.setAutomaticReconnect(this.timeout < 0);
            String serverUri;
            if (this.uri != null && this.uri.length() > 0) {
                serverUri = this.uri;
            } else {
                serverUri = this.useSsl ? "ssl://" + this.host + ":" + this.port : "tcp://" + this.host + ":" + this.port;
            }
            // The client id goes into the ConnectionParams slot that PahoMqttManager later hands
            // to MqttClient as its client id.
            return new PahoMqttManager(new PahoMqttManager.ConnectionParams(serverUri, this.clientId, connectOptions));
        }

        public Builder setCleanSession(boolean cleanSession) {
            this.cleanSession = cleanSession;
            return this;
        }

        public Builder setClientId(String clientId) throws Exception {
            // Null and empty both fail, because TextUtils.isEmpty is true for either.
            if (TextUtils.isEmpty((CharSequence)clientId)) {
                throw clientIdException;
            }
            this.clientId = clientId;
            return this;
        }

        /**
         * Not validated: a null host is appended as the text null in the built address.
         */
        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPassword(String password) throws Exception {
            if (TextUtils.isEmpty((CharSequence)password)) {
                throw passwordException;
            }
            this.password = password;
            return this;
        }

        public Builder setPort(Integer port) throws Exception {
            // Unboxing means a null port throws NullPointerException instead of portException;
            // zero or a negative value throws portException.
            if (port.intValue() <= 0) {
                throw portException;
            }
            this.port = port;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setSsl(boolean useSsl) {
            this.useSsl = useSsl;
            return this;
        }

        public Builder setUserName(String userName) throws Exception {
            if (TextUtils.isEmpty((CharSequence)userName)) {
                throw userNameException;
            }
            this.userName = userName;
            return this;
        }

    }

}
