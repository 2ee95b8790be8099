/*
 * Three names for a single transform. subscribeOn decides where the upstream work runs, and
 * observeOn moves every later operator and the subscriber onto the main thread.
 */
package rx;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Runs an Observable's work on the io scheduler and delivers its results on the main thread. */
public class RxHelper {

    public static <T> Observable<T> wrap(Observable<T> observable) {
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> Observable<T> applySchedulers(Observable<T> observable) {
        return wrap(observable);
    }

    public static <T> Observable<T> schedule(Observable<T> observable) {
        return wrap(observable);
    }
}
