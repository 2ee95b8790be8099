package reactive;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ObservableHelper {
    /**
     * The source may block (it waits for replies), so it runs on an I/O thread.
     */
    public static <T> Observable<T> create(ObservableOnSubscribe<T> source) {
        return Observable.create(source).subscribeOn(Schedulers.io());
    }
}
