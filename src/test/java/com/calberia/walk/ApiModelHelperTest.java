/*
 * Checks under Robolectric that three static helpers in ApiModelHelper build newer-API framework
 * objects. They must produce a touch-delegate info from a one-entry region-to-view map, a tracing
 * config builder that can build, and content MIME types set on an EditorInfo.
 */
package com.calberia.walk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Region;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import com.alipay.sdk.m.a0.ApiModelHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApiModelHelperTest {

    /** Job 14: the three newer-API helpers. */
    @Test
    public void helpersBuildTheirNewerApiObjects() {
        Region region = new Region(0, 0, 40, 40);
        View view = new View(RuntimeEnvironment.getApplication());
        // A singleton map yields exactly one region, so the count must be 1 and index 0 must give
        // back an equal Region.
        AccessibilityNodeInfo.TouchDelegateInfo info =
            ApiModelHelper.createTouchDelegateInfo(Collections.singletonMap(region, view));
        assertEquals(1, info.getRegionCount());
        assertEquals(region, info.getRegionAt(0));

        assertNotNull(ApiModelHelper.createTracingConfigBuilder().build());

        EditorInfo editor = new EditorInfo();
        ApiModelHelper.setContentMimeTypes(editor, new String[] {"image/png", "image/gif"});
        assertArrayEquals(new String[] {"image/png", "image/gif"}, editor.contentMimeTypes);
    }
}
