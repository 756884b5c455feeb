/*
 * Gives JS two Capacitor methods. get reports the package name, version name and code, an update
 * channel and the SDK level. open hands a URL to whichever activity handles ACTION_VIEW. The
 * channel comes from a string resource looked up by name at runtime, and falls back to a value
 * built from the version code. Both methods turn any exception into a rejection that carries the
 * message text.
 */
package com.calberia.walk;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppInfo")
public class AppInfoPlugin extends Plugin {

    @PluginMethod
    public void get(PluginCall call) {
        try {
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            // API 28 and up use the long version code, while older levels read the int field; the
            // value is then narrowed to int for the reply and the channel.
            long code = Build.VERSION.SDK_INT >= 28
                    ? pi.getLongVersionCode() : pi.versionCode;
            JSObject ret = new JSObject();
            ret.put("pkg", pi.packageName);
            ret.put("name", pi.versionName != null ? pi.versionName : "");
            ret.put("code", (int) code);
            ret.put("channel", resolveChannel((int) code));
            ret.put("sdk", Build.VERSION.SDK_INT);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("读取版本失败：" + msg(e));
        }
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.length() == 0) {
            call.reject("缺少 url");
            return;
        }
        try {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets startActivity run from the plugin's Context even when that Context is
            // not an Activity.
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(view);
            JSObject ok = new JSObject();
            ok.put("ok", true);
            // Resolving only means startActivity did not throw; it says nothing about what the
            // opened app did.
            call.resolve(ok);
        } catch (Exception e) {
            call.reject("打开失败：" + msg(e));
        }
    }

    private String resolveChannel(int code) {
        try {
            String pkg = getContext().getPackageName();
            // getIdentifier returns 0 when this package has no string resource of that name, which
            // leads to the fallback below.
            int id = getContext().getResources()
                    .getIdentifier("capawesome_live_update_default_channel", "string", pkg);
            if (id != 0) {
                String ch = getContext().getString(id);
                if (ch != null && ch.length() > 0) return ch;
            }
        } catch (Throwable ignore) {
        }
        // For example, version code 42 with no usable resource gives production-42.
        return "production-" + code;
    }

    private static String msg(Exception e) {
        return e != null && e.getMessage() != null ? e.getMessage() : "未知错误";
    }
}
