/*
 * Calls the PickPhoto, SaveVideo, AppInfo and AliPay plugins through the bridge BridgeHost builds
 * and checks each resolved or rejected answer. For the picker and link flows it reads the intents
 * the shadow activity captured, and for the picker it feeds a result back. The pay test polls
 * because its answer comes from another thread.
 */
package com.calberia.walk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;

public class PluginsTest extends BridgeHost {

    /** Job 12: pick opens the system image picker; the picked image comes back, a cancel is rejected. */
    @Test
    public void pickReturnsThePickedImageAndRejectsCancel() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // ShareProvider serves these bytes, and its type field supplies the MIME the plugin
        // reports.
        Uri picked = share("photo.png", png);
        ShareProvider.type = "image/png";

        Call call = invoke("PickPhoto", "pick", new JSObject());
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        // Feeding the result back runs the plugin's callback, and idling the looper lets its
        // answer land before the asserts.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("image/png", call.resolved.getString("mime"));
        assertArrayEquals(png, Base64.decode(call.resolved.getString("data"), Base64.NO_WRAP));

        Call cancelled = invoke("PickPhoto", "pick", new JSObject());
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel with no data intent must reject and never resolve.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cancelled.resolved);
        assertNotNull(cancelled.rejected);
    }

    /** Job 13: save puts the video into the gallery; the bytes read back whole; no data is rejected. */
    @Test
    public void saveWritesTheVideoToTheGalleryAndRejectsMissingData() throws Exception {
        // A small byte array; save does not inspect contents, it only decodes and writes them.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        JSObject args = new JSObject();
        args.put("data", Base64.encodeToString(video, Base64.NO_WRAP));
        args.put("name", "walk.mp4");
        Call call = invoke("SaveVideo", "save", args);
        Uri uri = Uri.parse(call.resolved.getString("uri"));
        // Reading back through the returned URI proves the bytes were written whole, not just that
        // a row was inserted.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(video, in.readAllBytes());
        }

        // With no data key at all the call takes the early reject, so nothing is inserted.
        Call empty = invoke("SaveVideo", "save", new JSObject());
        assertNull(empty.resolved);
        assertNotNull(empty.rejected);
    }

    /** Jobs 9 and 10: the version from the manifest; open starts ACTION_VIEW and rejects a missing url. */
    @Test
    public void appInfoGivesTheVersionAndOpensLinks() throws Exception {
        JSObject info = invoke("AppInfo", "get", new JSObject()).resolved;
        assertEquals("com.calberia.walk", info.getString("pkg"));
        // pkg, name, code and channel are fixed by how the app under test is built, and sdk by the
        // Robolectric SDK in use.
        assertEquals("1.0.0", info.getString("name"));
        assertEquals(1, info.getInt("code"));
        assertEquals("production-1", info.getString("channel"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk"));

        JSObject link = new JSObject();
        link.put("url", "https://example.com/help");
        assertTrue(invoke("AppInfo", "open", link).resolved.getBool("ok"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());

        assertNotNull(invoke("AppInfo", "open", new JSObject()).rejected);
        // A rejected open must not start any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Job 11: pay runs off the main thread and relays the stand-in's unpaid answer there; no order is rejected. */
    @Test
    public void payRelaysTheUnpaidAnswerAndRejectsMissingOrder() throws Exception {
        JSObject order = new JSObject();
        order.put("orderString", "app_id=1&biz_content=x");
        Call call = invoke("AliPay", "pay", order);
        // pay answers from another thread, so this waits up to 200 rounds of 10 ms, about 2 s.
        // Each round idles the main looper to deliver a posted resolve.
        for (int i = 0; i < 200 && call.resolved == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 6001 is what PayTask.payV2 returns here, relayed unchanged under resultStatus.
        assertEquals("6001", call.resolved.getString("resultStatus"));
        assertTrue(call.onMainThread);

        // Without orderString the call rejects.
        assertNotNull(invoke("AliPay", "pay", new JSObject()).rejected);
    }
}
