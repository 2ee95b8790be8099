/*
 * Abstract base activity with the helpers shared by the app's screens: alert, input, notice and
 * loading dialogs, toasts and snackbars, device command dispatch, theme selection and background
 * loading. onCreate stores the activity in the public context field and picks the theme from
 * AppSettings. Subclasses therefore call super.onCreate before setContentView and before any toast
 * helper that reads context. Most UI helpers return silently once isActivityGone is true. The
 * command helpers send local packages' items to their devices over ConnectionManager and cloud
 * packages' items, converted by buildCommandItems, to WelrerioService. They then report completion
 * through DoneCallback.
 */
package com.welrerio.wifi;

import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.picker.LoadingDialog;
import app.user.AppSettings;

import com.google.android.material.snackbar.Snackbar;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.User.LoginActivity;

import command.CommandResult;

import remote.ErrorConsumer;

import util.HexUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityBase extends AppCompatActivity {

    /**
     * Set to this in onCreate and null before that. showToastResId and showToastText rely on
     * onCreate having run.
     */
    public Context context;
    /**
     * At most one loading dialog is tracked: showing or updating one first dismisses the current
     * one.
     */
    private LoadingDialog loadingDialog;

    private ProgressDialog progressDialog = null;

    /**
     * Adapter from the batch request's result to DoneCallback, which takes no argument. A null
     * callback is skipped.
     */
    private static void invokeDoneCallback(DoneCallback done, Boolean success) {
        if (done != null) {
            done.onDone();
        }
    }

    private static void showPlainPassword(
            ImageView imageClosedEye,
            ImageView imageOpenedEye,
            EditText password,
            View view
    ) {
        imageClosedEye.setVisibility(View.GONE);
        imageOpenedEye.setVisibility(View.VISIBLE);
        password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    private static void showMaskedPassword(
            ImageView imageClosedEye,
            ImageView imageOpenedEye,
            EditText password,
            View view
    ) {
        imageClosedEye.setVisibility(View.VISIBLE);
        imageOpenedEye.setVisibility(View.GONE);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * Passes the field's text untrimmed, whereas showTextInputDialog trims its input.
     */
    private static void confirmTextInput(
            EditText editText,
            StringCallback callback,
            DialogInterface dialogInterface,
            int i
    ) {
        String text = editText.getText().toString();
        callback.onText(text);
    }

    private static void ignoreTextInputCancel(DialogInterface dialogInterface, int i) {
    }

    /**
     * Runs after OK on the request-error notice. Only code 401 acts: it toasts the message and
     * opens LoginActivity on top of this activity. Other codes just close the notice.
     */
    private void handleRequestError(RequestErrorException e, boolean b) {
        if(e.getCode() == 401){
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            showToastText(e.getMessage());
            startActivity(intent);
        }
    }

    /**
     * Empty or whitespace-only input leaves the callback uncalled. Otherwise the value is raised
     * to minValue, so with a minimum of 10 an entry of 5 reports 10. The maximum is already
     * enforced while typing in showNumberInputDialog.
     */
    private static void confirmIntegerInput(
            EditText editText,
            int minValue,
            IntCallback callback,
            DialogInterface dialogInterface,
            int i
    ) {
        String text = editText.getText().toString().trim();

        if (text.equals("")) {
            return;
        }

        int value = Integer.parseInt(text);
        callback.onValue(Math.max(value, minValue));
    }

    private static void ignoreIntegerInputCancel(DialogInterface dialogInterface, int i) {
    }

    /**
     * Converts each item that carries data into an SODataCommandItem holding the device's MAC
     * address and the data as a hex string. Items with null data are dropped, so a package whose
     * items all lack data yields an empty list.
     */
    private ArrayList buildCommandItems(CommandPackage pkg) {
        ArrayList items = new ArrayList();

        for (CommandPackage.CommandItem item : pkg.getDeviceCommandItems()) {
            if (item.data != null) {
                SODataCommandItem rawItem = new SODataCommandItem();
                rawItem.macAddress = item.device.getMacAddress();
                rawItem.hexData = HexUtils.toHexString(item.data);

                items.add(rawItem);
            }
        }

        return items;
    }

    /**
     * Guard for the UI helpers: once the activity is finishing or destroyed, dialogs and toasts
     * tied to it are skipped.
     */
    public boolean isActivityGone() {
        return isDestroyed() || isFinishing();
    }

    public void sendCommandsAsync(
            CommandPackage localCommands,
            CommandPackage cloudCommands,
            DoneCallback callback
    ) {
        // Cloud items are built on the calling thread before the task starts; only the sending
        // happens in the background.
        ArrayList items = buildCommandItems(cloudCommands);

        new AsyncTask() {
            // Runs on a background thread in a fixed order: local device sends, then the blocking
            // cloud request, then a pause.
            protected CommandResult doWork(Void... params) {
                for (CommandPackage.CommandItem item : localCommands.getDeviceCommandItems()) {
                    if (item.data != null) {
                        ConnectionManager.getCurrent().sendDataByDevice(item.device, item.data);
                    }
                }

                CommandResult response = WelrerioService.sendCommandsSync(items);
                int cnt = items.size();

                // Waits 2000 ms when there were cloud items and 1000 ms when there were none. An
                // interrupt ends the wait early without error.
                try {
                    if (cnt > 0) {
                        Thread.sleep(2000);
                    } else {
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException ignored) {
                }

                return response;
            }

            // Runs on the main thread. The callback receives no response, only the signal that the
            // work has ended.
            protected void finish(CommandResult response) {
                if (callback != null) {
                    callback.onDone();
                }

                super.onPostExecute(response);
            }

            // The raw AsyncTask routes its generic hooks to the typed doWork and finish. execute
            // is given a Void[], so the cast succeeds.
            @Override
            protected Object doInBackground(Object[] params) {
                return this.doWork((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                this.finish((CommandResult) result);
            }
        }.execute(new Void[0]);
    }

    public void sendCommandListsAsync(
            List localCommands,
            List cloudCommands,
            DoneCallback callback
    ) {
        // With both lists empty, the callback fires at once on the calling thread and no task
        // starts. If only one list is empty, the task still runs.
        if (localCommands.size() == 0) {
            if (cloudCommands.size() == 0) {
                if (callback != null) {
                    callback.onDone();
                }
                return;
            }
        }

        // Both lists must hold CommandPackage objects. Their items are flattened in list order:
        // cloud items are converted now, and local ones are kept as CommandItems for the
        // background loop.
        ArrayList items = new ArrayList();

        for (Object o : cloudCommands) {
            CommandPackage pkg = (CommandPackage) o;
            items.addAll(this.buildCommandItems(pkg));
        }

        ArrayList localItems = new ArrayList();
        for (Object o : localCommands) {
            CommandPackage pkg = (CommandPackage) o;
            localItems.addAll(pkg.getDeviceCommandItems());
        }

        new AsyncTask() {
            protected CommandResult doWork(Void... params) {
                for (Object o : localItems) {
                    CommandPackage.CommandItem item = (CommandPackage.CommandItem) o;
                    if (item.data != null) {
                        ConnectionManager.getCurrent().sendDataByDevice(item.device, item.data);
                    }
                }

                // Unlike sendCommandsAsync, there is no pause here: the callback follows as soon
                // as the cloud request returns.
                return WelrerioService.sendCommandsSync(items);
            }

            protected void finish(CommandResult response) {
                if (callback != null) {
                    callback.onDone();
                }

                super.onPostExecute(response);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return this.doWork((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                this.finish((CommandResult) result);
            }
        }.execute(new Void[0]);
    }

    /**
     * The callback fires on success and on request error alike, and no error dialog is shown.
     */
    public void sendCommandsWithCallback(CommandPackage pkg, DoneCallback callback) {
        ArrayList items = buildCommandItems(pkg);

        WelrerioService
                .sendCommandBatch2(items)
                .subscribe(
                        (result) -> invokeDoneCallback(callback, result),
                        new ErrorConsumer() {
                            @Override
                            public void onError(RequestErrorException e) {
                                if (callback != null) {
                                    callback.onDone();
                                }

                            }
                        }
                );
    }

    public void showThreeChoiceDialog(
            String title,
            String message,
            String neutralText,
            String negativeText,
            String positiveText,
            ThreeChoiceCallback c

    ) {
        if (isActivityGone()) {
            return;
        }

        // Not cancelable, so back press and outside touch do not close it and one of the three
        // callbacks runs. Each label triggers the callback of the same name.
        new Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(neutralText, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        c.onNeutral();
                    }
                }).setNegativeButton(negativeText, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        c.onNegative();
                    }
                })
                .setNeutralButton(positiveText, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        c.onPositive();
                    }
                })
                .show();
    }

    /**
     * Same as showSimpleDialog, but the message keeps its spans, so styled text is shown as
     * styled.
     */
    public void showSpannableDialog(String title, SpannableString message) {
        if (isActivityGone()) {
            return;
        }

        new Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    public void showSimpleDialog(String title, String message) {
        if (isActivityGone()) {
            return;
        }

        new Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    public void showNotice(String title, String message, BooleanCallback callback) {
        if (isActivityGone()) {
            return;
        }

        // The only button reports true. Because the dialog is not cancelable, the callback runs
        // when the user taps OK and is never called with false.
        new Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(
                    "OK",
                    new OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            callback.onResult(true);
                        }
                    }
                ).show();
    }

    public void showCancelableDialog(String title, String message, boolean cancelable) {
        if (isActivityGone()) {
            return;
        }

        new Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("OK", null)
                .show();
    }

    public void showPasswordInputDialog(
            String title,
            String message,
            String defaultValue,
            StringCallback c
    ) {
        if (this.isActivityGone()) {
            return;
        }

        View dialogView = View.inflate(this, R.layout.dialog_text, null);

        EditText password = dialogView.findViewById(R.id.dialog_password);

        password.setText(defaultValue);

        final ImageView imageClosedEye = dialogView.findViewById(R.id.eye_closed);
        final ImageView imageOpenedEye = dialogView.findViewById(R.id.eye_opened);

        imageClosedEye.setOnClickListener(v -> showPlainPassword(imageClosedEye, imageOpenedEye, password, v));
        imageOpenedEye.setOnClickListener(v -> showMaskedPassword(imageClosedEye, imageOpenedEye, password, v));

        // The field starts masked when a default value exists and plain when it is empty. Tapping
        // either eye icon then toggles between the two.
        if (!TextUtils.isEmpty(defaultValue)) {
            // showMaskedPassword
            imageClosedEye.setVisibility(View.VISIBLE);
            imageOpenedEye.setVisibility(View.GONE);
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            // showPlainPassword
            imageClosedEye.setVisibility(View.GONE);
            imageOpenedEye.setVisibility(View.VISIBLE);
            password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        // Unlike most dialogs here it is cancelable. Dismissing it, or pressing Cancel, leaves the
        // callback uncalled.
        new Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(dialogView)
                .setPositiveButton(
                        R.string.ok,
                        (dialogInterface, i) -> confirmTextInput(password, c, dialogInterface, i)
                )
                .setNegativeButton(
                        R.string.cancel,
                        (dialogInterface, i) -> ignoreTextInputCancel(dialogInterface, i)
                )
                .show();
    }

    public void showTextInputDialog(String title, String message, String defValue, StringCallback c) {
        if (isActivityGone()) {
            return;
        }

        EditText editText = new EditText(this);
        editText.setText(defValue);

        new Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(editText)
                .setPositiveButton(R.string.ok, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Delivered trimmed, and delivered even when empty, whereas the number
                        // dialog skips empty input.
                        String input = editText.getText().toString().trim();
                        c.onText(input);
                    }
                })
                .setNegativeButton(R.string.cancel, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    public void showConfirmDialog(
            java.lang.String title,
            java.lang.String message,
            BooleanCallback callback
    ) {
        if (this.isActivityGone()) {
            return;
        }

        new Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(this.getString(R.string.yes), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(true);
                    }
                })
                .setNegativeButton(this.getString(R.string.no), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(false);
                    }
                })
                .show();
    }

    public void showCustomConfirmDialog(
            java.lang.String title,
            java.lang.String message,
            java.lang.String positiveText,
            java.lang.String negativeText,
            BooleanCallback callback
    ) {
        if (this.isActivityGone()) {
            return;
        }

        new Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(true);
                    }
                })
                .setNegativeButton(negativeText, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(false);
                    }
                })
                .show();
    }

    /**
     * Non-cancelable, so only dismissLoadingDialog closes it. Callers must dismiss it on every
     * outcome of the work it covers.
     */
    public void showLoadingDialog() {
        if (this.isActivityGone()) {
            return;
        }

        this.dismissLoadingDialog();

        this.loadingDialog = new LoadingDialog(this);
        this.loadingDialog.setMessage(getString(R.string.loading));
        this.loadingDialog.setCanceledOnTouchOutside(false);
        this.loadingDialog.setCancelable(false);
        this.loadingDialog.show();
    }

    public void updateLoadingDialog(String title) {
        if (this.isActivityGone()) {
            return;
        }

        this.dismissLoadingDialog();

        loadingDialog = new LoadingDialog(this);

        // A title equal to the loading string, ignoring case, gives an empty message. Any other
        // title, null included, is passed to setMessage as given.
        if (title != null && title.equalsIgnoreCase(getString(R.string.loading))) {
            loadingDialog.setMessage("");
        }else{
            loadingDialog.setMessage(title);
        }

        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }


    public void showRequestError(RequestErrorException e) {
        if (this.isActivityGone()) {
            return;
        }

        // Every {%@} in the request_error_title string is replaced with the error code; for code
        // 401 the placeholder becomes 401. After OK, handleRequestError decides whether to open
        // the login screen.
        this.showNotice(
                this.getString(R.string.request_error_title).replace("{%@}", "" + e.getCode()),
                e.getMessage(),
                (b) -> handleRequestError(e, b)
        );
    }

    public void showNumberInputDialog(
            String title,
            String message,
            int defValue,
            int minValue,
            int maxValue,
            IntCallback callback
    ) {
        if (isActivityGone()) {
            return;
        }

        EditText editText = new EditText(this);
        // Digits only, so the text parses as a non-negative integer. The maximum is enforced in
        // onTextChanged and the minimum in confirmIntegerInput.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText("" + defValue);
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // count is the number of characters inserted, so only typing clamps and deletions do
                // not. Only the maximum is clamped while typing, e.g. "250" becomes "100" with max
                // 100; a value below the minimum may still grow ("5" on the way to "50" with min 10),
                // so it is raised to the minimum on OK. The value that setText writes back is in
                // range, so the re-entered callback changes nothing.
                if (count > 0) {
                    int integer = Integer.parseInt(charSequence.toString());
                    if (integer > maxValue) {
                        editText.setText(String.valueOf(maxValue));
                    }

                }
            }

            public void afterTextChanged(Editable editable) {
            }
        });

        new Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(editText)
                .setPositiveButton(
                        R.string.ok,
                        (dialogInterface, i) -> confirmIntegerInput(editText, minValue, callback, dialogInterface, i)
                )
                .setNegativeButton(
                        R.string.cancel,
                        (dialogInterface, i) -> ignoreIntegerInputCancel(dialogInterface, i)
                )
                .show();
    }

    public void showSnackbar(View view, int resId) {
        Snackbar.make(view, resId, Snackbar.LENGTH_LONG).show();
    }

    public void showSnackbarWithAction(View view, int message, int action, View.OnClickListener listener) {
        if (isActivityGone()) {
            return;
        }
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction(action, listener).show();
    }

    public void showToastResId(int message) {
        if (this.isActivityGone()) {
            return;
        }

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showToastText(String message) {
        if (this.isActivityGone()) {
            return;
        }

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showToastMessage(String message) {
        if (this.isActivityGone()) {
            return;
        }

        // Uses this rather than the context field, so it does not depend on onCreate having set
        // context.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void openUrl(java.lang.String url) {
        if (isActivityGone()) {
            return;
        }

        // Any exception, such as ActivityNotFoundException when no app can open the URL, is
        // printed and ignored.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;

        // AppTheme 3 selects the popup theme and 2 the dialog theme. 1, the default, and any other
        // value select the full-screen theme. The theme is applied here, before subclasses call
        // setContentView.
        int mode = AppSettings.getInstance().getInt("AppTheme", 1);
        if (mode == 3) {
            setTheme(R.style.ThemePopup);
        } else if (mode == 2) {
            setTheme(R.style.ThemeDialog);
        } else {
            setTheme(R.style.ThemeFullScreen);
        }

    }

    /**
     * Nulls the field after dismissing, so repeated calls do nothing. Once the activity is gone,
     * it returns without touching the dialog.
     */
    public void dismissLoadingDialog() {
        if (this.isActivityGone()) {
            return;
        }

        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    /**
     * Loads the custom background saved under the BACKGROUND_MD5 key from the pictures directory.
     * It falls back to default_background when no key is stored or loading yields null.
     * BACKGROUND_ALPHA runs from 0, invisible, to 255, fully opaque, which is also the default.
     */
    protected void loadBackground(ImageView mBg) {
        String md5 = AppSettings.getInstance().getString("BACKGROUND_MD5", "");

        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(md5)) {
            bitmap = AppSettings.getInstance().loadBitmap(md5, App.getInstance().getPicturesDir());
        }

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_background);
        }

        mBg.setImageBitmap((Bitmap) bitmap);

        int alpha = AppSettings.getInstance().getInt("BACKGROUND_ALPHA", 255);
        mBg.setImageAlpha(alpha);
    }

    /**
     * Completion signal without a result, used by the command helpers.
     */
    public interface DoneCallback {
        void onDone();
    }

    public interface BooleanCallback {
        void onResult(boolean b);
    }

    public interface IntCallback {
        void onValue(int i);
    }

    public interface StringCallback {
        void onText(String v);
    }

    /**
     * Used by showThreeChoiceDialog, with one method per button.
     */
    public interface ThreeChoiceCallback {
        void onPositive();

        void onNegative();

        void onNeutral();
    }
}
