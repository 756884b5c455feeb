/*
 * Exposes a Capacitor method named pay that takes an order string from JS, runs the Alipay PayTask
 * on a new background thread, and posts the outcome back to the main looper before resolving or
 * rejecting the call. The result map's resultStatus, memo and result entries are copied into the
 * JS reply, with empty strings used when the map is null.
 */
package com.calberia.walk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

@CapacitorPlugin(name = "AliPay")
public class AliPayPlugin extends Plugin {
    @PluginMethod
    public void pay(PluginCall call) {
        String orderString = call.getString("orderString");
        // A missing key and an empty string are both rejected before any thread is started.
        if (orderString == null || orderString.isEmpty()) {
            call.reject("缺少 orderString");
            return;
        }

        // 关键：先拿 Activity，避免 NPE
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("App 未就绪，请稍后再试");
            return;
        }

        // One new thread is created per pay call; the call only settles once a Runnable posted to
        // the main looper resolves or rejects it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 在子线程里调起支付
                    PayTask task = new PayTask(activity);
                    // The second argument is passed as true; only the three keys read below are
                    // taken from the returned map.
                    Map<String, String> result = task.payV2(orderString, true);

                    // 回主线程返回 JS
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            JSObject ret = new JSObject();
                            ret.put("resultStatus", result != null ? result.get("resultStatus") : "");
                            ret.put("memo", result != null ? result.get("memo") : "");
                            ret.put("result", result != null ? result.get("result") : "");
                            call.resolve(ret);
                        }
                    });
                } catch (Exception e) {
                    // The message is captured before posting, with a generic fallback text when
                    // the exception carries none.
                    final String msg = (e.getMessage() != null) ? e.getMessage() : "未知错误";
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            call.reject("调起支付宝失败：" + msg);
                        }
                    });
                }
            }
        }).start();
    }
}
