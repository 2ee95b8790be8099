package com.welrerio.wifi.flutter.bean;

/**
 * Params of a Flutter picker page, sent as JSON in its route; the plain one carries none.
 * Subclasses add the fields of their picker, and a picker's "content" result parses back into them.
 */
public class PickerParams extends FlutterBeanBase {
}
