/*
 * Writes a base64-encoded video from the web layer into the shared video collection. save checks
 * the data, picks a display name, inserts a MediaStore row typed video/mp4, then streams the
 * decoded bytes into the URI that row returns. It resolves with that URI as a string. Missing data
 * rejects before anything is inserted, while a refused insert, an unopenable stream or bad base64
 * rejects with the exception message.
 */
package com.calberia.walk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 存视频：JS 传来 { data, name }，data 为视频的 base64，写进系统相册（Movies），返回 { uri }。
 */
@CapacitorPlugin(name = "SaveVideo")
public class SaveVideoPlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        String data = call.getString("data");
        // 没有数据直接拒绝，不往相册写任何东西
        if (data == null || data.isEmpty()) {
            call.reject("缺少视频数据");
            return;
        }
        String name = call.getString("name");
        // A blank or absent name becomes a timestamped one, for example video_123.mp4 if the clock
        // reads 123 ms.
        if (name == null || name.isEmpty()) name = "video_" + System.currentTimeMillis() + ".mp4";
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            // RELATIVE_PATH exists only from API 29, so on older releases the row carries no
            // folder hint.
            if (Build.VERSION.SDK_INT >= 29) {
                v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
            }
            ContentResolver cr = getContext().getContentResolver();
            Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new IOException("相册拒绝写入");
            try (OutputStream os = cr.openOutputStream(uri)) {
                if (os == null) throw new IOException("相册拒绝写入");
                os.write(bytes);
            }
            JSObject r = new JSObject();
            r.put("uri", uri.toString());
            call.resolve(r);
        } catch (Exception e) {
            call.reject("保存视频失败：" + (e.getMessage() != null ? e.getMessage() : "未知错误"));
        }
    }
}
