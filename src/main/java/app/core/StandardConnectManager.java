/*
 * Keeps one lazily created MQTT connection manager and drives a single connection under the fixed
 * tag "STANDARD_CONNECT_TAG". Callers chain listen(), register(connectInfo), attachObservers(...)
 * and release(). register adds the connection, attachObservers adds java.util.Observer instances
 * and then connects, and release disconnects. The success flag from register is passed down the
 * chain, so when adding the connection fails or throws, the later steps do nothing.
 */
package app.core;

import java.util.Observer;

import app.logging.ErrorLogger;
import app.mqtt2.MqttClientBuilder;
import app.mqtt3.MqttConnectionManager;

public class StandardConnectManager {
    private static StandardConnectManager instance;
    private MqttConnectionManager manager;

    private StandardConnectManager() {
        manager = MqttConnectionManager.create();
    }

    /**
     * Double-checked creation: the lock is taken only while the instance is still null.
     */
    public static StandardConnectManager getInstance() {
        if (instance == null) {
            synchronized (StandardConnectManager.class) {
                if (instance == null) {
                    instance = new StandardConnectManager();
                }
            }
        }
        return instance;
    }

    private MqttConnectionManager getManager() {
        return manager;
    }

    public ConnectListenerBuilder listen() {
        return new ConnectListenerBuilder(this);
    }

    /**
     * Looks up the connection handle kept under the shared tag.
     */
    public MqttConnectionManager.ConnectionHandle getConnectTag() {
        return this.manager.findConnection("STANDARD_CONNECT_TAG");
    }

    /**
     * Attaches each observer to the tagged connection through the singleton instance.
     */
    public void addObservers(Observer... observers) {
        for (Observer observer : observers) {
                instance.getManager().attachObserver("STANDARD_CONNECT_TAG", observer);
        }
    }

    public void removeObservers(Observer... observers) {
    }


    public static class ConnectListenerBuilder {
        
        private StandardConnectManager owner;

        private ConnectListenerBuilder(StandardConnectManager owner) {
            this.owner = owner;
        }

        /**
         * Any exception from addConnection is logged and treated as not connected.
         */
        public ObserverBinding register(MqttClientBuilder.Builder connectInfo) {
            boolean connected = false;
            try {
                // Connected in attachObservers, once the observers' listener is installed.
                connected = StandardConnectManager.managerOf(owner).addConnection("STANDARD_CONNECT_TAG", connectInfo);
            } catch (Exception e) {
                ErrorLogger.log(StandardConnectManager.class, e);
            }
            return new ObserverBinding(owner, connected);
        }

    }

    public static class ObserverBinding {
        private StandardConnectManager owner;
        private boolean connected;

        private ObserverBinding(StandardConnectManager owner, boolean connected) {
            this.owner = owner;
            this.connected = connected;
        }

        /**
         * Skipped entirely when register failed. The returned release handle carries the same
         * flag.
         */
        public ListenerRelease attachObservers(Observer... observers) {
            if (connected){
                owner.addObservers(observers);
                StandardConnectManager.managerOf(owner).connect("STANDARD_CONNECT_TAG");
            }
            return new ListenerRelease(owner, connected);
        }
        
    }

    public static class ListenerRelease {
        
        private StandardConnectManager owner;
        private boolean connected;

        private ListenerRelease(StandardConnectManager owner, boolean connected) {
            this.owner = owner;
            this.connected = connected;
        }

        /**
         * Disconnects only if the register step of the chain succeeded.
         */
        public void release() {
            if (connected){
                StandardConnectManager.managerOf(owner).disconnect("STANDARD_CONNECT_TAG");
            }
        }
    }

    /**
     * Lets the nested chain classes reach the owner's connection manager.
     */
    static MqttConnectionManager managerOf(StandardConnectManager relay) {
        return relay.getManager();
    }

}
