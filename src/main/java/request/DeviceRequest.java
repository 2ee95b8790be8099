/*
 * Each call blocks on the cloud stream's first item and folds every outcome into an ApiResult
 * instead of throwing.
 */
package request;

import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import common.ApiResult;

/**
 * Blocking cloud requests about a device, for callers already off the main thread.
 */
public class DeviceRequest {
    /**
     * Unbinds the device from the account. Code 0 with data true when the cloud removed it;
     * otherwise the cloud's error code and message.
     */
    public static ApiResult<Boolean> removeDevice(String macAddress) {
        ApiResult<Boolean> result = new ApiResult<>();
        try {
            // blockingFirst waits on the calling thread. An error emitted by the stream is thrown
            // from this line, and a stream that completes without an item throws a
            // NoSuchElementException, which the RuntimeException catch handles.
            Boolean removed = WelrerioService.removeDevice2(macAddress).blockingFirst();
            if (Boolean.TRUE.equals(removed)) {
                result.setData(removed);
            } else {
                // A false or null answer is reported with a fixed message.
                result.setError("Device not removed");
            }
        } catch (RequestErrorException e) {
            // Caught before the general RuntimeException so the cloud's error code is kept.
            result.setError(e.getCode(), e.getMessage());
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into the text "null" instead of passing null on.
            result.setError(String.valueOf(e.getMessage()));
        }
        return result;
    }
}
