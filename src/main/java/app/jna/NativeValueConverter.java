package app.jna;

import com.sun.jna.FromNativeContext;

/**
 * 原生值转换器接口
 */
public interface NativeValueConverter {

    // 获取当前转换器对应的原生类型
    Class getNativeType();

    // 将原生值转换为Java对象
    Object fromNative(Object nativeValue, FromNativeContext context);

    // 获取当前转换器对应的空值表示
    Object getNullValue();
}
