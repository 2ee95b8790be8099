/*
 * getInterface wraps a JDK dynamic proxy around the given interface. Each call, except those
 * declared on Object, goes to call, which reads the parameter annotations into an op code, payload
 * and timeout. It then either asks the link for a reply or sends and forgets. One link is shared
 * by all interfaces made from the same instance.
 */
package com.example.blelibrary.client;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

import annotation.OpCode;
import annotation.Payload;
import annotation.RawBytes;
import annotation.Retry;
import annotation.WithResponse;
import connection.BleConnectionHandle;
import util.HexUtils;

/**
 * Turns an annotated request interface (annotation.BleApi) into requests on a link: @OpCode gives
 * the request code, @Payload the JSON payload, @RawBytes command bytes (sent as hex), @Retry the
 * reply timeout in ms. @WithResponse methods return the link's Observable of the reply, parsed as
 * the method's Observable type argument; the others send and return nothing.
 */
public class BleInterfaceProxy {

    private static final long DEFAULT_TIMEOUT = 5000;
    private final BleConnectionHandle link;

    public BleInterfaceProxy(BleConnectionHandle link) {
        this.link = link;
    }

    @SuppressWarnings("unchecked")
    public <T> T getInterface(Class<T> api) {
        // Proxy.newProxyInstance only accepts interfaces, so api must be one.
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class[]{api}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // equals, hashCode and toString are answered by this BleInterfaceProxy itself
                // instead of becoming requests.
                return method.invoke(this, args);
            }
            return call(method, args);
        });
    }

    private Object call(Method method, Object[] args) {
        // Without an @OpCode parameter the op code stays 0, and without @Retry the timeout stays
        // DEFAULT_TIMEOUT.
        int opCode = 0;
        long timeout = DEFAULT_TIMEOUT;
        Object payload = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation a : annotations[i]) {
                if (a instanceof OpCode) {
                    // The casts to Integer mean @OpCode and @Retry parameters must be int or
                    // Integer; a long argument would throw ClassCastException.
                    opCode = (Integer) args[i];
                } else if (a instanceof Retry) {
                    timeout = (Integer) args[i];
                } else if (a instanceof Payload) {
                    // @Payload and @RawBytes write the same variable, so if both appear, the later
                    // parameter wins.
                    payload = args[i];
                } else if (a instanceof RawBytes) {
                    payload = HexUtils.bytesToHex((byte[]) args[i]);
                }
            }
        }
        if (method.isAnnotationPresent(WithResponse.class)) {
            // The generic return type must be parameterized, such as Observable<Reply>; a raw
            // return type would fail this cast.
            Type replyType = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
            return link.request(opCode, payload, timeout, replyType);
        }
        // Both handlers are empty, so write failures are dropped; the method's result is always
        // null, which fits a void method.
        link.send(opCode, payload).subscribe(written -> { }, error -> { });
        return null;
    }
}
