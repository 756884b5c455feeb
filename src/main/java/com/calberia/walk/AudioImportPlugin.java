/*
 * Receives audio that other apps share. MainActivity passes each incoming intent to holdIntent,
 * which stores the chosen Uri in a process-wide static slot. JS later calls take to claim that
 * Uri, check its type and name, copy it into an import folder under the cache directory, and
 * remember the copy. JS then calls read with growing offsets to fetch base64 chunks of the copy
 * until hasMore is false. The pending slot is static and guarded by the class lock, while curFile
 * belongs to the plugin instance, so read serves whatever the last successful take on this
 * instance stored.
 */
package com.calberia.walk;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 音频导入：把别的 App 的「分享 / 打开方式」发过来的音乐文件，接到我们这里。
 *
 *   分享来的不是本地文件路径，是一个 content:// Uri——拿不到路径，只能靠
 *   ContentResolver 读字节流，所以先复制一份到应用缓存。总量给个上限 MAX_BYTES。
 *
 * JS 侧：
 *   1. take()          → 拿走收到的 uri → 复制到缓存 → 返回 { name, size }；
 *                          没有待处理的分享时返回 { empty: true }
 *   2. read(offset)    → 切一段 → base64 返回
 */
@CapacitorPlugin(name = "AudioImport")
public class AudioImportPlugin extends Plugin {

    private static final String TAG = "AudioImport";

    /** 进程内暂存一个待导入的 Uri。冷启动时接到意图可能早于 JS 就绪，先放这里。 */
    private static Uri sPending;

    /** 一次读取的默认块大小：384KB。 */
    private static final int DEF_CHUNK = 384 * 1024;

    /** 音频文件硬上限：40MB。 */
    private static final long MAX_BYTES = 40L * 1024 * 1024;

    /** 只保留最近 N 个导入缓存。 */
    private static final int KEEP_FILES = 3;

    /** 当前可读取的导入文件：take() 写入，read() 分段读取。单槽够了。 */
    private File curFile = null;

    /**
     * 从 Intent 里把分享过来的 Uri 摘出来登记。
     * 由 MainActivity.onCreate / onNewIntent 调用。
     */
    static void holdIntent(Context ctx, Intent intent) {
        // Only the view, send, send-multiple and view-downloads actions register a Uri; any other
        // action leaves the pending slot unchanged.
        if (ctx == null || intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_VIEW.equals(action)
            && !Intent.ACTION_SEND.equals(action)
            && !Intent.ACTION_SEND_MULTIPLE.equals(action)
            && !android.app.DownloadManager.ACTION_VIEW_DOWNLOADS.equals(action)) {
            return;
        }
        Uri uri = pickUri(intent);
        if (uri == null) {
            Log.d(TAG, "收到的意图里没有 Uri，忽略");
            return;
        }
        // Locking on the class pairs with take, so a share that arrives while take runs lands in
        // the slot after take has cleared it.
        synchronized (AudioImportPlugin.class) {
            // 最新一个覆盖——只在乎「刚刚分享的这首」
            sPending = uri;
        }
        // 日志里把 uri 打出来方便定位问题
        Log.d(TAG, "登记待处理音频: " + uri);
    }

    private static Uri pickUri(Intent intent) {
        // The lookup order is intent data, then the first ClipData item, then the EXTRA_STREAM
        // extra; the first non-null Uri wins.
        Uri u = intent.getData();
        if (u == null) {
            ClipData clip = intent.getClipData();
            if (clip != null && clip.getItemCount() > 0) {
                u = clip.getItemAt(0).getUri();
            }
        }
        if (u == null && intent.getExtras() != null) {
            Object s = intent.getExtras().get(Intent.EXTRA_STREAM);
            if (s instanceof Uri) u = (Uri) s;
        }
        return u;
    }

    /** JS：拿走收到的分享文件 → 复制到缓存 → 返回 { name, size } */
    @PluginMethod
    public void take(PluginCall call) {
        Uri uri;
        // Reading and clearing under one lock lets only a single take claim each pending Uri; a
        // second take gets the empty reply.
        synchronized (AudioImportPlugin.class) {
            uri = sPending;
            sPending = null;
        }
        if (uri == null) {
            JSObject empty = new JSObject();
            empty.put("empty", true);
            call.resolve(empty);
            return;
        }
        Context ctx = getContext();

        // 先看 MIME——不是音频直接拒绝，省得后面复制一个 5MB 的视频再发现打不开。
        String mime = null;
        // If getType throws, mime stays null, and a null type passes the check below, so the name
        // and size checks decide.
        try { mime = ctx.getContentResolver().getType(uri); } catch (Throwable ignore) {}
        // For example, audio/mpeg and application/ogg pass here, while video/mp4 is rejected.
        if (mime != null && !mime.startsWith("audio/")
                && !mime.equals("application/ogg")) {
            call.reject("这个不是音频文件（" + mime + "）：请分享一首歌或一段录音");
            return;
        }

        try {
            // 取文件名——写进列表标题要用
            String name = displayName(ctx, uri);
            // displayName never returns null or empty, so this test always runs; it matches on the
            // lowercased ending, so Song.MP3 passes.
            if (name != null && name.length() > 0) {
                String lower = name.toLowerCase();
                if (!lower.endsWith(".mp3") && !lower.endsWith(".m4a")
                    && !lower.endsWith(".aac") && !lower.endsWith(".wav")
                    && !lower.endsWith(".ogg") && !lower.endsWith(".flac")
                    && !lower.endsWith(".3gp") && !lower.endsWith(".mp4")) {
                    call.reject("不支持这个文件类型：" + name + "（请分享 MP3 / M4A / WAV）");
                    return;
                }
            }
            // The whole stream is copied before any size check, and the limits below apply to the
            // length of the copy.
            File f = copyToCache(ctx, uri, name);
            long sz = f.length();
            // 不超过 1KB 视为空文件或读不出内容
            if (sz <= 1024) {
                call.reject("这个文件是空的或读不出内容，请换一个试试");
                return;
            }
            if (sz > MAX_BYTES) {
                call.reject("文件超过 40MB，请换 128kbps 的 MP3 版本再分享");
                return;
            }
            // The new copy becomes the read target before the sweep runs, and as the most recently
            // written file it is not the oldest candidate.
            curFile = f;
            sweep();
            JSObject r = new JSObject();
            r.put("name", name);
            r.put("size", sz);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("读取分享的音频失败：" + msg(e));
        }
    }

    /** JS：分段读取。 */
    @PluginMethod
    public void read(PluginCall call) {
        if (curFile == null || !curFile.exists()) {
            call.reject("没有待读取的歌曲，请重新分享一次");
            return;
        }
        // offset and len come from the call data, defaulting to 0 and DEF_CHUNK.
        int offset = call.getData().optInt("offset", 0);
        int want = call.getData().optInt("len", DEF_CHUNK);
        // The length is clamped to the range 64KB to 1MB, so len 10000 becomes 65536 and len 4MB
        // becomes 1048576.
        if (want < 64 * 1024) want = 64 * 1024;
        if (want > 1024 * 1024) want = 1024 * 1024;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(curFile, "r");
            long total = raf.length();
            long toRead = want;
            // toRead is capped at the bytes left after offset; for example, total 900000 and
            // offset 786432 give 113568. An offset at or past the end gives 0, so there is no seek
            // or read and data comes back empty.
            if (toRead > total - offset) toRead = total - offset;
            if (toRead < 0) toRead = 0;
            byte[] buf = new byte[(int) toRead];
            int got = 0;
            if (toRead > 0) {
                raf.seek(offset);
                // A single read call is made, and got may be smaller than toRead, in which case
                // the buffer is trimmed before encoding.
                got = raf.read(buf);
                if (got < 0) got = 0;
            }
            JSObject r = new JSObject();
            if (got > 0) {
                byte[] out = (got == buf.length) ? buf : trimBytes(buf, got);
                r.put("data", Base64.encodeToString(out, Base64.NO_WRAP));
            } else {
                r.put("data", "");
            }
            r.put("bytes", got);
            // hasMore compares the position after this chunk with the file length, so JS advances
            // offset by bytes each time and stops once hasMore is false.
            r.put("hasMore", offset + got < total);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("读取失败：" + msg(e));
        } finally {
            closeQuietly(raf);
        }
    }

    // ─── 工具 ──────────────────────────────────────────────────

    private static byte[] trimBytes(byte[] src, int n) {
        byte[] out = new byte[n];
        System.arraycopy(src, 0, out, 0, n);
        return out;
    }

    /** 拿用户看到的文件名——查 DISPLAY_NAME，拿不到退 Uri 最后一段 */
    private String displayName(Context ctx, Uri uri) {
        // The name comes from the first row's DISPLAY_NAME column when that column exists; query
        // failures are swallowed and the cursor is closed either way.
        String got = null;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (i >= 0) got = c.getString(i);
            }
        } catch (Throwable ignore) {
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignore2) {}
        }
        // The fallbacks in order are the Uri's last path segment, then a fixed default name.
        if (got == null || got.length() == 0) {
            String seg = uri.getLastPathSegment();
            if (seg != null) got = seg;
        }
        if (got == null || got.length() == 0) got = "shared_song.mp3";
        return got;
    }

    /**
     * 把 content:// 的分享 Uri 复制到缓存目录，只能读字节流。
     * 用 64KB 缓冲区流式写入，内存峰值忽略不计。
     */
    private File copyToCache(Context ctx, Uri uri, String name) throws IOException {
        File dir = new File(ctx.getCacheDir(), "import");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("无法创建缓存目录");
        // Every character other than a digit, an ASCII letter, a dot, an underscore or a hyphen
        // becomes an underscore, so my song (1).mp3 becomes my_song__1_.mp3.
        String safe = String.valueOf(name).replaceAll("[^0-9A-Za-z._-]", "_");
        if (safe.length() == 0) safe = "shared_song.mp3";
        // The millisecond timestamp prefix gives repeated shares of the same name separate files
        // unless they land in the same millisecond.
        File out = new File(dir, System.currentTimeMillis() + "_" + safe);
        InputStream in = null;
        FileOutputStream os = null;
        try {
            ContentResolver cr = ctx.getContentResolver();
            // An exception from openInputStream is dropped here and shows up as the IOException
            // below instead.
            try { in = cr.openInputStream(uri); } catch (Exception e) { }
            if (in == null) throw new IOException("打不开这个文件（可能已经被删除）");
            os = new FileOutputStream(out);
            // Copying in 64KB pieces keeps memory use bounded whatever the file size; the loop
            // ends when read returns 0 or -1.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        } finally {
            // Both streams are closed even when opening or copying throws; a partly written file
            // stays in the folder.
            closeQuietly(in);
            closeQuietly(os);
        }
        return out;
    }

    /** 超过 KEEP_FILES 个分享文件时，最多删掉两个最老的 */
    private void sweep() {
        try {
            File dir = new File(getContext().getCacheDir(), "import");
            File[] all = dir.listFiles();
            if (all == null || all.length <= KEEP_FILES) return;
            // Each pass picks the oldest file that still exists from the previous listing, then
            // re-lists and deletes it only if more than KEEP_FILES entries remain. With 6 files,
            // the two oldest go and 4 remain.
            for (int pass = 0; pass < 2; pass++) {
                File victim = null;
                for (File f : all) {
                    if (f == null || !f.exists()) continue;
                    if (victim == null || f.lastModified() < victim.lastModified()) victim = f;
                }
                all = dir.listFiles();
                if (all == null || all.length <= KEEP_FILES || victim == null) break;
                victim.delete();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Only an IOException from close is ignored.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (IOException ignore) {}
    }

    private static String msg(Exception e) {
        return e != null && e.getMessage() != null ? e.getMessage() : "未知错误";
    }
}
