/*
 * Singleton that turns Flutter-side permission names into Android runtime permission requests and
 * reports the outcome to a PermissionCallback as 0 or -1. attachToActivity must run first: it
 * stores the plugin binding and registers a listener that sends results to
 * onRequestPermissionsResult. requestPermissions answers at once when everything is already
 * granted. Otherwise it stores the callback and sends a request with code 110, and the listener
 * later answers and clears that stored callback.
 */
package app.permission;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import callback.PermissionCallback;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 单例模式的权限管理器类，用于处理权限请求和回调
 */
public class PermissionManager {
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static PermissionManager instance;
    /**
     * Set only when a request is actually sent, and cleared after answering, so one request calls
     * its callback at most once.
     */
    private PermissionCallback resultCallback;  // 权限请求结果回调
    private ActivityPluginBinding activityBinding;  // 活动插件绑定

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    // 响应权限请求结果的方法
    private boolean onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Only code 110, the code used by requestPermissions, is handled here, and false marks
        // other codes as not handled by this listener.
        if (requestCode == 110) {    // 检查是否是发起的权限请求
            // Only index 0 is read: with two permissions and results {GRANTED, DENIED} the
            // callback still gets 0, while an empty array or a denied first entry gives -1.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (resultCallback != null) {
                    resultCallback.onResult(-1);
                    resultCallback = null;
                }
            } else if (resultCallback != null) {
                resultCallback.onResult(0); // 授予权限
                resultCallback = null;
            }
            return true;// 处理完成
        } else {
            return false;
        }
    }

    /**
     * 绑定活动插件到权限管理器
     * @param activityPluginBinding
     */
    public void attachToActivity(ActivityPluginBinding activityPluginBinding) {
        // Must precede requestPermissions, and each call adds another listener without removing
        // earlier ones.
        this.activityBinding = activityPluginBinding;
        ActivityPluginBinding activityPluginBinding2 = this.activityBinding;
        // 添加权限请求结果监听器
        activityPluginBinding2.addRequestPermissionsResultListener((requestCode, permissions, grantResults) ->
                PermissionManager.this.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }

    /**
     * 请求权限
     * @param permissionNames
     * @param permissionCallback
     */
    public void requestPermissions(List permissionNames, PermissionCallback permissionCallback) {
        // Without a binding the request is only logged, and the callback is never called.
        if (this.activityBinding == null) {
            Log.i("TAG", "requestPermissions binding is null");
        } else {
            // Starts granted, so an empty list or one whose names all map to null, such as
            // ["flutter.permission.CAMERA"], ends up calling onResult(0).
            int status = PackageManager.PERMISSION_GRANTED;
            Iterator<String> it = permissionNames.iterator();
            while (it.hasNext()) {
                // Names that map to null are skipped in the check and in the request below.
                String androidPermission = PermissionNameMapper.toAndroidPermission(it.next());
                // The loop stops at the first mapped permission that is not yet granted, leaving
                // status at that non-granted value.
                if (androidPermission != null && androidPermission.startsWith("android.permission")) {
                    int checkSelfPermission = ContextCompat.checkSelfPermission(
                            this.activityBinding.getActivity(), androidPermission);
                    status = checkSelfPermission;
                    if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {// 没有权限
                        break;
                    }
                }
            }
            if (status != PackageManager.PERMISSION_GRANTED) {
                // Stored before the request so the listener can find it, and it replaces any
                // callback still waiting from an earlier request.
                this.resultCallback = permissionCallback;
                List<String> mapped = new ArrayList<>();
                // The request list includes every mappable name, even ones already granted.
                for (Object name : permissionNames) {
                    String mappedPermission = PermissionNameMapper.toAndroidPermission((String) name);
                    if (mappedPermission != null) {
                        mapped.add(mappedPermission);
                    }
                }
                // Code 110 must match the value checked in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this.activityBinding.getActivity(), mapped.toArray(new String[0]), 110);   // 发起权限请求
            } else {
                // Everything mapped is already held, so the callback is answered right away
                // without a request.
                permissionCallback.onResult(0);
            }
        }
    }
}
