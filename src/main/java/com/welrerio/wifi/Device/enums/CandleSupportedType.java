/*
 * Declaration order sets each constant's ordinal, so inserting a value shifts the ordinals of
 * every later one.
 */
package com.welrerio.wifi.Device.enums;

/**
 * Which candle-mode variant a device type offers.
 */
public enum CandleSupportedType {
    CANDLE_SUPPORTED_TYPE_NONE,
    CANDLE_SUPPORTED_TYPE_RGB,
    CANDLE_SUPPORTED_TYPE_CCT,
    CANDLE_SUPPORTED_TYPE_DIM,
    CANDLE_SUPPORTED_TYPE_RGB_WARM,
    CANDLE_SUPPORTED_TYPE_RGB_CCT
}
