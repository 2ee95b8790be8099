/*
 * Empty abstract base class that declares no fields, methods or constructors.
 */
package com.welrerio.wifi.flutter.bean.ble;

public abstract class BleAbstractBaseA {
}
