/*
 * Routes the BLE operations of the Android platform manager to an optional delegate. When no
 * delegate is set, it falls back to the behaviour inherited from AndroidBleManager. All five
 * overrides read the same delegate field, so installing or clearing the delegate at once changes
 * where every callback goes.
 */
package matter.flutter.bridge

import android.content.Context
import chip.platform.AndroidBleManager

public class BlePlatformManager(context: Context) : AndroidBleManager(context) {
    /**
     * Null means every callback uses the superclass implementation.
     */
    private var delegate: BlePlatformDelegate? = null

    public interface BlePlatformDelegate {
        public fun onCloseConnection(connId: Int): Boolean
        public fun onGetMTU(connId: Int): Int
        public fun onSendWriteRequest(
            connId: Int,
            svcId: ByteArray?,
            charId: ByteArray?,
            characteristicData: ByteArray?
        ): Boolean

        public fun onSubscribeCharacteristic(
            connId: Int,
            svcId: ByteArray?,
            charId: ByteArray?
        ): Boolean

        public fun onUnsubscribeCharacteristic(
            connId: Int,
            svcId: ByteArray?,
            charId: ByteArray?
        ): Boolean
    }

    // Only one delegate may be installed at a time; passing null clears it.
    public fun setDelegate(newDelegate: BlePlatformDelegate?) {
        // A second non-null delegate is rejected, so to replace one, call setDelegate(null) first.
        // Passing null always succeeds, even when no delegate is set.
        if (newDelegate != null && delegate != null) {
            throw RuntimeException("Already set BlePlatformDelegate")
        } else {
            delegate = newDelegate

        }
    }

    override fun onCloseConnection(connId: Int): Boolean {
        // The elvis falls back only when delegate is null, because the delegate's return types are
        // non-null. A delegate that returns false has false passed on; the superclass result does
        // not replace it.
        return delegate?.onCloseConnection(connId) ?: super.onCloseConnection(connId)
    }

    override fun onGetMTU(connId: Int): Int {
        return delegate?.onGetMTU(connId) ?: super.onGetMTU(connId)
    }

    override fun onSendWriteRequest(
        connId: Int,
        svcId: ByteArray?,
        charId: ByteArray?,
        characteristicData: ByteArray?
    ): Boolean {
        // Arguments, including null arrays, go to the delegate unchanged.
        return delegate?.onSendWriteRequest(connId, svcId, charId, characteristicData)
            ?: super.onSendWriteRequest(connId, svcId, charId, characteristicData)
    }

    override fun onSubscribeCharacteristic(
        connId: Int,
        svcId: ByteArray?,
        charId: ByteArray?
    ): Boolean {
        return delegate?.onSubscribeCharacteristic(connId, svcId, charId)
            ?: super.onSubscribeCharacteristic(connId, svcId, charId)
    }

    override fun onUnsubscribeCharacteristic(
        connId: Int,
        svcId: ByteArray?,
        charId: ByteArray?
    ): Boolean {
        return delegate?.onUnsubscribeCharacteristic(connId, svcId, charId)
            ?: super.onUnsubscribeCharacteristic(connId, svcId, charId)
    }
}
