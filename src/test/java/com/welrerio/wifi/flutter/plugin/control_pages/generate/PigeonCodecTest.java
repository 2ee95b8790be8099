/*
 * Checks the generated channel codecs on a bare DartExecutor whose DartSide plays Dart. Handlers
 * are registered through LedWifiAppApi.setup and called with send, each decoded with its API's own
 * codec. Calls from the Java side to the Flutter APIs are read back with received. The cases cover
 * one tag meaning different classes on different APIs, Dart's 32-bit ints decoding into Long
 * fields, strings and byte arrays whose size prefix grows, and errors thrown by handlers. Api
 * answers every method with nothing, so each test overrides only the call it sends.
 */
package com.welrerio.wifi.flutter.plugin.control_pages.generate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.StandardMessageCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The custom type tags (128+) of the generated channel classes, encoded and decoded as the Dart side does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PigeonCodecTest {

    private static final String PAGES = "dev.flutter.pigeon.flutter_control_pages.";
    /**
     * One executor serves both sides: setup registers handlers on it, and the DartSide sends to it
     * and records what it sends. JUnit builds a new instance per test, so each test starts with a
     * fresh executor.
     */
    private final DartExecutor executor = new DartExecutor();
    private final DartSide dart = executor.getDartSide();

    /** Tag 128 is AsyncResult on LedWifiAppApi's channels but DeviceInfoBase on WifiFlutterApi's. */
    @Test
    public void sameTagDecodesToEachApisOwnClass() {
        Messages.LedWifiAppApi.setup(executor, new Api() {
            @Override
            public void jumpPlatformPage(Messages.PlatformPageMessage msg, Messages.Result<Messages.AsyncResult> result) {
                Messages.AsyncResult answer = new Messages.AsyncResult();
                answer.setCode(0L);
                answer.setContent(msg.getAction() + msg.getData());
                answer.setMessage("");
                result.success(answer);
            }
        });
        Messages.PlatformPageMessage page = new Messages.PlatformPageMessage();
        page.setAction("page_app_about");
        page.setData("{}");
        // The argument list holds the page, and the reply list's first item is the AsyncResult the
        // handler passed to success.
        List<?> reply = (List<?>) dart.send(PAGES + "LedWifiAppApi.jumpPlatformPage",
                Messages.LedWifiAppApi.getCodec(), Collections.singletonList(page)).join();
        Messages.AsyncResult result = (Messages.AsyncResult) reply.get(0);
        assertEquals(Long.valueOf(0), result.getCode());
        // The content echoes the action followed by the data, so "page_app_about{}" shows both
        // fields survived encoding and decoding.
        assertEquals("page_app_about{}", result.getContent());

        Messages.DeviceInfoBase device = new Messages.DeviceInfoBase();
        device.setMacAddress("AABBCCDDEEFF");
        device.setConnectionStatus(2L);
        device.setDeviceType(0x33L);
        // The Java side sends this call to Dart; the reply callback is ignored because only the
        // sent message is checked.
        new Messages.WifiFlutterApi(executor).onNotifyNativeMessage(device, v -> { });
        // received decodes what was sent on that channel with WifiFlutterApi's codec, under which
        // tag 128 reads as DeviceInfoBase.
        List<Object> sent = dart.received(PAGES + "WifiFlutterApi.onNotifyNativeMessage", Messages.WifiFlutterApi.getCodec()::decodeMessage);
        Messages.DeviceInfoBase got = (Messages.DeviceInfoBase) ((List<?>) sent.get(0)).get(0);
        assertEquals("AABBCCDDEEFF", got.getMacAddress());
        assertEquals(Long.valueOf(2), got.getConnectionStatus());
    }

    /** Dart writes small ints as 32-bit INT: Long fields must still come out as Long. */
    @Test
    public void dartSmallIntsBecomeLongs() {
        Messages.AsyncResult result = (Messages.AsyncResult) Messages.LedWifiAppApi.getCodec()
                .decodeMessage(tagged(128, Arrays.asList(7, "failed", "")));
        assertEquals(Long.valueOf(7), result.getCode());
        ZGMicMessages.ZGSensitivityRate rate = (ZGMicMessages.ZGSensitivityRate) ZGMicMessages.ZGLedWifiMicApi.getCodec()
                .decodeMessage(tagged(128, Collections.singletonList(60)));
        assertEquals(Long.valueOf(60), rate.getValue());
    }

    /** Sizes of 254 and more take 3 bytes, of 65536 and more 5 bytes, inside a tagged value too. */
    @Test
    public void largeFieldsKeepTheirLength() {
        // A 300-character token is past 254, so its length needs the 3-byte size form inside the
        // tagged UserInfo.
        char[] token = new char[300];
        Arrays.fill(token, 't');
        Messages.LedWifiAppApi.setup(executor, new Api() {
            @Override
            public Messages.UserInfo getUserInfo() {
                Messages.UserInfo info = new Messages.UserInfo();
                info.setUserId("u1");
                info.setToken(new String(token));
                info.setCliendId("c1");
                info.setAppKey("k");
                info.setAppName("n");
                return info;
            }
        });
        List<?> reply = (List<?>) dart.send(PAGES + "LedWifiAppApi.getUserInfo", Messages.LedWifiAppApi.getCodec(), null).join();
        assertEquals(new String(token), ((Messages.UserInfo) reply.get(0)).getToken());

        // 70000 bytes is past 65536, so the 5-byte size form is used; the last byte is set to 42
        // to show nothing was cut off.
        byte[] fft = new byte[70000];
        fft[69999] = 42;
        ZGMicMessages.ZGMicData data = new ZGMicMessages.ZGMicData();
        data.setFft(fft);
        data.setLight(55L);
        new ZGMicMessages.ZGWifiFlutterMicApi(executor).onMicDataUpdate(data, v -> { });
        ZGMicMessages.ZGMicData got = (ZGMicMessages.ZGMicData) ((List<?>) dart.received(PAGES + "ZGWifiFlutterMicApi.onMicDataUpdate",
                ZGMicMessages.ZGWifiFlutterMicApi.getCodec()::decodeMessage).get(0)).get(0);
        assertArrayEquals(fft, got.getFft());
        assertEquals(Long.valueOf(55), got.getLight());
    }

    /** A FlutterError thrown by the handler reaches Dart as [code, message, details]. */
    @Test
    public void errorsComeBackAsCodeMessageDetails() {
        Messages.LedWifiAppApi.setup(executor, new Api() {
            @Override
            public Messages.UserInfo getUserInfo() {
                // The handler throws instead of returning, and the reply is then the three-item
                // list checked below, not a wrapped result.
                throw new Messages.FlutterError("no_user", "not logged in", null);
            }
        });
        List<?> reply = (List<?>) dart.send(PAGES + "LedWifiAppApi.getUserInfo", Messages.LedWifiAppApi.getCodec(), null).join();
        assertEquals(Arrays.asList("no_user", "not logged in", null), reply);
    }

    /**
     * Builds the bytes of a custom value as Dart sends them: the tag byte followed by the field
     * list in standard encoding, flipped so decodeMessage reads from the start.
     */
    private static ByteBuffer tagged(int tag, List<Object> fields) {
        ByteBuffer body = StandardMessageCodec.INSTANCE.encodeMessage(fields);
        ByteBuffer message = ByteBuffer.allocate(1 + body.remaining());
        message.put((byte) tag).put(body).flip();
        return message;
    }

    /**
     * Every method answers with nothing or null, so a test overrides only the call it sends and
     * the others stay harmless.
     */
    private static class Api implements Messages.LedWifiAppApi {
        @Override
        public Messages.UserInfo getUserInfo() {
            return null;
        }

        @Override
        public void jumpPlatformPage(Messages.PlatformPageMessage msg, Messages.Result<Messages.AsyncResult> result) {
        }

        @Override
        public void popToNativeWithResult(Messages.ResultMessage msg) {
        }
    }
}
