package app.jna;

import com.sun.jna.Callback;

/**
 * 原生回调接口
 */
public interface NativeCallback extends Callback {

    // 执行回调的核心方法
    Object invoke(Object[] args);

    // 返回回调参数的类型数组
    Class[] getParameterTypes();

    // 返回回调返回值的类型
    Class getReturnType();
}
