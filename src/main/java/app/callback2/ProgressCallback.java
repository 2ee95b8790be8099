/*
 * Callback for reporting an operation's progress, speed, completion and errors.
 */
package app.callback2;

public interface ProgressCallback {
    void onProgress(int progress);
    void onFinish();
    void onSpeed(double speed);
    void onError(Throwable e);
}
