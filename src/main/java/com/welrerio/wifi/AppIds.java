/*
 * Holds two layout resource ids as static ints; only the second is final.
 */
package com.welrerio.wifi;

public abstract class AppIds {

	public static int default_layout = 2130771996;

	public static final int defaultLayoutId = R.anim.defaultLayoutId;
}
