/*
 * Lets an RxJava subscriber implement only onNext. Subscription, error and completion signals are
 * ignored, so the Disposable is not kept and errors reaching this observer go nowhere unless a
 * subclass overrides onError.
 */
package com.welrerio.hagallbjarkan.utils;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * An Observer whose callbacks do nothing unless overridden; subclasses override onNext.
 */
public abstract class RxJavaObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(@NonNull Disposable d) {
    }

    @Override
    public void onError(@NonNull Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
