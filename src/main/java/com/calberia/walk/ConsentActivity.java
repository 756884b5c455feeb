/*
 * Shows the consent screen and gates entry to MainActivity on a stored agreed flag. If the flag is
 * already true, it starts MainActivity and finishes without inflating a layout. Otherwise the
 * agree button stays disabled until the checkbox is ticked; agreeing writes the flag and moves on,
 * and the exit button closes every activity and ends the process. Three text views each open
 * PolicyActivity with an asset path and a title in the intent extras.
 */
package com.calberia.walk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 首开隐私合规同意遮罩。
 *
 *  1. 未勾选前"同意"按钮禁用；同意后写入 PREF_CONSENT 并进入 MainActivity。
 *  2. 不同意则直接退出。
 *  3. 三份协议点击后由 PolicyActivity 打开 assets 里对应的 public/*.html。
 *
 * PREF_CONSENT="aidh_consent"，与 MainActivity 共用同一份 prefs。
 */
public class ConsentActivity extends AppCompatActivity {

    /**
     * These names must match MainActivity's copies, because MainActivity reads the same flag to
     * decide whether to send the user back here.
     */
    private static final String PREF_CONSENT = "aidh_consent";
    private static final String KEY_AGREED = "agreed";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 已同意则直接放行
        if (isAgreed()) {
            enterApp();
            return;
        }

        setContentView(R.layout.consent_mask);

        final CheckBox cbAgree = findViewById(R.id.cb_agree);
        final Button btnAgree = findViewById(R.id.btn_agree);

        // checkbox 没勾前，进入按钮禁用——避免"点进去 + 忘了勾"的二次摩擦。
        if (cbAgree != null && btnAgree != null) {
            btnAgree.setEnabled(false);
            cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    btnAgree.setEnabled(isChecked);
                }
            });
        }

        if (btnAgree != null) btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply updates the in-memory preferences at once, so MainActivity's check sees
                // the flag even before it reaches disk.
                markAgreed();
                enterApp();
            }
        });

        View btnExit = findViewById(R.id.btn_exit);
        if (btnExit != null) btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不同意 → 直接退出
                try { finishAffinity(); } catch (Throwable ignore) {}
                // The process ends right after finishAffinity, even if that call threw.
                System.exit(0);
            }
        });

        // 三份协议点击 → PolicyActivity 内嵌查看，不跳系统浏览器。
        openPolicy(R.id.tv_policy, "public/privacy.html", "隐私政策");
        openPolicy(R.id.tv_agreement, "public/agreement.html", "用户协议");
        openPolicy(R.id.tv_notice, "public/notice.html", "AI 创作功能使用须知");
    }

    /**
     * Views missing from the layout are skipped, and a failed start of PolicyActivity is
     * swallowed, so the tap does nothing.
     */
    private void openPolicy(int viewId, final String asset, final String title) {
        View v = findViewById(viewId);
        if (v == null) return;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent i = new Intent(ConsentActivity.this, PolicyActivity.class);
                    i.putExtra("asset", asset);
                    i.putExtra("title", title);
                    startActivity(i);
                } catch (Throwable ignore) {}
            }
        });
    }

    /**
     * finish is skipped when startActivity throws, so the consent screen stays up with a toast
     * instead of closing.
     */
    private void enterApp() {
        try {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } catch (Throwable t) {
            // 启动失败 → 提示用户重试，不留死路
            Toast.makeText(this, "启动失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any failure while reading preferences counts as not agreed, so the consent screen is shown.
     */
    private boolean isAgreed() {
        try {
            return getSharedPreferences(PREF_CONSENT, MODE_PRIVATE).getBoolean(KEY_AGREED, false);
        } catch (Throwable t) {
            return false;
        }
    }

    private void markAgreed() {
        try {
            getSharedPreferences(PREF_CONSENT, MODE_PRIVATE)
                .edit().putBoolean(KEY_AGREED, true).apply();
        } catch (Throwable t) { /* 持久化失败不该阻塞流程 */ }
    }
}
