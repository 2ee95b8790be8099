/*
 * Reports firmware-update progress, completion or failure.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

public interface OTACallback {

    void onComplete();

    void onFailed(RuntimeException exception);

    void onProgress(int progress);
}
