/*
 * Contract that returns JNA to-native and from-native converters chosen by Java class.
 */
package app.jna;

import com.sun.jna.FromNativeConverter;
import com.sun.jna.ToNativeConverter;

/**
 * 该接口提供了转换器工厂的契约，
 * 允许它根据类型来返回一个合适的的实例。
 */
public interface TypeConverterFactory {

    ToNativeConverter toNativeConverter(Class type);

    FromNativeConverter fromNativeConverter(Class type);
}
