package wendu.dsbridge;

/**
 * Stand-in for DSBridge's (JitPack only) receiver of the value a JavaScript handler returns to
 * DWebView.callHandler.
 */
public interface OnReturnValue<T> {
    void onValue(T retValue);
}
