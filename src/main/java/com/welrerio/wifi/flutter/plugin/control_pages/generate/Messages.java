/*
 * Defines the data types and channel wiring that carry messages between this Android host and the
 * Flutter side over named BasicMessageChannels. Each data class flattens itself into an ordered
 * ArrayList with toList and rebuilds itself from one with fromList. Two StandardMessageCodec
 * subclasses write a one-byte type tag before that list, so the reader knows which fromList to
 * call. LedWifiAppApi takes three incoming calls and answers with a one-element list on success,
 * or with the three-element list from wrapError on failure. WifiFlutterApi pushes device updates
 * the other way, so list order and tags must match on both ends of each channel.
 */
package com.welrerio.wifi.flutter.plugin.control_pages.generate;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class Messages {
    /**
     * Turns any Throwable into the three-element error list used in replies, so failures keep a
     * fixed shape whatever was thrown. The list is always sized 3, and the entries are read by
     * position rather than by name.
     */
    protected static ArrayList<Object> wrapError(Throwable exception) {
        ArrayList<Object> errorList = new ArrayList<>(3);
        // A FlutterError carries its own code and details, so those are passed through as they
        // are, with its message in the middle slot.
        if (exception instanceof FlutterError) {
            FlutterError error = (FlutterError) exception;
            errorList.add(error.code);
            errorList.add(error.getMessage());
            errorList.add(error.details);
        } else {
            // For any other exception there is no code field, so the slots are filled with
            // toString(), the simple class name, and a text joining the cause with the full stack
            // trace from Log.getStackTraceString.
            errorList.add(exception.toString());
            errorList.add(exception.getClass().getSimpleName());
            errorList.add("Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
        }
        return errorList;
    }

    /**
     * Completion callback for asynchronous handlers: the implementation calls exactly one of
     * these, and the handler sends the channel reply only when that happens.
     */
    public interface Result<T> {
        void error(Throwable throwable);

        void success(T value);
    }

    /**
     * Record with five string fields that travels as a five-element list tagged by
     * LedWifiAppApiCodec. Its public setters reject null, so a fully built instance has every
     * field set.
     */
    public static final class UserInfo {
        private String appKey;
        private String appName;
        private String cliendId;
        private String token;
        private String userId;

        public String getUserId() {
            return this.userId;
        }

        /**
         * Every setter here throws IllegalStateException on null instead of storing it; fromList
         * and Builder.build go through these setters, so a null in any slot makes decoding or
         * building fail.
         */
        public void setUserId(String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"userId\" is null.");
            }
            this.userId = setterArg;
        }

        public String getToken() {
            return this.token;
        }

        public void setToken(String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"token\" is null.");
            }
            this.token = setterArg;
        }

        public String getCliendId() {
            return this.cliendId;
        }

        public void setCliendId(String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"cliendId\" is null.");
            }
            this.cliendId = setterArg;
        }

        public String getAppKey() {
            return this.appKey;
        }

        public void setAppKey(String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"appKey\" is null.");
            }
            this.appKey = setterArg;
        }

        public String getAppName() {
            return this.appName;
        }

        public void setAppName(String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"appName\" is null.");
            }
            this.appName = setterArg;
        }

        /**
         * Slot order is the wire contract: userId, token, cliendId, appKey, appName at indices 0
         * to 4. fromList reads the same indices, so reordering one side without the other would
         * put values into the wrong fields.
         */
        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(5);
            toListResult.add(this.userId);
            toListResult.add(this.token);
            toListResult.add(this.cliendId);
            toListResult.add(this.appKey);
            toListResult.add(this.appName);
            return toListResult;
        }

        /**
         * Expects at least five entries, each a String; a shorter list throws
         * IndexOutOfBoundsException, and a null entry throws IllegalStateException from the
         * setter.
         */
        static UserInfo fromList(ArrayList<Object> list) {
            UserInfo result = new UserInfo();
            result.setUserId((String) list.get(0));
            result.setToken((String) list.get(1));
            result.setCliendId((String) list.get(2));
            result.setAppKey((String) list.get(3));
            result.setAppName((String) list.get(4));
            return result;
        }

        /**
         * Builder fields accept null freely; the non-null check is postponed until build() copies
         * them through the validating setters.
         */
        public static final class Builder {
            private String appKey;
            private String appName;
            private String cliendId;
            private String token;
            private String userId;

            public Builder setUserId(String setterArg) {
                this.userId = setterArg;
                return this;
            }

            public Builder setToken(String setterArg) {
                this.token = setterArg;
                return this;
            }

            public Builder setCliendId(String setterArg) {
                this.cliendId = setterArg;
                return this;
            }

            public Builder setAppKey(String setterArg) {
                this.appKey = setterArg;
                return this;
            }

            public Builder setAppName(String setterArg) {
                this.appName = setterArg;
                return this;
            }

            /**
             * Any field left unset is still null here, so build() throws IllegalStateException on
             * the first such field in setter order, userId first.
             */
            public UserInfo build() {
                UserInfo pigeonReturn = new UserInfo();
                pigeonReturn.setUserId(this.userId);
                pigeonReturn.setToken(this.token);
                pigeonReturn.setCliendId(this.cliendId);
                pigeonReturn.setAppKey(this.appKey);
                pigeonReturn.setAppName(this.appName);
                return pigeonReturn;
            }
        }
    }

    /**
     * Two-string argument for jumpPlatformPage, encoded as [action, data] under
     * LedWifiAppApiCodec's second tag.
     */
    public static final class PlatformPageMessage {
        private String action;
        private String data;

        /**
         * Package-private so that code outside this package creates instances through the Builder,
         * which runs the null checks in build().
         */
        PlatformPageMessage() {
        }

        public String getAction() {
            return this.action;
        }

        public void setAction(String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"action\" is null.");
            }
            this.action = setterArg;
        }

        public String getData() {
            return this.data;
        }

        public void setData(String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"data\" is null.");
            }
            this.data = setterArg;
        }

        /**
         * Index 0 is action and index 1 is data; fromList below depends on this order.
         */
        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(2);
            toListResult.add(this.action);
            toListResult.add(this.data);
            return toListResult;
        }

        /**
         * Both casts require String entries; a null in either slot is rejected by the setter.
         */
        static PlatformPageMessage fromList(ArrayList<Object> list) {
            PlatformPageMessage result = new PlatformPageMessage();
            result.setAction((String) list.get(0));
            result.setData((String) list.get(1));
            return result;
        }

        public static final class Builder {
            private String action;
            private String data;

            public Builder setAction(String setterArg) {
                this.action = setterArg;
                return this;
            }

            public Builder setData(String setterArg) {
                this.data = setterArg;
                return this;
            }

            /**
             * Throws if action or data was never set on the builder.
             */
            public PlatformPageMessage build() {
                PlatformPageMessage pigeonReturn = new PlatformPageMessage();
                pigeonReturn.setAction(this.action);
                pigeonReturn.setData(this.data);
                return pigeonReturn;
            }
        }
    }

    /**
     * Single-field argument for popToNativeWithResult, sent as a one-element list.
     */
    public static final class ResultMessage {
        private String content;

        ResultMessage() {
        }

        public String getContent() {
            return this.content;
        }

        public void setContent(String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"content\" is null.");
            }
            this.content = setterArg;
        }

        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(1);
            toListResult.add(this.content);
            return toListResult;
        }

        /**
         * Reads only index 0, so any extra trailing entries are ignored.
         */
        static ResultMessage fromList(ArrayList<Object> list) {
            ResultMessage result = new ResultMessage();
            result.setContent((String) list.get(0));
            return result;
        }

        public static final class Builder {
            private String content;

            public Builder setContent(String setterArg) {
                this.content = setterArg;
                return this;
            }

            /**
             * Fails with IllegalStateException when setContent was not called on the builder.
             */
            public ResultMessage build() {
                ResultMessage pigeonReturn = new ResultMessage();
                pigeonReturn.setContent(this.content);
                return pigeonReturn;
            }
        }
    }

    /**
     * Device update sent to Flutter through WifiFlutterApi. deviceState may be null, but the other
     * three fields are enforced non-null by their setters.
     */
    public static final class DeviceInfoBase {
        private Long connectionStatus;
        private DeviceState deviceState;
        private Long deviceType;
        private String macAddress;

        public DeviceState getDeviceState() {
            return this.deviceState;
        }

        /**
         * Unlike the other setters in this class there is no null check, so a missing device state
         * is allowed and stays null.
         */
        public void setDeviceState(DeviceState setterArg) {
            this.deviceState = setterArg;
        }

        public String getMacAddress() {
            return this.macAddress;
        }

        public void setMacAddress(String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"macAddress\" is null.");
            }
            this.macAddress = setterArg;
        }

        public Long getDeviceType() {
            return this.deviceType;
        }

        public void setDeviceType(Long setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"deviceType\" is null.");
            }
            this.deviceType = setterArg;
        }

        public Long getConnectionStatus() {
            return this.connectionStatus;
        }

        public void setConnectionStatus(Long setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"connectionStatus\" is null.");
            }
            this.connectionStatus = setterArg;
        }

        /**
         * Produces [deviceState list or null, macAddress, deviceType, connectionStatus].
         */
        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(4);
            // The nested DeviceState is flattened to its own list here, so inside a DeviceInfoBase
            // it travels as a plain nested list, not as a tagged DeviceState value.
            DeviceState deviceState = this.deviceState;
            toListResult.add(deviceState == null ? null : deviceState.toList());
            toListResult.add(this.macAddress);
            toListResult.add(this.deviceType);
            toListResult.add(this.connectionStatus);
            return toListResult;
        }

        /**
         * Reverses toList: index 0 is a nested list or null, index 1 a String, and indices 2 and 3
         * are integers.
         */
        static DeviceInfoBase fromList(ArrayList<Object> list) {
            DeviceInfoBase result = new DeviceInfoBase();
            Object deviceState = list.get(0);
            // Rebuilds the nested state from the raw list written by toList; a null entry stays
            // null.
            result.setDeviceState(deviceState == null ? null : DeviceState.fromList((ArrayList) deviceState));
            result.setMacAddress((String) list.get(1));
            Object deviceType = list.get(2);
            // StandardMessageCodec decodes an integer that fits in 32 bits as Integer and larger
            // ones as Long, so both are accepted. For example, a device type of 3 arrives as
            // Integer 3 and is widened to Long 3L. A null entry reaches the setter and throws.
            result.setDeviceType(deviceType == null ? null : deviceType instanceof Integer ? Long.valueOf(((Integer) deviceType).intValue()) : (Long) deviceType);
            Object connectionStatus = list.get(3);
            // Same Integer-to-Long widening as deviceType; a missing status also fails in the
            // setter.
            result.setConnectionStatus(connectionStatus == null ? null : connectionStatus instanceof Integer ? Long.valueOf(((Integer) connectionStatus).intValue()) : (Long) connectionStatus);
            return result;
        }

        public static final class Builder {
            private Long connectionStatus;
            private DeviceState deviceState;
            private Long deviceType;
            private String macAddress;

            public Builder setDeviceState(DeviceState setterArg) {
                this.deviceState = setterArg;
                return this;
            }

            public Builder setMacAddress(String setterArg) {
                this.macAddress = setterArg;
                return this;
            }

            public Builder setDeviceType(Long setterArg) {
                this.deviceType = setterArg;
                return this;
            }

            public Builder setConnectionStatus(Long setterArg) {
                this.connectionStatus = setterArg;
                return this;
            }

            /**
             * Throws if macAddress, deviceType or connectionStatus is unset, while a null
             * deviceState passes.
             */
            public DeviceInfoBase build() {
                DeviceInfoBase pigeonReturn = new DeviceInfoBase();
                pigeonReturn.setDeviceState(this.deviceState);
                pigeonReturn.setMacAddress(this.macAddress);
                pigeonReturn.setDeviceType(this.deviceType);
                pigeonReturn.setConnectionStatus(this.connectionStatus);
                return pigeonReturn;
            }
        }
    }

    /**
     * Ten optional fields, all without null checks, flattened in declaration order: isOpen first,
     * then value1 to value7, then valueKeep1 and valueKeep2.
     */
    public static final class DeviceState {
        private Boolean isOpen;
        private Long value1;
        private Long value2;
        private Long value3;
        private Long value4;
        private Long value5;
        private Long value6;
        private Long value7;
        private Long valueKeep1;
        private Long valueKeep2;

        public Boolean getIsOpen() {
            return this.isOpen;
        }

        public void setIsOpen(Boolean setterArg) {
            this.isOpen = setterArg;
        }

        public Long getValue1() {
            return this.value1;
        }

        public void setValue1(Long setterArg) {
            this.value1 = setterArg;
        }

        public Long getValue2() {
            return this.value2;
        }

        public void setValue2(Long setterArg) {
            this.value2 = setterArg;
        }

        public Long getValue3() {
            return this.value3;
        }

        public void setValue3(Long setterArg) {
            this.value3 = setterArg;
        }

        public Long getValue4() {
            return this.value4;
        }

        public void setValue4(Long setterArg) {
            this.value4 = setterArg;
        }

        public Long getValue5() {
            return this.value5;
        }

        public void setValue5(Long setterArg) {
            this.value5 = setterArg;
        }

        public Long getValue6() {
            return this.value6;
        }

        public void setValue6(Long setterArg) {
            this.value6 = setterArg;
        }

        public Long getValue7() {
            return this.value7;
        }

        public void setValue7(Long setterArg) {
            this.value7 = setterArg;
        }

        public Long getValueKeep1() {
            return this.valueKeep1;
        }

        public void setValueKeep1(Long setterArg) {
            this.valueKeep1 = setterArg;
        }

        public Long getValueKeep2() {
            return this.valueKeep2;
        }

        public void setValueKeep2(Long setterArg) {
            this.valueKeep2 = setterArg;
        }

        /**
         * Index order here is the contract with fromList: 0 is isOpen, 1 to 7 are value1 to
         * value7, 8 is valueKeep1 and 9 is valueKeep2.
         */
        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(10);
            toListResult.add(this.isOpen);
            toListResult.add(this.value1);
            toListResult.add(this.value2);
            toListResult.add(this.value3);
            toListResult.add(this.value4);
            toListResult.add(this.value5);
            toListResult.add(this.value6);
            toListResult.add(this.value7);
            toListResult.add(this.valueKeep1);
            toListResult.add(this.valueKeep2);
            return toListResult;
        }

        /**
         * Needs at least ten entries. Unlike the other types, every slot may be null because none
         * of these setters validate.
         */
        static DeviceState fromList(ArrayList<Object> list) {
            DeviceState result = new DeviceState();
            // isOpen is cast directly because the codec returns booleans as Boolean, with no
            // widening needed.
            result.setIsOpen((Boolean) list.get(0));
            Object value1 = list.get(1);
            // This pattern repeats for all nine numeric slots: null stays null, an Integer is
            // widened to Long, and anything else is cast to Long. For example, Integer 255 becomes
            // Long 255L.
            result.setValue1(value1 == null ? null : value1 instanceof Integer ? Long.valueOf(((Integer) value1).intValue()) : (Long) value1);
            Object value2 = list.get(2);
            result.setValue2(value2 == null ? null : value2 instanceof Integer ? Long.valueOf(((Integer) value2).intValue()) : (Long) value2);
            Object value3 = list.get(3);
            result.setValue3(value3 == null ? null : value3 instanceof Integer ? Long.valueOf(((Integer) value3).intValue()) : (Long) value3);
            Object value4 = list.get(4);
            result.setValue4(value4 == null ? null : value4 instanceof Integer ? Long.valueOf(((Integer) value4).intValue()) : (Long) value4);
            Object value5 = list.get(5);
            result.setValue5(value5 == null ? null : value5 instanceof Integer ? Long.valueOf(((Integer) value5).intValue()) : (Long) value5);
            Object value6 = list.get(6);
            result.setValue6(value6 == null ? null : value6 instanceof Integer ? Long.valueOf(((Integer) value6).intValue()) : (Long) value6);
            Object value7 = list.get(7);
            result.setValue7(value7 == null ? null : value7 instanceof Integer ? Long.valueOf(((Integer) value7).intValue()) : (Long) value7);
            Object valueKeep1 = list.get(8);
            result.setValueKeep1(valueKeep1 == null ? null : valueKeep1 instanceof Integer ? Long.valueOf(((Integer) valueKeep1).intValue()) : (Long) valueKeep1);
            Object valueKeep2 = list.get(9);
            result.setValueKeep2(valueKeep2 == null ? null : valueKeep2 instanceof Integer ? Long.valueOf(((Integer) valueKeep2).intValue()) : (Long) valueKeep2);
            return result;
        }

        public static final class Builder {
            private Boolean isOpen;
            private Long value1;
            private Long value2;
            private Long value3;
            private Long value4;
            private Long value5;
            private Long value6;
            private Long value7;
            private Long valueKeep1;
            private Long valueKeep2;

            public Builder setIsOpen(Boolean setterArg) {
                this.isOpen = setterArg;
                return this;
            }

            public Builder setValue1(Long setterArg) {
                this.value1 = setterArg;
                return this;
            }

            public Builder setValue2(Long setterArg) {
                this.value2 = setterArg;
                return this;
            }

            public Builder setValue3(Long setterArg) {
                this.value3 = setterArg;
                return this;
            }

            public Builder setValue4(Long setterArg) {
                this.value4 = setterArg;
                return this;
            }

            public Builder setValue5(Long setterArg) {
                this.value5 = setterArg;
                return this;
            }

            public Builder setValue6(Long setterArg) {
                this.value6 = setterArg;
                return this;
            }

            public Builder setValue7(Long setterArg) {
                this.value7 = setterArg;
                return this;
            }

            public Builder setValueKeep1(Long setterArg) {
                this.valueKeep1 = setterArg;
                return this;
            }

            public Builder setValueKeep2(Long setterArg) {
                this.valueKeep2 = setterArg;
                return this;
            }

            /**
             * Never throws for missing values; any unset field simply comes out null.
             */
            public DeviceState build() {
                DeviceState pigeonReturn = new DeviceState();
                pigeonReturn.setIsOpen(this.isOpen);
                pigeonReturn.setValue1(this.value1);
                pigeonReturn.setValue2(this.value2);
                pigeonReturn.setValue3(this.value3);
                pigeonReturn.setValue4(this.value4);
                pigeonReturn.setValue5(this.value5);
                pigeonReturn.setValue6(this.value6);
                pigeonReturn.setValue7(this.value7);
                pigeonReturn.setValueKeep1(this.valueKeep1);
                pigeonReturn.setValueKeep2(this.valueKeep2);
                return pigeonReturn;
            }
        }
    }

    /**
     * Result handed back from jumpPlatformPage: a numeric code plus two strings, all required by
     * their setters.
     */
    public static final class AsyncResult {
        private Long code;
        private String content;
        private String message;

        public Long getCode() {
            return this.code;
        }

        public void setCode(Long setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"code\" is null.");
            }
            this.code = setterArg;
        }

        public String getMessage() {
            return this.message;
        }

        public void setMessage(String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"message\" is null.");
            }
            this.message = setterArg;
        }

        public String getContent() {
            return this.content;
        }

        public void setContent(String setterArg) {
            if (setterArg == null) {
                throw new IllegalStateException("Nonnull field \"content\" is null.");
            }
            this.content = setterArg;
        }

        ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<>(3);
            toListResult.add(this.code);
            toListResult.add(this.message);
            toListResult.add(this.content);
            return toListResult;
        }

        /**
         * Entries are read as code, message, content, matching toList; code gets the same
         * Integer-to-Long widening, and a null in any slot throws.
         */
        static AsyncResult fromList(ArrayList<Object> list) {
            AsyncResult result = new AsyncResult();
            Object code = list.get(0);
            // A small code such as 0 is decoded as Integer 0 and stored as Long 0L.
            result.setCode(code == null ? null : code instanceof Integer ? Long.valueOf(((Integer) code).intValue()) : (Long) code);
            result.setMessage((String) list.get(1));
            result.setContent((String) list.get(2));
            return result;
        }

        public static final class Builder {
            private Long code;
            private String content;
            private String message;

            public Builder setCode(Long setterArg) {
                this.code = setterArg;
                return this;
            }

            public Builder setMessage(String setterArg) {
                this.message = setterArg;
                return this;
            }

            public Builder setContent(String setterArg) {
                this.content = setterArg;
                return this;
            }

            /**
             * Throws when code, message or content was not set, so a partially filled result
             * cannot reach the reply.
             */
            public AsyncResult build() {
                AsyncResult pigeonReturn = new AsyncResult();
                pigeonReturn.setCode(this.code);
                pigeonReturn.setMessage(this.message);
                pigeonReturn.setContent(this.content);
                return pigeonReturn;
            }
        }
    }

    /**
     * Codec for the LedWifiAppApi channels that adds four custom types on top of the standard
     * ones. Each custom type is written as a tag byte followed by its toList form, and read back
     * by the matching fromList.
     */
    private static class LedWifiAppApiCodec extends StandardMessageCodec {
        /**
         * One shared instance, used by every channel that setup creates.
         */
        public static final LedWifiAppApiCodec INSTANCE = new LedWifiAppApiCodec();

        private LedWifiAppApiCodec() {
        }

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            // The tag values in these cases must be the same bytes that writeValue emits below for
            // each class; a mismatch would hand the list to the wrong fromList.
            switch (type) {
                // Byte.MIN_VALUE is the same byte as the -128 written for AsyncResult.
                case Byte.MIN_VALUE:
                    return AsyncResult.fromList((ArrayList) readValue(buffer));
                case -127:
                    return PlatformPageMessage.fromList((ArrayList) readValue(buffer));
                case -126:
                    return ResultMessage.fromList((ArrayList) readValue(buffer));
                case -125:
                    return UserInfo.fromList((ArrayList) readValue(buffer));
                // Unrecognised tags fall back to the standard types such as strings, numbers and
                // lists.
                default:
                    return super.readValueOfType(type, buffer);
            }
        }

        /**
         * Called for each top-level value and, through the recursive calls below, for each nested
         * value. Custom types therefore become a tag plus a list, and the list elements are then
         * written by the standard codec.
         */
        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            // The instanceof chain is checked in order; these four classes are unrelated final
            // classes, so at most one branch matches.
            if (value instanceof AsyncResult) {
                stream.write(Byte.MIN_VALUE);
                // The list from toList goes back through writeValue, so its String and Long
                // entries fall to super.writeValue.
                writeValue(stream, ((AsyncResult) value).toList());
            } else if (value instanceof PlatformPageMessage) {
                stream.write(-127);
                writeValue(stream, ((PlatformPageMessage) value).toList());
            } else if (value instanceof ResultMessage) {
                stream.write(-126);
                writeValue(stream, ((ResultMessage) value).toList());
            } else if (value instanceof UserInfo) {
                stream.write(-125);
                writeValue(stream, ((UserInfo) value).toList());
            } else {
                // Plain values, including the ArrayList wrappers built by the handlers, are
                // written by StandardMessageCodec.
                super.writeValue(stream, value);
            }
        }
    }

    /**
     * Host-side interface that Flutter calls into. setup binds one channel per method, and each
     * incoming message is unpacked from a list and passed to the matching method here.
     */
    public interface LedWifiAppApi {
        UserInfo getUserInfo();

        /**
         * Asynchronous: the reply is sent only when the implementation calls result.success or
         * result.error, which may happen after this method returns.
         */
        void jumpPlatformPage(PlatformPageMessage platformPageMessage, Result<AsyncResult> result);

        void popToNativeWithResult(ResultMessage resultMessage);

        /**
         * Exposed so callers can build channels that use the same encoding as setup.
         */
        static MessageCodec<Object> getCodec() {
            return LedWifiAppApiCodec.INSTANCE;
        }

        /**
         * The incoming message is the argument list sent by the Flutter side; index 0 must already
         * be a decoded PlatformPageMessage, which the codec produces from tag -127.
         */
        private static void handleJumpPlatformPage(LedWifiAppApi api, Object message, final BasicMessageChannel.Reply reply) {
            ArrayList<Object> wrapped = new ArrayList<>();
            ArrayList<Object> args = (ArrayList) message;
            PlatformPageMessage pigeonArg_message = (PlatformPageMessage) args.get(0);
            // The anonymous Result captures wrapped and reply, so the reply is sent from whichever
            // thread the implementation completes on.
            api.jumpPlatformPage(pigeonArg_message, new Result<AsyncResult>() {
                @Override
                public void success(AsyncResult result) {
                    // Success replies are a one-element list holding the AsyncResult, which the
                    // codec then writes under tag -128.
                    wrapped.add(0, result);
                    reply.reply(wrapped);
                }

                @Override
                public void error(Throwable error) {
                    // Failure replies use the three-element list from wrapError.
                    ArrayList<Object> wrappedError = Messages.wrapError(error);
                    reply.reply(wrappedError);
                }
            });
        }

        /**
         * Synchronous: the message carries no arguments and is not read. The reply holds either
         * [UserInfo] or the error list.
         */
        private static void handleGetUserInfo(LedWifiAppApi api, Object message, BasicMessageChannel.Reply reply) {
            ArrayList<Object> wrapped = new ArrayList<>();
            try {
                UserInfo output = api.getUserInfo();
                wrapped.add(0, output);
            } catch (Throwable exception) {
                // Any Throwable from the implementation replaces the whole reply list, so success
                // and error never mix.
                wrapped = Messages.wrapError(exception);
            }
            reply.reply(wrapped);
        }

        /**
         * Unpacks a ResultMessage from argument index 0, then calls the implementation
         * synchronously.
         */
        private static void handlePopToNativeWithResult(LedWifiAppApi api, Object message, BasicMessageChannel.Reply reply) {
            ArrayList<Object> wrapped = new ArrayList<>();
            ArrayList<Object> args = (ArrayList) message;
            ResultMessage pigeonArg_message = (ResultMessage) args.get(0);
            try {
                api.popToNativeWithResult(pigeonArg_message);
                // Nothing is returned, so success is signalled by a one-element list holding null.
                wrapped.add(0, null);
            } catch (Throwable exception) {
                wrapped = Messages.wrapError(exception);
            }
            reply.reply(wrapped);
        }

        /**
         * Registers or clears the three handlers on the given messenger. Passing null for api
         * removes each handler, and passing an implementation replaces any handler already
         * registered on those channel names.
         */
        static void setup(BinaryMessenger binaryMessenger, LedWifiAppApi api) {
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.LedWifiAppApi.jumpPlatformPage", getCodec());
            // The channel name string must match the name the Flutter side sends on, or messages
            // never reach this handler.
            if (api != null) {
                channel.setMessageHandler((message, reply) -> handleJumpPlatformPage(api, message, reply));
            } else {
                // A null handler unregisters the channel, so later messages sent on this name get
                // no handler here.
                channel.setMessageHandler(null);
            }
            BasicMessageChannel<Object> channel2 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.LedWifiAppApi.getUserInfo", getCodec());
            if (api != null) {
                channel2.setMessageHandler((message, reply) -> handleGetUserInfo(api, message, reply));
            } else {
                channel2.setMessageHandler(null);
            }
            BasicMessageChannel<Object> channel3 = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.LedWifiAppApi.popToNativeWithResult", getCodec());
            if (api != null) {
                channel3.setMessageHandler((message, reply) -> handlePopToNativeWithResult(api, message, reply));
            } else {
                channel3.setMessageHandler(null);
            }
        }
    }

    /**
     * Sender for host-to-Flutter calls; it keeps only the messenger and builds a fresh channel for
     * each call.
     */
    public static class WifiFlutterApi {
        private final BinaryMessenger binaryMessenger;

        public WifiFlutterApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /**
         * Callback invoked once a call to Flutter has been answered.
         */
        public interface Reply<T> {
            void reply(T value);
        }

        /**
         * Uses the codec that knows DeviceInfoBase and DeviceState, not the LedWifiAppApi codec.
         */
        static MessageCodec<Object> getCodec() {
            return WifiFlutterApiCodec.INSTANCE;
        }

        /**
         * Sends one device update. The codec writes the message as tag -128 with its list form,
         * and the nested DeviceState is carried inside that list.
         */
        public void onNotifyNativeMessage(DeviceInfoBase message, final Reply<Void> callback) {
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(this.binaryMessenger, "dev.flutter.pigeon.flutter_control_pages.WifiFlutterApi.onNotifyNativeMessage", getCodec());
            // Arguments travel as a list even for a single parameter, matching how the handlers on
            // the other channel read args.get(0).
            ArrayList<Object> inputArgs = new ArrayList<>(Collections.singletonList(message));
            // The lambda forwards the raw reply to the static helper once the Flutter side
            // responds.
            channel.send(inputArgs, channelReply -> onNotifyNativeMessageReply(callback, channelReply));
        }

        /**
         * Calls the callback with null whatever the reply holds, because the callback's value type
         * is Void.
         */
        private static void onNotifyNativeMessageReply(Reply callback, Object ignored) {
            callback.reply(null);
        }
    }

    /**
     * Codec for WifiFlutterApi. Tag -128 marks DeviceInfoBase and -127 marks DeviceState, so the
     * same byte values mean different types than in LedWifiAppApiCodec.
     */
    private static class WifiFlutterApiCodec extends StandardMessageCodec {
        public static final WifiFlutterApiCodec INSTANCE = new WifiFlutterApiCodec();

        private WifiFlutterApiCodec() {
        }

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            // Each tag must pair with the byte written in writeValue below for the same class.
            switch (type) {
                case Byte.MIN_VALUE:
                    return DeviceInfoBase.fromList((ArrayList) readValue(buffer));
                case -127:
                    return DeviceState.fromList((ArrayList) readValue(buffer));
                default:
                    return super.readValueOfType(type, buffer);
            }
        }

        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            // A DeviceState takes its own tag only when it is written as a top-level value; inside
            // DeviceInfoBase it has already been turned into a plain list by toList.
            if (value instanceof DeviceInfoBase) {
                stream.write(Byte.MIN_VALUE);
                writeValue(stream, ((DeviceInfoBase) value).toList());
            } else if (value instanceof DeviceState) {
                stream.write(-127);
                writeValue(stream, ((DeviceState) value).toList());
            } else {
                super.writeValue(stream, value);
            }
        }
    }

    /**
     * Exception that carries a code and details along with its message, so wrapError can place
     * them in the first and third reply slots.
     */
    public static class FlutterError extends RuntimeException {
        public final String code;
        public final Object details;

        /**
         * Both code and details are stored as given, with no null checks, and wrapError copies
         * them into the reply unchanged.
         */
        public FlutterError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }
}
