/*
 * Declares one handler method that takes an address, a type string and another handler, and
 * returns a long.
 */
package app.jna;

/**
 * 原生回调处理器接口
 */
public interface NativeCallbackHandler {

    long handle(long address, String type, NativeCallbackHandler jcallback);
}
