/*
 * An RxJava function step for cloud replies: a success yields data, and any other code throws.
 * When this is used in map, the exception reaches the subscriber's onError.
 */
package network;

import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import io.reactivex.functions.Function;
import model.BaseResponse;

/**
 * Unwraps a cloud reply: the payload on success, otherwise a RequestErrorException with the
 * reply's code and message.
 */
public class ResponseMapper<T> implements Function<BaseResponse<T>, T> {

    @Override
    public T apply(BaseResponse<T> response) {
        if (response.isSuccess()) {
            return response.data;
        }
        throw new RequestErrorException(response.code, response.msg);
    }
}
