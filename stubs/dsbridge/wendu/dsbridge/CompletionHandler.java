package wendu.dsbridge;

/**
 * Stand-in for DSBridge's (JitPack only) handle on an asynchronous JavaScript call: complete
 * sends the final value back to the page's callback, setProgressData sends an intermediate one.
 */
public interface CompletionHandler<T> {
    void complete(T retValue);

    void complete();

    void setProgressData(T value);
}
