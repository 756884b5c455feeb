/*
 * Shows a bundled HTML page, named by the launching intent, in a WebView that fills the screen,
 * and titles the screen from the intent when a title is given.
 */
package com.calberia.walk;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 协议查看页：ConsentActivity 传入 "asset"（assets 里的 public/*.html）和 "title"，
 * 在应用内的 WebView 里打开，不跳系统浏览器。
 */
public class PolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        // Without a title extra the activity keeps its default label.
        if (title != null) setTitle(title);

        WebView web = new WebView(this);
        // 页内链接也留在本页打开
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        // A missing asset extra concatenates as the text null, so the loaded path ends in /null.
        web.loadUrl("file:///android_asset/" + getIntent().getStringExtra("asset"));
    }
}
