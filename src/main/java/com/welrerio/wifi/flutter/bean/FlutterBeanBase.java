/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.welrerio.wifi.flutter.bean;

public abstract class FlutterBeanBase {
}
