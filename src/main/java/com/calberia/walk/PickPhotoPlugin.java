/*
 * Lets the web layer pick one image: pick launches the system content picker for any image type,
 * and the picked callback receives the outcome. On success it streams the chosen content into
 * memory, base64-encodes it and resolves with the resolver's MIME type (empty string when unknown)
 * and that data. A cancel, a missing URI or any read failure rejects the same call instead.
 */
package com.calberia.walk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 选图：调起系统图片选择器，选中后返回 { mime, data }，data 为图片字节的 base64。
 */
@CapacitorPlugin(name = "PickPhoto")
public class PickPhotoPlugin extends Plugin {

    @PluginMethod
    public void pick(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The third argument must match the callback method's name, since Capacitor hands the call
        // back to that method when the picker returns.
        startActivityForResult(call, intent, "picked");
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Uri uri = result.getData() != null ? result.getData().getData() : null;
        // 取消或没带回图片 → 拒绝
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            call.reject("没有选择图片");
            return;
        }
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("打不开这张图片");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            String mime = getContext().getContentResolver().getType(uri);
            JSObject r = new JSObject();
            r.put("mime", mime != null ? mime : "");
            // NO_WRAP keeps the base64 on one line with no line breaks, which is how the caller
            // decodes it back.
            r.put("data", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            call.resolve(r);
        } catch (Exception e) {
            call.reject("读取图片失败：" + (e.getMessage() != null ? e.getMessage() : "未知错误"));
        }
    }
}
