/*
 * The class is meant to be passed as the error Consumer of a subscribe call.
 */
package remote;

import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import io.reactivex.functions.Consumer;
import retrofit2.HttpException;

/**
 * The error half of a cloud request's subscribe: any Throwable is turned into a
 * RequestErrorException (an HTTP failure keeps its status code, anything else gets -1) and handed
 * to the hooks, which chain: accept(RequestErrorException) calls onRequestError, which calls
 * onError, which does nothing. A subclass overrides the one hook it needs.
 */
public class ErrorConsumer implements Consumer<Throwable> {

    @Override
    public void accept(Throwable throwable) {
        RequestErrorException error;
        // A RequestErrorException is passed through as it is, keeping its original code and
        // message.
        if (throwable instanceof RequestErrorException) {
            error = (RequestErrorException) throwable;
        } else if (throwable instanceof HttpException) {
            // An HTTP failure keeps its status code, so a 404 response arrives as a
            // RequestErrorException with code 404.
            error = new RequestErrorException(((HttpException) throwable).code(), throwable.getMessage());
        } else {
            error = new RequestErrorException(-1, throwable.getMessage());
        }
        // The static type of error selects the accept(RequestErrorException) overload, which
        // starts the hook chain instead of calling this method again.
        accept(error);
    }

    public void accept(RequestErrorException error) {
        onRequestError(error);
    }

    public void onRequestError(RequestErrorException error) {
        onError(error);
    }

    public void onError(RequestErrorException error) {
    }
}
