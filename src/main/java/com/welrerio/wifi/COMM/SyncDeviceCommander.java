/*
 * Turns the asynchronous ProtocolClient into blocking request/response calls. sendChunk registers
 * a ResponseWaiter with the DeviceReplyDispatcher, sends the bytes, and passes the waiter the
 * sequence that sendData returned. It then blocks until a reply arrives with that sequence from
 * the transport's device MAC, or until the timeout. Replies that arrive before the sequence is
 * known are buffered, so a fast reply still completes the call. The class keeps only the latest
 * waiter, and starting a send removes the previous one from the dispatcher.
 */
package com.welrerio.wifi.COMM;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import app.device.dispatch.DeviceReplyDispatcher;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class SyncDeviceCommander implements ClientTransport {

    private ProtocolClient transport;
    private ResponseWaiter responseWaiter;

    public SyncDeviceCommander(ProtocolClient transportIn) {
        transport = transportIn;
    }

    @Override
    public boolean isAvailable(int expectedSequence) {
        return isConnectedTo(expectedSequence, 8000);
    }

    @Override
    public byte[] sendWithTimeout(byte[] command, int commandSequence) {
        // Uses a fixed 8000 ms timeout. The reply is matched against the sequence returned by
        // sendData, not against commandSequence.
        return sendChunk(command, 8000, commandSequence);
    }

    @Override
    public byte[] sendBytes(byte[] command) {
        return sendChunk(command, 8000, 0);
    }

    @Override
    public void release() {
    }

    @Override
    public boolean isConnectedTo(int expectedSequence, int timeoutMilliseconds) {
        // The result depends only on transport being non-null with connected2 set.
        return transport != null && transport.connected2;
    }

    @Override
    public byte[] sendChunk(byte[] commandChunk, int timeoutMilliseconds, int expectedSequence) {
        if (responseWaiter != null) {
            DeviceReplyDispatcher.getInstance().removeListener(responseWaiter);
        }

        // blockingGet rethrows the error when the timeout fires. doFinally unregisters the waiter
        // on success, error or timeout alike.
        return Single.<byte[]>create((emitter) -> sendAndAwait(commandChunk, emitter))
                .timeout(timeoutMilliseconds, TimeUnit.MILLISECONDS)
                .doFinally(this::clearResponseWaiter)
                .blockingGet();
    }

    private void sendAndAwait(byte[] commandChunk, SingleEmitter<byte[]> emitter) {
        // Registered before sending, so a reply that arrives while sendData is still running is
        // caught and buffered.
        responseWaiter = new ResponseWaiter(emitter);
        DeviceReplyDispatcher.getInstance().addListener(responseWaiter);
        int commandSequence = transport.sendData(commandChunk);
        responseWaiter.setExpectedSequence(commandSequence);
    }

    private void clearResponseWaiter() {
        DeviceReplyDispatcher.getInstance().removeListener(responseWaiter);
    }

    private class ResponseWaiter extends DeviceReplyDispatcher.ReplyListener {

        /**
         * Not consulted until setExpectedSequence sets sequenceKnown.
         */
        private int expectedSequence = 259;
        private boolean sequenceKnown;
        private final Map<Integer, byte[]> earlyReplies = new HashMap<>();
        private SingleEmitter<byte[]> emitter;

        public ResponseWaiter(SingleEmitter<byte[]> emitter) {
            this.emitter = emitter;
        }

        @Override
        public synchronized boolean handleReply(BaseDeviceInfo deviceInfo, byte[] data, int sequenceValue) {
            // Compares against the device the transport is bound to, so replies from other devices
            // are never accepted.
            boolean macMatches = Objects.equals(deviceInfo.getMacAddress(), transport.getDeviceInfo().getMacAddress());
            if (!sequenceKnown) {
                // Held until sendData returns the sequence to compare against.
                if (macMatches) {
                    // A later reply with the same sequence replaces the earlier buffered one.
                    earlyReplies.put(sequenceValue, data);
                }
                return false;
            }
            boolean validResponse = expectedSequence == sequenceValue && macMatches;

            if (validResponse && !emitter.isDisposed()) {
                emitter.onSuccess(data);
            }
            return validResponse;
        }

        /**
         * Synchronized with handleReply, so no reply falls between buffering and the switch to
         * direct matching. A buffered reply with the matching sequence completes the emitter at
         * once, and all other buffered replies are discarded.
         */
        public synchronized void setExpectedSequence(int expectedSequence) {
            this.expectedSequence = expectedSequence;
            sequenceKnown = true;
            byte[] early = earlyReplies.get(expectedSequence);
            earlyReplies.clear();
            if (early != null && !emitter.isDisposed()) {
                emitter.onSuccess(early);
            }
        }
    }
}
