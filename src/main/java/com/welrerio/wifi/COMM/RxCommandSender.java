/*
 * Sends commands as an RxJava Observable; subscribeAsync runs the source's work on the io
 * scheduler and delivers results on the Android main thread.
 */
package com.welrerio.wifi.COMM;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public interface RxCommandSender {


    public abstract Observable sendCommand(int wait, byte[] data, int length, int offset);


    default Observable subscribeAsync(ObservableOnSubscribe function) {
        return Observable.create(function)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
