/*
 * RxJava Observer base that ignores subscription and completion, so subclasses only implement
 * onNext and onError.
 */
package app.core;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

public abstract class NoOpObserver<T> implements Observer<T> {
        @Override 
        public void onComplete() {
        }

        @Override 
        public void onSubscribe(@NonNull Disposable d) {
        }
    }
