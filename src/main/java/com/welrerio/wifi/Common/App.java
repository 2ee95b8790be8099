/*
 * Application subclass that keeps the process-wide instance, main-thread Handler and dependency
 * graph, and runs the account login flow. onCreate assigns the instance and the handler, so
 * getInstance, getHandler and getStringRes only work after it has run. initApp is called
 * separately: it reads device data, restores server endpoints from the saved login or from the
 * region, builds the graph, and creates the Flutter engine group. login calls the web service and
 * saves the response. It then rewrites ServerUrls and either finishes or first uploads a group and
 * scene sync, reporting the outcome on the main thread through Callback2.
 */
package com.welrerio.wifi.Common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.SynchronizeGroupScene;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.ServerUrls;

import network.DeviceInfoStore;
import network.ServiceFactory;

import io.flutter.embedding.engine.FlutterEngineGroup;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Locale;

import injection.AppGraph;
import injection.AppGraphBuilder;

import androidx.multidex.MultiDex;

import app.di.ContextModule;

import tools.Region;

import app.user.AppSettings;
import support.FlutterBootstrap;
import app.user.Logger2;
import support.ShutdownHelper;

import registry.ClientRegistry;

public class App extends Application {
    /**
     * Set in onCreate; static accessors return null before that.
     */
    private static App instance;
    private static AppGraph appGraph;
    private core.AppModule appModule;

    private static Handler mainHandler;
    /**
     * Default 1.5 until initApp replaces it with the real display density, so scaleByDensity
     * called earlier scales by 1.5.
     */
    private static float density = 1.5f;
    public String deviceModel;
    public int statusCode;
    public String osVersion = "";
    public FlutterEngineGroup flutterEngineGroup;
    private static final String TAG = App.class.getName();

    private void initUnused() {
    }

    private static void setInstance(App application) {
        instance = application;
    }

    public static void setDensity(float density) {
        App.density = density;
    }

    /**
     * Builds a new graph from a ContextModule wrapping this Application and a new AppModule,
     * replacing any earlier graph if called again.
     */
    private void initDependencies() {
        appModule = new core.AppModule();
        appGraph = AppGraphBuilder.create()
                .addModule(new ContextModule(this, appModule))
                .build();
    }

    private void applyBackground() {
        try {
            AppSettings.getInstance().getString("BACKGROUND_MD5", "");
            String flavor = "vendorblev2";

            Log.i(TAG, "setBackgroundIfNeed: flavor" + flavor);
            TextUtils.isEmpty(flavor);
        } catch (Exception ex) {
            Log.e(TAG, "setBackgroundIfNeed: exception:" + ex.getMessage());
        }
    }

    /**
     * Asks PackageManager about this package and returns its name, or null if the lookup throws
     * NameNotFoundException.
     */
    public String getAppPackageName() {
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            return info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public File getPicturesDir() {
        return getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Static, but it goes through instance, so calling it before onCreate throws a
     * NullPointerException.
     */
    public static String getStringRes(int resid) {
        return instance.getString(resid);
    }

    /**
     * Returns -1 when the package lookup fails, so callers can tell a failure apart from a real
     * version code.
     */
    public int getVersionCode() {
        try {
            int versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Returns an empty string on lookup failure, and getUserAgent then embeds that empty string.
     */
    public String getVersionName() {
        try {
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel instead of truncating: with density
     * 2.75 and dp 10, 27.5 + 0.5 = 28.0 gives 28.
     */
    public int dpToPx(float dp) {
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Builds the app name prefix, a slash and the version name, then the OS release and locale tag
     * in parentheses: version 1.2.3, release 13 and locale en-US give
     * ".../1.2.3(ANDROID,13,en-US)". Any exception gives an empty string.
     */
    public String getUserAgent() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Magic Home/");
            sb.append(getVersionName());
            sb.append("(ANDROID,");
            sb.append(Build.VERSION.RELEASE);
            sb.append(",");
            sb.append(this.getLocaleTag());
            sb.append(")");
            return sb.toString();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return "";
    }

    /**
     * Uses only the first locale in the configuration list; a locale with no country gives a tag
     * like "en-".
     */
    public String getLocaleTag() {
        Locale locale = this.getResources().getConfiguration().getLocales().get(0);
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, makes classes in secondary dex files loadable
        // by the time application code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Flutter bootstrap and logging run before instance and handler are set, so at this point
        // they cannot rely on getInstance or getHandler.
        FlutterBootstrap.getInstance().init(getApplicationContext(), true);
        Logger2.log("Application onCreate");
        setInstance(this);
        // A Handler built with no Looper binds to the calling thread, and onCreate runs on the
        // main thread, so every post to it runs on the main thread.
        mainHandler = new Handler();
    }

    public Application getApplication() {
        return instance;
    }

    public void applyServerUrls(LoginResponse response) {
        ServerUrls.apiBaseUrl = "http://" + response.webApi + "/";
        ServerUrls.tcp8815Config = response.tcpServerBulb;
        ServerUrls.tcp8816Config = response.tcpServerController;
        ServerUrls.tcp8806Config = response.tcpServerControllerOld;
        ServerUrls.tcp8805Config = response.tcpServerBulbOld;

        DeviceInfoStore.getInstance().refresh();
        ServiceFactory.getInstance().refresh();
    }

    /**
     * Order matters: restoreServerUrl calls App.getInstance, so initApp must run after onCreate,
     * and endpoints are set before the graph is built. A failure in ClientRegistry init is
     * swallowed so the Flutter group and the rest of setup still run.
     */
    public void initApp() {
        this.deviceModel = Build.MODEL;
        this.osVersion = Build.VERSION.RELEASE;
        App.setDensity(this.getResources().getDisplayMetrics().density);
        this.restoreServerUrl();
        this.initDependencies();
        this.initUnused();

        try {
            ClientRegistry.getInstance().init(this);
        } catch (Exception ex) {
            // ignored
        }
        flutterEngineGroup = new FlutterEngineGroup(this);
        this.applyBackground();
    }

    private static void notifyLoginSuccess(Callback2 callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }
    /**
     * Runs on an io thread because login uses observeOn(Schedulers.io()). It saves the account and
     * response first, because verifyAndApplyScene later compares against them. With no sync
     * needed, success is posted at once; otherwise it is posted only after the scene upload.
     */
    private void onLoginSuccess(String account, Callback2 callback, LoginResponse login) {
        AppSettings.getInstance().putString("AccountUserID", account);
        AppSettings.getInstance().setLoginResponse(login);
        this.applyServerUrls(login);
        // The user id is pushed only when a current connection exists; otherwise this step is
        // skipped.
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().setUserUniId(login.userUniID);
        }
        SynchronizeGroupScene sync = app.dao.SceneUtils.buildSyncScene(login.userUniID);
        if (sync == null || !sync.needUpdate()) {
            mainHandler.post(() -> notifyLoginSuccess(callback));
        } else {
            this.syncGroupScenes(sync, callback, account);
        }
    }

    private static void notifyGroupSynced(Callback2 callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Re-reads the saved login. If it has been cleared or belongs to a different user name than
     * the account that started this sync, it throws a RequestErrorException with code -99 instead
     * of writing the server's scenes under another user.
     */
    private void verifyAndApplyScene(String account, Callback2 callback, SynchronizeGroupScene scene) {
        LoginResponse loginResponse = AppSettings.getInstance().getLoginResponse();
        if (loginResponse == null || !loginResponse.userName.equals(account)) {
            throw new RequestErrorException(-99, getString(ResourceIds4.Label_LoginError));
        }
        app.dao.SceneUtils.applySyncScene(scene, loginResponse.userUniID);
        mainHandler.post(() -> notifyGroupSynced(callback));
    }

    /**
     * On failure the account id stays saved while the login response is cleared, and the error is
     * posted to the main thread.
     */
    private void syncGroupScenes(SynchronizeGroupScene scene, Callback2 callback, String account) {
        WelrerioService
                .batchGroupScene2(scene)
                .subscribe(syncResult -> verifyAndApplyScene(account, callback, syncResult),
                new remote.ErrorConsumer() {
                    @Override
                    public void onRequestError(RequestErrorException exception) {
                        AppSettings.getInstance().putString("AccountUserID", account);
                        AppSettings.getInstance().setLoginResponse(null);
                        App.getHandler().post(() -> notifyError(callback, exception));
                    }
                    private void notifyError(Callback2 callback, RequestErrorException exception) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                });
    }

    /**
     * CLIENT_ID defaults to an empty string when none is saved. The success handler does storage
     * and database work off the main thread, and every callback is moved back to the main handler.
     */
    public void login(String account, String pwd, Callback2 callback) {
        String clientId = AppSettings.getInstance().getString("CLIENT_ID", "");
        WelrerioService.loginUser2(account, pwd, clientId)
                .observeOn(Schedulers.io())
                .subscribe(response -> onLoginSuccess(account, callback, response),
                new remote.ErrorConsumer() {
                    @Override
                    public void onRequestError(RequestErrorException exception) {
                        // Clearing the saved response means that on the next start
                        // restoreServerUrl falls back to the region-based address instead of this
                        // account's servers.
                        AppSettings.getInstance().putString("AccountUserID", account);
                        AppSettings.getInstance().setLoginResponse(null);
                        App.getHandler().post(() -> notifyError(callback, exception));
                    }
                    private void notifyError(Callback2 callback, RequestErrorException exception) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                });
    }

    /**
     * A saved login wins and its server addresses are reapplied. Otherwise the region code picks
     * one of two base URLs, compared without case, so "CN" and "cn" both choose the first. Both
     * paths end by refreshing the two stores.
     */
    public void restoreServerUrl() {
        LoginResponse loginResponse = AppSettings.getInstance().getLoginResponse();
        if (loginResponse != null) {
            Log.i("resetUrl", loginResponse.userEmail);
            App.getInstance().applyServerUrls(loginResponse);
            return;
        }
        var regionCode = Region.getCode();
        if (regionCode.equalsIgnoreCase("cn")) {
            ServerUrls.apiBaseUrl = "http://api-cn.service.example/app/";
        } else {
            ServerUrls.apiBaseUrl = "http://api-us.service.example/app/";
        }
        DeviceInfoStore.getInstance().refresh();
        ServiceFactory.getInstance().refresh();
    }

    @Override
    public void onTerminate() {
        ShutdownHelper.getInstance().release();
        super.onTerminate();
    }

    /**
     * Multiplies by the stored density: with the default 1.5, a value of 10 gives 15.
     */
    public static float scaleByDensity(float value) {
        return value * App.density;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Returns the same handler as getHandler.
     */
    public static Handler getMainHandler() {
        return mainHandler;
    }
    public static Handler getHandler() {
        return mainHandler;
    }

    /**
     * Login results arrive through this on the main handler; callers may pass null to ignore them.
     */
    public interface Callback2 {
        void onError(RequestErrorException exception);

        void onSuccess();
    }

}
