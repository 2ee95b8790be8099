/*
 * Attaches fields of a ConnectRemoteErrorBean to the next Bugly crash report as user data, then
 * posts a caught ConnectAddDeviceException and logs the same message. The user data is set first
 * so the posted exception carries it.
 */
package device.report;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;
import com.welrerio.wifi.bug.ConnectAddDeviceException;
import com.welrerio.wifi.bug.ConnectRemoteErrorBean;

import json.JsonUtil;

import app.user.Logger2;

public abstract class ReportHelper {
    public static void reportAddDeviceError(Context context, boolean localMode, String message, ConnectRemoteErrorBean bean) {
        // Keys are paired with bean fields as written, so successSSID carries deviceMac and
        // deviceSSID carries errorTitle and errorMessage.
        CrashReport.putUserData(context, "successSSID", bean.deviceMac);
        CrashReport.putUserData(context, "recentlySSID", bean.deviceName + ",ip = " + bean.deviceId);
        CrashReport.putUserData(context, "toSSID", bean.errorCode + ", capabilities = " + bean.connectType);
        CrashReport.putUserData(context, "deviceSSID", bean.errorTitle + ",ip = " + bean.errorMessage);
        CrashReport.putUserData(context, "module", JsonUtil.getInstance().toJson(bean.module));
        if (!TextUtils.isEmpty(bean.remark)) {
            int length = bean.remark.length();
            // Long device logs are split over two user data entries
            if (length > 150) {
                // A 400-character remark becomes deviceLog with characters 0 to 149 and deviceLog2
                // with 150 to 399; a null or empty remark adds no entry.
                CrashReport.putUserData(context, "deviceLog", bean.remark.substring(0, 150));
                CrashReport.putUserData(context, "deviceLog2", bean.remark.substring(150, length));
            } else {
                CrashReport.putUserData(context, "deviceLog", bean.remark);
            }
        }
        String prefix = localMode ? "本地模式-" : "";
        CrashReport.postCatchedException(new ConnectAddDeviceException(prefix + message));
        Logger2.log("postAddDeviceError:" + prefix + message);
    }
}
