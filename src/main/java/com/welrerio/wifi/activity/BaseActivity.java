/*
 * Gives every screen one start-up order plus shared helpers for dialogs, a single loading dialog,
 * toasts, request-error alerts and Rx threading. onCreate sets the layout named by the subclass
 * and finds the toolbar. It then calls initViews, initListeners and initToolbar in that order, so
 * the first two hooks can already use the toolbar and context. The presenter field is filled from
 * outside this class. Error alerts show the status code as title, and a 401 code leads to
 * LoginActivity after the user dismisses them.
 */
package com.welrerio.wifi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import app.picker.LoadingDialog;

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.User.LoginActivity;

import command.BasePresenter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public abstract class BaseActivity <T extends BasePresenter> extends RxAppCompatActivity {
    /**
     * Never assigned in this class; PresenterBinder writes it, or a subclass fills it by injection
     * in initViews, so it is null until then.
     */
    protected T presenter;


    /**
     * Set to this activity in onCreate, so getContext returns null before that.
     */
    private Context context;
    /**
     * Holds the one loading dialog on screen, or null when none is shown.
     */
    private LoadingDialog progressDialog;
    /**
     * Found by ViewIds.toolbar in onCreate; initToolbar dereferences it, so every subclass layout
     * must contain that view.
     */
    public Toolbar toolbar;

    public static interface InputCallback {
        void onInput(String value);
    }

    /**
     * Receives true for the confirm button and false for the cancel button.
     */
    public static interface ConfirmCallback {
        void onResult(boolean agreed);
    }




    private static void notifyCancel(BaseActivity.ConfirmCallback confirmCallback,DialogInterface arg0, int arg1){
        confirmCallback.onResult(false);
    }

    private static void notifyConfirm(BaseActivity.ConfirmCallback confirmCallback,DialogInterface arg0, int arg1){
        confirmCallback.onResult(true);
    }

    /**
     * Used for the input dialog's cancel button, so cancelling calls no InputCallback.
     */
    private static void onNoOp(DialogInterface dialog, int which) {
    }


    /**
     * The only button of showAlert ends here, so its callback always gets true.
     */
    private static void notifyPositive(ActivityBase.BooleanCallback booleanCallback,DialogInterface dialog, int which){
        booleanCallback.onResult(true);

    }

    /**
     * Reads the field when the button is clicked and trims it, so "  abc " arrives as "abc".
     */
    private static void notifyInput(EditText editText, InputCallback inputCallback,DialogInterface dialog, int which){
        inputCallback.onInput(editText.getText().toString().trim());
    }

    /**
     * Null or empty button labels fall back to string resources. The dialog is not cancelable, so
     * back or an outside tap cannot close it without a button choice.
     */
    public void showConfirmDialog(String title, String message, String confirmAction, String cancelAction, ConfirmCallback confirmCallback){
        if (TextUtils.isEmpty(confirmAction)) {
            confirmAction = this.getString(StringIds.dialog_confirm);
        }
        if (TextUtils.isEmpty(cancelAction)) {
            cancelAction = this.getString(StringIds.dialog_cancel);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(confirmAction, (arg0, arg1) -> notifyConfirm(confirmCallback,arg0,arg1))
                .setNegativeButton(cancelAction, (arg0, arg1) -> notifyCancel(confirmCallback,arg0,arg1))
                .show();
    }

    /**
     * The dialog keeps the default cancelable setting, so back or an outside tap closes it without
     * calling the callback; only the confirm button reports the text.
     */
    public void showInputDialog(String title, String prompt, String value, InputCallback callback) {
        EditText editText = new EditText(this);
        editText.setText(value);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(prompt)
                .setView(editText)
                .setPositiveButton(StringIds.input_confirm, ((dialog, which) -> notifyInput(editText,callback,dialog,which)))
                .setNegativeButton(StringIds.input_cancel, (dialog, which) -> onNoOp(dialog, which))
                .show();
    }



    /**
     * Shows a single button, labelled OK when negative is null or empty, and the dialog cannot be
     * cancelled. The callback therefore runs only through that button, with true.
     */
    public void showAlert(String title, String message, String negative, ActivityBase.BooleanCallback callback) {
        if (TextUtils.isEmpty(negative)) {
            negative = this.getString(StringIds.dialog_ok);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(negative, (dialog, which)-> notifyPositive(callback,dialog,which))
                .show();
    }

    /**
     * Runs last in onCreate, after both subclass hooks; the up arrow it enables finishes the
     * activity.
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> BaseActivity.this.onNavigationClick(view));
    }

    private void onNavigationClick(View view){
        this.finish();
    }


    public void showDefaultProgress() {
        this.showProgress(StringIds.loading);
    }



    /**
     * Dismisses any earlier dialog first, so only one is shown and its reference is never lost.
     * The dialog ignores outside touches.
     */
    public void showProgress(@StringRes int id){
        this.dismissProgress();
        this.progressDialog = new LoadingDialog(this);
        String text = this.getString(id);
        this.progressDialog.setMessage(text);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
    }

    /**
     * Does nothing when no dialog is showing; clearing the field lets a later call tell that none
     * is open.
     */
    public void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }


    /**
     * Only code 401 acts here: the message is toasted and LoginActivity starts. Other codes end
     * with the alert alone.
     */
    private void handleError(RequestErrorException error, boolean agreed){
        if (error.getCode() == 401) {
            Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
            showToast(error.getMessage());
            startActivity(intent);
        }
    }


    /**
     * The title is the code as text, for example 500 becomes "500"; the callback decision happens
     * after the alert's button is pressed.
     */
    public void showErrorWithCallback(RequestErrorException error, ConfirmCallback callback){
        this.showAlert("" + error.getCode(), error.getMessage(), null, (agreed) -> handleErrorWithCallback(error,callback,agreed));

    }

    /**
     * A 401 goes to login and skips the callback; any other code passes true to the callback. A
     * null callback is allowed.
     */
    private void handleErrorWithCallback(RequestErrorException error,ConfirmCallback callback, boolean agreed){
        if (error.getCode() == 401) {
            Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
            showToast(error.getMessage());
            startActivity(intent);
        } else if (callback != null) {
            callback.onResult(true);
        }
    }

    public void showError(RequestErrorException error) {
        this.showAlert("" + error.getCode(), error.getMessage(), null, (agreed) -> handleError(error, agreed));
    }

    public void showToastRes(@StringRes int id){
        Toast.makeText(this, this.getString(id), Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text){
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public Context getContext(){
        return this.context;
    }

    protected abstract void initViews();

    protected abstract void initListeners();

    protected abstract int getLayoutId();

    /**
     * The order matters: the toolbar is looked up before the hooks run, and initToolbar comes last
     * so it sees the finished views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.getLayoutId());
        this.context = this;
        this.toolbar = (Toolbar) this.findViewById(ViewIds.toolbar);
        this.initViews();
        this.initListeners();
        this.initToolbar();
    }

    public void setGone(View view) {
        view.setVisibility(View.GONE);
    }

    public void setInVisible(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    public void setVisible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    // Returns null and closes the activity when the external pictures directory is unavailable.
    public File getPicturesDir(){
        File dir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            showToast(getString(StringIds.storage_unavailable));
            this.finish();
        }
        return dir;
    }

    /**
     * Work is subscribed and unsubscribed on the io scheduler, results arrive on the main thread,
     * and bindToLifecycle ends the stream at the matching lifecycle event of this activity.
     */
    public Observable applySchedulers(Observable observable){
        return observable.subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
        ).compose(this.bindToLifecycle());
    }

    /**
     * Adds only the lifecycle binding and leaves the threads as the caller set them.
     */
    public Observable applyLifecycle(Observable observable){
        return observable.compose(this.bindToLifecycle());
    }
}
