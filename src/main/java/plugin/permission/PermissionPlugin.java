/*
 * Flutter plugin on the permission_request channel that reports the Android version and opens this
 * app's system settings page. Activity attach and detach keep activityBinding and the result
 * listener in step, also across configuration changes. goSetting parks its Result in pendingResult
 * and starts the settings screen with request code 1000. onActivityResult answers that Result when
 * the screen returns.
 */
package plugin.permission;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class PermissionPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,
        ActivityAware, PluginRegistry.ActivityResultListener {

    private ActivityPluginBinding activityBinding;

    private MethodChannel channel;

    /**
     * Held from goSetting until onActivityResult; only one is kept, so a second goSetting replaces
     * it.
     */
    private MethodChannel.Result pendingResult;


    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 matches the code used in goSetting; other codes return false so other listeners can
        // take them. The reply is true whatever resultCode came back.
        if (requestCode == 1000 && pendingResult != null) {
            pendingResult.success(true);
            // Cleared so the same Result is never replied to twice.
            pendingResult = null;
            return true;
        }
        return false;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change then reattaches through onReattachedToActivityForConfigChanges,
        // which registers this listener on the new binding.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        activityBinding.removeActivityResultListener(this);
        activityBinding = null;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(),
                "permission_request");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("goSetting")) {
            // No reply here; it comes later from onActivityResult. Needs an attached activity,
            // since activityBinding is null outside attach and detach.
            pendingResult = result;
            Uri packageUri = Uri.parse("package:" + activityBinding.getActivity().getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
            activityBinding.getActivity().startActivityForResult(intent, 1000);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }
}
