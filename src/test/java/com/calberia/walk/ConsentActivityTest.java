/*
 * Drives ConsentActivity under Robolectric and checks its outcomes through the aidh_consent
 * preferences and the intents it starts. The agree button must follow the checkbox, and agreeing
 * stores agreed true and hands off to MainActivity. A stored agreement skips the screen, exit
 * leaves with status 0 storing nothing, and each policy link opens PolicyActivity with its asset
 * and title.
 */
package com.calberia.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {

    private static boolean agreed() {
        // This reads the same preferences file the activity writes, through the application
        // context, giving false when the key is absent.
        return RuntimeEnvironment.getApplication().getSharedPreferences("aidh_consent", Context.MODE_PRIVATE)
            .getBoolean("agreed", false);
    }

    /** Job 3: agree stays off until the box is ticked; agreeing stores the flag and starts MainActivity. */
    @Test
    public void agreeAfterTickingStoresConsentAndEntersApp() {
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        Button agree = consent.findViewById(R.id.btn_agree);
        CheckBox box = consent.findViewById(R.id.cb_agree);
        assertFalse(agree.isEnabled());
        box.setChecked(true);
        assertTrue(agree.isEnabled());
        // Unticking must disable agree again, so the button tracks the box both ways rather than
        // enabling once.
        box.setChecked(false);
        assertFalse(agree.isEnabled());
        box.setChecked(true);
        agree.performClick();
        assertTrue(agreed());
        Intent next = shadowOf(consent).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(consent.isFinishing());
    }

    @Test
    public void alreadyAgreedGoesStraightOn() {
        // commit writes synchronously, so the flag is stored before the activity is built on the
        // next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("aidh_consent", Context.MODE_PRIVATE)
            .edit().putBoolean("agreed", true).commit();
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
            shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
        assertTrue(consent.isFinishing());
    }

    /** Job 4: refusing finishes and exits with 0, agreeing to nothing. */
    @Test
    public void exitLeavesWithoutConsent() {
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        // ExitTrap catches the System.exit call so the test survives it and can read the status.
        Integer status = ExitTrap.run(() -> consent.findViewById(R.id.btn_exit).performClick());
        assertEquals(Integer.valueOf(0), status);
        assertTrue(consent.isFinishing());
        assertFalse(agreed());
    }

    /** Job 5: each link opens PolicyActivity, which shows its title and loads its page from the assets. */
    @Test
    public void eachLinkOpensItsPolicyInsideTheApp() throws Exception {
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        int[] links = {R.id.tv_policy, R.id.tv_agreement, R.id.tv_notice};
        String[] assets = {"public/privacy.html", "public/agreement.html", "public/notice.html"};
        // The three arrays line up by index: link i must open asset i under title i.
        String[] titles = {"隐私政策", "用户协议", "AI 创作功能使用须知"};
        for (int i = 0; i < links.length; i++) {
            consent.findViewById(links[i]).performClick();
            Intent open = shadowOf(consent).getNextStartedActivity();
            assertEquals(PolicyActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(assets[i], open.getStringExtra("asset"));
            assertEquals(titles[i], open.getStringExtra("title"));

            // Building PolicyActivity from the captured intent checks the receiving side: its
            // window title and the URL its WebView loaded.
            PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, open).setup().get();
            assertEquals(titles[i], policy.getTitle().toString());
            ViewGroup content = policy.findViewById(android.R.id.content);
            // PolicyActivity sets the WebView itself as its content view, so it is the content
            // frame's first child.
            WebView web = (WebView) content.getChildAt(0);
            assertEquals("file:///android_asset/" + assets[i], shadowOf(web).getLastLoadedUrl());
            // Opening the asset proves the file is really bundled, which the loaded URL alone does
            // not.
            policy.getAssets().open(assets[i]).close();
        }
        // Following links must leave the consent screen running.
        assertFalse(consent.isFinishing());
    }
}
