/*
 * Sends command wraps to devices over TCP, BLE, MQTT or HTTP and passes device responses to one
 * listener. send splits the wraps into immediate and queued ones; queued wraps are grouped into
 * default, HTTP and MQTT packages and handed to three QuerySender queues started by the
 * constructor, whose callbacks feed each package back into sendImmediately. sendImmediately picks
 * a transport for each wrap from its explicit channel, or else from the device's connection status
 * and the MQTT-enabled flag. Every response reaches the listener tagged with the channel name and
 * a device MAC. destroy detaches the MQTT receiver and stops the three queues.
 */
package com.welrerio.wifi.flutter.bean;

import androidx.core.util.Pair;

import com.welrerio.wifi.COMM.ClientFactory;
import com.welrerio.wifi.COMM.ClientTransport;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.ControllerClient;
import com.welrerio.wifi.COMM.PacketBuilder;
import com.welrerio.wifi.COMM.QuerySender;
import com.welrerio.wifi.COMM.RxCommandSender;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.ble.BleCommandSender;
import com.welrerio.wifi.COMM.ble.BleControlManager;
import com.welrerio.wifi.COMM.ble.BleSdkConnection;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttCommand;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttDeviceResponse;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.WelrerioService;

import util.HexUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import app.user.Logger2;

import app.device.mqtt.MqttControlUseCase;

import registry.ServiceRegistry;

import app.core.NoOpObserver;

import rx.RxHelper;

public class DefaultFlutterCommandSender implements FlutterCommandSender {
    /**
     * Created on the first MQTT send and reused afterwards; it holds the listener that was current
     * when it was created.
     */
    private FlutterMqttDeviceResponseReceiver deviceResponseReceiver = null;
    /**
     * Stays null when the no-argument constructor is used; every response path checks it, so
     * responses are then dropped.
     */
    private ResponseListener listener;
    /**
     * The queue callback sends the package's wraps through sendImmediately with no result
     * callback, so routing is worked out again from the device status at send time rather than
     * when the wrap was queued.
     */
    QuerySender packageBaseQueueManager = new QuerySender() {
        @Override // com.welrerio.wifi.COMM.QuerySender
        public void TimeToSendCommandPackageBase(CommandPackage aCommandPackage) {
            DefaultFlutterCommandSender.this.sendImmediately(((FlutterQueueCommandPackage) aCommandPackage).getFlutterCommandWraps(), null);
        }
    };
    QuerySender mqttQueueManager = new QuerySender() {
        @Override // com.welrerio.wifi.COMM.QuerySender
        public void TimeToSendCommandPackageBase(CommandPackage aCommandPackage) {
            DefaultFlutterCommandSender.this.sendImmediately(((FlutterQueueCommandPackage) aCommandPackage).getFlutterCommandWraps(), null);
        }
    };
    QuerySender httpQueueManager = new QuerySender() {
        @Override // com.welrerio.wifi.COMM.QuerySender
        public void TimeToSendCommandPackageBase(CommandPackage aCommandPackage) {
            DefaultFlutterCommandSender.this.sendImmediately(((FlutterQueueCommandPackage) aCommandPackage).getFlutterCommandWraps(), null);
        }
    };

    /**
     * Turns all no-response HTTP wraps into one batch request of MAC and hex items; a failure
     * becomes a single false item instead of an error, so it cannot end the merged stream early.
     */
    private Observable<Boolean> createHttpNoResponseObserver(List<FlutterCommandWrap> flutterCommandWraps) {
        return Observable.fromIterable(flutterCommandWraps).map(DefaultFlutterCommandSender::toCommandItem)
                .toList().toObservable().flatMap(WelrerioService::sendCommandBatch2).onErrorReturnItem(false);
    }

    /**
     * Builds one response observable per wrap and collects them into a single list, which
     * mergeHttpObservers later flattens.
     */
    private Observable<List<Observable<Pair<String, String>>>> createHttpResponseObserver(List<FlutterCommandWrap> flutterCommandWraps) {
        return Observable.fromIterable(flutterCommandWraps).map(DefaultFlutterCommandSender::requestHttpResponse)
                .toList().toObservable();
    }

    /**
     * Emits at most one response, then completes; doFinally releases the transport whether a
     * response arrived, nothing came back, or the connection check failed.
     */
    private void getQueryCommandData(final ClientTransport clientTransport, final byte[] commandData, final int responseCount, final int timeOutMs, final String deviceMac) {
        RxHelper.wrap(Observable.<byte[]>create(emitter -> {
            byte[] responseData;
            // If the connection check fails, nothing is sent and the stream just completes, so the
            // listener hears nothing.
            if (clientTransport.isConnectedTo(5577, timeOutMs)) {
                responseData = null;

                // A send exception is only printed, which leaves responseData null, so the failure
                // looks the same as getting no reply.
                try {
                    responseData = clientTransport.sendChunk(commandData, timeOutMs, responseCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (responseData != null) {
                    emitter.onNext(responseData);
                }
            }
            emitter.onComplete();
        })).doFinally(clientTransport::release)
                .doOnNext(res -> {
                    // The channel tag comes from the transport type: a BleSdkConnection reports
                    // BLE, and any other transport reports TCP.
                    if (listener != null) {
                        String channel = clientTransport instanceof BleSdkConnection ?
                                CommunicationChannels.BLE.name() : CommunicationChannels.TCP.name();
                        listener.onDeviceResponse(channel, deviceMac, (byte[]) res);
                    }
                }).subscribe();
    }

    private void getQueryCommandDataStandard(final RxCommandSender rxCommandSender, byte[] commandData, final String deviceMac) {
        // Uses fixed arguments instead of the caller's response count; errors are swallowed by the
        // empty onError, so a failed query produces no callback.
        rxCommandSender.sendCommand(1, commandData, 3000, 1).subscribe(new NoOpObserver<byte[]>() {
            @Override // app.core.NoOpObserver, io.reactivex.Observer
            public void onNext(@NonNull byte[] response) {
                if (DefaultFlutterCommandSender.this.listener != null) {
                    DefaultFlutterCommandSender.this.listener.onDeviceResponse(
                            rxCommandSender instanceof BleCommandSender ? CommunicationChannels.BLE.name() : CommunicationChannels.TCP.name(),
                            deviceMac, response);
                }
            }

            @Override // io.reactivex.Observer
            public void onError(@NonNull Throwable th) {
            }
        });
    }

    private boolean isUseHttpSend(FlutterCommandWrap flutterCommandWrap) {
        return flutterCommandWrap.getChannel() == CommunicationChannels.HTTP || (flutterCommandWrap.getDeviceInfo().getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly && flutterCommandWrap.getChannel() == null && !ConnectionManager.getCurrent().isMqttControlEnable());
    }

    private void sendCommandByBLE(BaseDeviceInfo baseDeviceInfo, byte[] commandData, int responseCount) {
        // A count of zero or less means fire and forget: version 7 and later devices get the data
        // wrapped by PacketBuilder.buildPacket, and older ones get the raw bytes.
        if (responseCount <= 0) {
            if (baseDeviceInfo.isVersionAtLeast7()) {
                BleControlManager.sendBytes(baseDeviceInfo.getMacAddress(), PacketBuilder.buildPacket(commandData));
                return;
            } else {
                BleControlManager.sendBytes(baseDeviceInfo.getMacAddress(), commandData);
                return;
            }
        }
        // Response-expecting commands on version 7 and later go through BleCommandSender; older
        // devices use BleSdkConnection with the requested count and a 5000 ms timeout.
        if (baseDeviceInfo.isVersionAtLeast7()) {
            getQueryCommandDataStandard(new BleCommandSender(baseDeviceInfo), commandData, baseDeviceInfo.getMacAddress());
        } else {
            getQueryCommandData(new BleSdkConnection(baseDeviceInfo), commandData, responseCount, 5000, baseDeviceInfo.getMacAddress());
        }
    }

    /**
     * responseWraps holds commands expecting responses, and noResponseWraps holds the rest. onSuccess fires only on
     * onComplete. Because onError is empty, an error means the result is never called.
     */
    private void sendCommandByHttp(List<FlutterCommandWrap> responseWraps, List<FlutterCommandWrap> noResponseWraps, final SendCommandResult sendCommandResult) {
        // Merging lets every response request and the single batch run as one stream; onComplete
        // fires only after all of them finish. Example: two wraps that expect responses plus three
        // that don't give a merge of three observables.
        createHttpResponseObserver(responseWraps).flatMap(responseObservers -> mergeHttpObservers(noResponseWraps, responseObservers))
                .subscribe(new Observer<Object>() {
            @Override // io.reactivex.Observer
            public void onComplete() {
                if (sendCommandResult != null) {
                    sendCommandResult.onSuccess();
                }
            }

            @Override // io.reactivex.Observer
            public void onError(@NonNull Throwable th) {
            }

            @Override // io.reactivex.Observer
            public void onSubscribe(@NonNull Disposable disposable) {
            }


            @Override // io.reactivex.Observer
            public void onNext(@NonNull Object next) {
                // The batch observable emits a Boolean, and the instanceof check skips it, so only
                // Pair results reach the listener.
                if (next instanceof Pair) {
                    Pair aPair = (Pair) next;
                    String devId = (String) aPair.first;
                    String responseHex = (String) aPair.second;
                    // Failed requests arrive as Pair(null, null) from requestHttpResponse and are
                    // skipped here; the response hex is turned back into bytes for the listener.
                    if (devId != null && responseHex != null && DefaultFlutterCommandSender.this.listener != null) {
                        DefaultFlutterCommandSender.this.listener.onDeviceResponse(CommunicationChannels.HTTP.name(), devId, HexUtils.hexToBytes(responseHex));
                    }
                }
            }
        });
    }

    private void sendCommandByMqtt(List<FlutterCommandWrap> flutterCommandWraps) {
        // Each wrap becomes one MqttCommand of MAC and hex payload, and all of them go out as one
        // list.
        Observable.fromIterable(flutterCommandWraps)
                .map(wrap -> new MqttCommand(wrap.getDeviceInfo().getMacAddress(), HexUtils.bytesToHex(wrap.getData())))
                .toList().subscribe(list -> {
                    // Only the first MQTT send registers the response receiver, through
                    // sendWithCallback; later sends use plain send and depend on that receiver
                    // already being registered.
                    if (DefaultFlutterCommandSender.this.deviceResponseReceiver == null) {
                        DefaultFlutterCommandSender.this.deviceResponseReceiver = new FlutterMqttDeviceResponseReceiver();
                        DefaultFlutterCommandSender.this.deviceResponseReceiver.setFlutterCallback(DefaultFlutterCommandSender.this.listener);
                        ((MqttControlUseCase) ServiceRegistry.getInstance().get(MqttControlUseCase.class)).sendWithCallback(list, DefaultFlutterCommandSender.this.deviceResponseReceiver);
                        return;
                    }
                    ((MqttControlUseCase) ServiceRegistry.getInstance().get(MqttControlUseCase.class)).send(list);
                });
    }

    private void sendCommandByTCP(BaseDeviceInfo baseDeviceInfo, byte[] commandData, int responseCount) {
        boolean expectResponse = responseCount > 0;
        // With no client for the device, the command is dropped without any log or callback.
        ControllerClient client = ConnectionManager.getCurrent().getClient(baseDeviceInfo);
        if (client == null) {
            return;
        }
        // Response-expecting TCP commands go through a transport from ClientFactory with a 5000 ms
        // timeout; other commands are written directly with sendData.
        if (expectResponse) {
            getQueryCommandData(ClientFactory.create(client), commandData, responseCount, 5000,
                    baseDeviceInfo.getMacAddress());
        } else {
            client.sendData(commandData);
        }
    }

    private static Observable<Pair<String, String>> requestHttpResponse(final FlutterCommandWrap flutterCommandWrap) {
        // Tags the reply with the device MAC so the listener can tell replies apart; any error is
        // turned into a Pair(null, null) item.
        return WelrerioService.sendRequestCommand2(flutterCommandWrap.getDeviceInfo().getMacAddress(), flutterCommandWrap.getData(), flutterCommandWrap.getResponseCount()).map(
                s -> new Pair<String, String>(flutterCommandWrap.getDeviceInfo().getMacAddress(), s))
                .onErrorReturnItem(new Pair<>(null, null));
    }

    private ObservableSource<Object> mergeHttpObservers(List<FlutterCommandWrap> noResponseWraps, List<Observable<Pair<String, String>>> responseObservers) {
        // The response observers are copied into a new list so the batch can be appended, and the
        // batch is added only when there are no-response wraps.
        List<Observable<?>> observers = new ArrayList<>(responseObservers);
        if (!noResponseWraps.isEmpty()) {
            observers.add(createHttpNoResponseObserver(noResponseWraps));
        }
        return Observable.merge(observers);
    }

    private static SODataCommandItem toCommandItem(FlutterCommandWrap flutterCommandWrap) {
        SODataCommandItem commandItem = new SODataCommandItem();
        commandItem.macAddress = flutterCommandWrap.getDeviceInfo().getMacAddress();
        commandItem.hexData = HexUtils.bytesToHex(flutterCommandWrap.getData());
        return commandItem;
    }

    @Override
    public void destroy() {
        // Clearing the receiver's listener stops later MQTT replies from reaching the listener,
        // even though the receiver stays registered.
        FlutterMqttDeviceResponseReceiver flutterMqttDeviceResponseReceiver = this.deviceResponseReceiver;
        if (flutterMqttDeviceResponseReceiver != null) {
            flutterMqttDeviceResponseReceiver.removeFlutterCallback();
        }
        this.packageBaseQueueManager.stop();
        this.httpQueueManager.stop();
        this.mqttQueueManager.stop();
    }

    @Override
    public void send(List<FlutterCommandWrap> flutterCommandWraps, SendCommandResult sendCommandResult) {
        List<FlutterCommandWrap> commandWrapsHttpModel;
        List<FlutterCommandWrap> queuedWraps = new ArrayList();
        List<FlutterCommandWrap> immediateWraps = new ArrayList();
        // A command is either immediate or queued; only immediate ones are sent in this call.
        for (FlutterCommandWrap commandWrap : flutterCommandWraps) {
            if (commandWrap.isImmediately()) {
                immediateWraps.add(commandWrap);
            } else {
                queuedWraps.add(commandWrap);
            }
        }
        // Queued routing mirrors sendImmediately: a null channel means MQTT or HTTP for
        // remote-only devices, depending on the MQTT flag, and the default queue otherwise;
        // explicit BLE or TCP wraps go to the default queue.
        if (!queuedWraps.isEmpty()) {
            commandWrapsHttpModel = new ArrayList<>();
            List<FlutterCommandWrap> commandWrapsMqttModel = new ArrayList<>();
            List<FlutterCommandWrap> defaultWraps = new ArrayList<>();
            for (FlutterCommandWrap wrap : queuedWraps) {
                if (wrap.getChannel() == null) {
                    if (wrap.getDeviceInfo().getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                        if (ConnectionManager.getCurrent().isMqttControlEnable()) {
                            commandWrapsMqttModel.add(wrap);
                        } else {
                            commandWrapsHttpModel.add(wrap);
                        }
                    } else {
                        defaultWraps.add(wrap);
                    }
                } else if (wrap.getChannel() == CommunicationChannels.MQTT) {
                    commandWrapsMqttModel.add(wrap);
                } else if (wrap.getChannel() == CommunicationChannels.HTTP) {
                    commandWrapsHttpModel.add(wrap);
                } else {
                    defaultWraps.add(wrap);
                }
            }
            // Each of the three queues gets a package on every call, even when its list is empty.
            this.packageBaseQueueManager.addCommandPackageToQuery(new FlutterQueueCommandPackage(defaultWraps));
            this.httpQueueManager.addCommandPackageToQuery(new FlutterQueueCommandPackage(commandWrapsHttpModel));
            this.mqttQueueManager.addCommandPackageToQuery(new FlutterQueueCommandPackage(commandWrapsMqttModel));
        }
        // sendCommandResult is passed on only for immediate wraps, so a call that contains only
        // queued wraps never invokes it.
        if (!immediateWraps.isEmpty()) {
            sendImmediately(immediateWraps, sendCommandResult);
        }
    }

    /**
     * Handles MQTT replies for the sender and forwards each one to the listener on the main
     * thread.
     */
    private static class FlutterMqttDeviceResponseReceiver implements MqttControlUseCase.ResponseCallback {
        /**
         * Volatile because it is cleared by destroy while replies are read later in code posted to
         * the main handler; clearing it before that code runs stops the delivery.
         */
        private volatile ResponseListener listener;

        private FlutterMqttDeviceResponseReceiver() {
        }

        @Override
        public boolean filter(MqttDeviceResponse deviceResponse) {
            // The hex is decoded and the listener is checked inside the posted code, so a listener
            // removed in the meantime receives nothing.
            App.getMainHandler().post(() -> {
                byte[] data = HexUtils.hexToBytes(deviceResponse.getHex());
                if (this.listener != null) {
                    this.listener.onDeviceResponse(CommunicationChannels.MQTT.name(), deviceResponse.getDeviceMac(), data);
                }
            });
            // Returns true once the listener has been removed and false while one is set.
            return this.listener == null;
        }

        @Override
        public void onReceiveFinish() {
        }

        @Override
        public void onTimeOut() {
        }

        public void removeFlutterCallback() {
            this.listener = null;
        }

        public void setFlutterCallback(ResponseListener listener) {
            this.listener = listener;
        }
    }

    public DefaultFlutterCommandSender() {
        // Each queue starts with its own fixed pair of arguments, before any listener is assigned.
        this.packageBaseQueueManager.StartSendQuery(80, 4);
        this.httpQueueManager.StartSendQuery(800, 2);
        this.mqttQueueManager.StartSendQuery(300, 4);
    }

    private void sendImmediately(List<FlutterCommandWrap> wraps, SendCommandResult sendCommandResult) {
        List<FlutterCommandWrap> tcpWraps = new ArrayList<>();
        List<FlutterCommandWrap> bleWraps = new ArrayList<>();
        List<FlutterCommandWrap> httpWraps = new ArrayList<>();
        List<FlutterCommandWrap> mqttWraps = new ArrayList<>();
        for (FlutterCommandWrap wrap : wraps) {
            BaseDeviceInfo deviceInfo = wrap.getDeviceInfo();
            // Wraps with no data, for example when the hex key was missing, are logged and
            // skipped.
            if (wrap.getData() == null) {
                Logger2.log("DefaultFlutterCommandSender", deviceInfo.getMacAddress() + "flutter command is null");
            } else {
                CommunicationChannels channel = wrap.getChannel();
                // With no explicit channel the connection status decides: local Wi-Fi goes to TCP,
                // local BLE to BLE, and remote-only to MQTT or HTTP; any other status drops the
                // wrap without a log.
                if (channel == null) {
                    if (wrap.getDeviceInfo().getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
                        tcpWraps.add(wrap);
                    } else if (wrap.getDeviceInfo().getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
                        bleWraps.add(wrap);
                    } else if (wrap.getDeviceInfo().getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                        if (ConnectionManager.getCurrent().isMqttControlEnable()) {
                            mqttWraps.add(wrap);
                        } else {
                            httpWraps.add(wrap);
                        }
                    }
                } else if (channel == CommunicationChannels.BLE) {
                    bleWraps.add(wrap);
                } else if (channel == CommunicationChannels.TCP) {
                    tcpWraps.add(wrap);
                } else if (channel == CommunicationChannels.HTTP) {
                    httpWraps.add(wrap);
                } else if (channel == CommunicationChannels.MQTT) {
                    mqttWraps.add(wrap);
                }
            }
        }
        // TCP and BLE wraps are sent one by one, while MQTT and HTTP wraps are sent as groups.
        for (FlutterCommandWrap wrap : tcpWraps) {
            sendCommandByTCP(wrap.getDeviceInfo(), wrap.getData(), wrap.getResponseCount());
        }
        for (FlutterCommandWrap wrap : bleWraps) {
            sendCommandByBLE(wrap.getDeviceInfo(), wrap.getData(), wrap.getResponseCount());
        }
        if (!mqttWraps.isEmpty()) {
            sendCommandByMqtt(mqttWraps);
        }
        // With no HTTP wraps, onSuccess fires right after dispatch, without waiting for TCP, BLE
        // or MQTT replies.
        if (httpWraps.isEmpty()) {
            if (sendCommandResult != null) {
                sendCommandResult.onSuccess();
                return;
            }
            return;
        }
        // HTTP wraps are split by response count: those above zero get their own request, and the
        // rest share one batch call.
        List<FlutterCommandWrap> responseHttpWraps = new ArrayList<>();
        List<FlutterCommandWrap> noResponseHttpWraps = new ArrayList<>();
        for (FlutterCommandWrap wrap : httpWraps) {
            if (wrap.getResponseCount() > 0) {
                responseHttpWraps.add(wrap);
            } else {
                noResponseHttpWraps.add(wrap);
            }
        }
        sendCommandByHttp(responseHttpWraps, noResponseHttpWraps, sendCommandResult);
    }

    public DefaultFlutterCommandSender(ResponseListener requestListener) {
        // this() starts the three queues first, and only then is the listener stored.
        this();
        listener = requestListener;
    }
}
