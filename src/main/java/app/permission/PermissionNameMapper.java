/*
 * Maps Flutter permission names to Android ones, and only the audio recording name is recognized.
 * Every other input returns null, which PermissionManager skips.
 */
package app.permission;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 权限名称映射器
 */

public abstract class PermissionNameMapper {

    // 将Flutter权限名称转换为Android权限名称
    @Nullable
    public static String toAndroidPermission(@NonNull String flutterPermission) {
        if (!flutterPermission.equals("flutter.permission.RECORD_AUDIO")) {
            return null;
        }
        return "android.permission.RECORD_AUDIO";
    }
}
