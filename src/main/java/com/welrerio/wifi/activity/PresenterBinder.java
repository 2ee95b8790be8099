/*
 * Writes a presenter into a BaseActivity's protected presenter field from outside.
 */
package com.welrerio.wifi.activity;

import command.BasePresenter;

public abstract class PresenterBinder {
    public static void setPresenter(BaseActivity activity, BasePresenter presenter) {
        activity.presenter = presenter;
    }
}
