/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.welrerio.wifi.view.WheelView;

public abstract class WheelViewBase {
}
