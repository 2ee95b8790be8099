/*
 * Declares an empty model class with no fields or methods.
 */
package com.welrerio.wifi.WebService.Models;

public class SOPayProductInfo {
}
