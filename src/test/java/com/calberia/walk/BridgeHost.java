/*
 * Base class for plugin tests. Before each test it registers ShareProvider under AUTHORITY, resets
 * its MIME type and builds a BridgeActivity with five plugins registered before setup runs. invoke
 * drives a plugin method with a recording Call and then drains the main looper. share writes bytes
 * into the cache directory and returns the content URI ShareProvider serves them from.
 */
package com.calberia.walk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Capacitor's BridgeActivity with the plugins registered as MainActivity registers them behind its signature check. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeHost {
    static final String AUTHORITY = "com.calberia.walk.share";

    BridgeActivity activity;

    @Before
    public void startBridge() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(ShareProvider.class, AUTHORITY);
        // type is static and outlives a test, so resetting it stops one test's MIME type from
        // leaking into the next.
        ShareProvider.type = null;
        ActivityController<BridgeActivity> controller = Robolectric.buildActivity(BridgeActivity.class);
        activity = controller.get();
        // Registration has to sit between buildActivity and setup, because setup runs onCreate,
        // which builds the bridge.
        activity.registerPlugin(PickPhotoPlugin.class);
        activity.registerPlugin(SaveVideoPlugin.class);
        activity.registerPlugin(AudioImportPlugin.class);
        activity.registerPlugin(AppInfoPlugin.class);
        activity.registerPlugin(AliPayPlugin.class);
        controller.setup();
    }

    /** A call as the web front end makes it; records what the plugin answers. */
    static class Call extends PluginCall {
        JSObject resolved;
        String rejected;
        boolean onMainThread;

        Call(JSObject data) {
            // The nanoTime string gives each call a distinct callback id, and resolve and reject
            // are overridden so the null first argument is not used by them.
            super(null, "test", String.valueOf(System.nanoTime()), "test", data);
        }

        @Override
        public void resolve(JSObject data) {
            resolved = data;
            // Recorded so a test can check that a plugin answered on the main thread even when it
            // did its work elsewhere.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void reject(String msg, String code, Exception ex, JSObject data) {
            rejected = msg;
        }
    }

    Call invoke(String plugin, String method, JSObject data) throws Exception {
        Call call = new Call(data);
        activity.getBridge().getPlugin(plugin).invoke(method, call);
        // Idling runs anything the plugin posted to the main looper, so an answer posted there is
        // recorded before invoke returns. Work still running on other threads may not be done yet.
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    /** A file in the cache directory, served as another app's share: content://AUTHORITY/name. */
    Uri share(String name, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), name))) {
            out.write(bytes);
        }
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    public static class ShareProvider extends ContentProvider {
        static String type;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return type; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last path segment names a file in the same app cache directory share writes
            // into, and it is opened read-only.
            File f = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only getType and openFile matter to the tests; the other operations answer null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
