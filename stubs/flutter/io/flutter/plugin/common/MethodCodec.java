// Stand-in for the Flutter engine, which can't be had here: encodes method calls and their answers.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MethodCodec {

    ByteBuffer encodeMethodCall(MethodCall methodCall);

    MethodCall decodeMethodCall(ByteBuffer methodCall);

    ByteBuffer encodeSuccessEnvelope(Object result);

    /**
     * Flutter's codec also declares encodeErrorEnvelopeWithStacktrace; this stub does not.
     */
    ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    /** Gives the result of a success envelope; an error envelope is thrown as a FlutterException. */
    Object decodeEnvelope(ByteBuffer envelope);
}
