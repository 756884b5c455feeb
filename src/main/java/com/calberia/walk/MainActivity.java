/*
 * Acts as the Capacitor bridge activity and runs two gates at the start of onCreate. First the APK
 * signer's SHA-256 is compared with a fixed hex value; a mismatch shows a toast, waits, and ends
 * the process. Next, without the stored consent flag, it hands off to ConsentActivity and
 * finishes. Only when both gates pass are the five local plugins registered and the bridge
 * created; after that the launch intent and any later intents go to AudioImportPlugin.holdIntent
 * so JS can pick up a shared file.
 */
package com.calberia.walk;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.security.MessageDigest;

public class MainActivity extends BridgeActivity {
    // 签名白名单 —— 当前 App 签名 SHA-256（十六进制）。若换证书需同步改此处。
    private static final String SIGN_SHA256 =
        "C29A03B48A213944F40EB8AF651EE6714F11269D1EDE3D9FD6429D7EEF824FA4";

    // SharedPreferences —— 首开隐私合规同意标记。与 ConsentActivity 共用。
    private static final String PREF_CONSENT = "aidh_consent";
    private static final String KEY_AGREED = "agreed";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 签名白名单 —— 最顶层自检：侧载/改签的第一道 gate。
        if (!isOfficialBuild()) {
            Toast.makeText(this, "安装包签名校验未通过，请从官方渠道重新安装",
                Toast.LENGTH_LONG).show();
            try { Thread.sleep(1200); } catch (InterruptedException ignore) {}
            finishAffinity();
            System.exit(0);
            return;
        }

        // 首开隐私合规 gate —— 未同意强制跳 ConsentActivity，不注册插件。平台要求仍须调用 super.onCreate。
        if (!isConsentAgreed()) {
            super.onCreate(savedInstanceState);
            try {
                // finish sits inside the try, so it runs only if startActivity returned normally.
                startActivity(new Intent(this, ConsentActivity.class));
                finish();
            } catch (Throwable ignore) {}
            return;
        }

        // 在 super.onCreate 之前注册插件 —— Capacitor 本地插件注册约束
        registerPlugin(PickPhotoPlugin.class);
        registerPlugin(SaveVideoPlugin.class);
        registerPlugin(AudioImportPlugin.class);
        registerPlugin(AppInfoPlugin.class);
        registerPlugin(AliPayPlugin.class);
        super.onCreate(savedInstanceState);
        // 冷启动时接住从别的 App「分享」过来的首个意图
        AudioImportPlugin.holdIntent(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest intent
        // instead of the launch one.
        try { setIntent(intent); } catch (Throwable ignore) {}
        // App 已在前台/后台时收到新的分享
        AudioImportPlugin.holdIntent(this, intent);
    }

    private boolean isConsentAgreed() {
        try {
            return getSharedPreferences(PREF_CONSENT, MODE_PRIVATE).getBoolean(KEY_AGREED, false);
        } catch (Throwable t) {
            // prefs 读不了的极端场景（存储损坏）——不同意就重同意是安全默认。
            return false;
        }
    }

    private boolean isOfficialBuild() {
        try {
            PackageManager pm = getPackageManager();
            String pkg = getPackageName();
            android.content.pm.Signature[] sigs;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = pm.getPackageInfo(
                    pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                // On API 28 and up the signers come from SigningInfo; a null signingInfo leaves
                // sigs null, which fails the check below.
                sigs = pi.signingInfo == null ? null : pi.signingInfo.getApkContentsSigners();
            } else {
                // 老系统：走 getPackageInfo(GET_SIGNATURES)；deprecation 警告不影响运行
                @SuppressWarnings("deprecation")
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }
            // Only the first signer is hashed; a missing or empty signer list fails the check.
            if (sigs == null || sigs.length == 0) return false;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(sigs[0].toByteArray());
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Masking with 0xFF turns the signed byte into 0..255, and the leading zero keeps
                // two digits per byte, so 0x0A becomes 0a and the 32-byte digest becomes 64 hex
                // characters.
                int v = b & 0xFF;
                if (v < 16) sb.append('0');
                sb.append(Integer.toHexString(v));
            }
            // The comparison ignores case, because toHexString emits lowercase while the constant
            // is uppercase.
            return sb.toString().equalsIgnoreCase(SIGN_SHA256);
        } catch (Throwable t) {
            // 出错一律判假，宁可误杀不放过。
            return false;
        }
    }
}
