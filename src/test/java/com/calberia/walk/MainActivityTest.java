package com.calberia.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Job 1: this build is not the official one, so the launch shows the toast, finishes and exits with 0. */
    @Test
    public void unofficialBuildStopsAtTheSignatureCheck() {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class);
        Integer status = ExitTrap.run(launch::setup);
        assertEquals(Integer.valueOf(0), status);
        assertEquals("安装包签名校验未通过，请从官方渠道重新安装", ShadowToast.getTextOfLatestToast());
        assertTrue(launch.get().isFinishing());
    }
}
