/*
 * Builds Observables whose subscription work runs on RxJava's single shared background thread and
 * whose emissions are observed on the Android main thread.
 */
package com.welrerio.hagallbjarkan.utils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class RxJavaUtils {

    private static final LockUtils lockUtils = new LockUtils();

    public static <T> Observable<T> create(ObservableOnSubscribe<T> observableOnSubscribe) {
        return Observable
                .create(observableOnSubscribe)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The source never emits or completes, so subscribers only get the thread switching.
     */
    public static <T> Observable<T> writeLock() {
        return Observable
                .create((ObservableOnSubscribe<T>) emitter -> {
                })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread());
    }


}
