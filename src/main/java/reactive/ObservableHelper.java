/*
 * Wraps Observable.create so that every source made through this helper runs on the io scheduler.
 */
package reactive;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ObservableHelper {
    /**
     * The source may block (it waits for replies), so it runs on an I/O thread. Raw, so a source
     * may hand its emitter on as any element type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Observable create(ObservableOnSubscribe source) {
        // Only subscribeOn is set, so results arrive on the io thread unless the caller adds
        // observeOn.
        return Observable.create(source).subscribeOn(Schedulers.io());
    }
}
