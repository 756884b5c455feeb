package com.calberia.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class BridgeTest extends BridgeHost {

    /** Job 2 behind the signature check: the five plugins are registered and the bridge opens public/index.html. */
    @Test
    public void bridgeRegistersThePluginsAndServesIndex() throws Exception {
        Bridge bridge = activity.getBridge();
        for (String name : new String[] {"PickPhoto", "SaveVideo", "AudioImport", "AppInfo", "AliPay"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        assertEquals(bridge.getAppUrl(), url);
        // the web view asks for the root page of the app url
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(new Get(url + "/"));
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        try (InputStream index = activity.getAssets().open("public/index.html")) {
            String asset = new String(index.readAllBytes(), StandardCharsets.UTF_8);
            // the bridge injects its script into the head; the body comes as the asset has it
            assertTrue(html.contains(asset.substring(asset.indexOf("<body"))));
        }
    }

    /** The web view's request for a page. */
    private static class Get implements WebResourceRequest {
        private final Uri url;

        Get(String url) { this.url = Uri.parse(url); }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}
