package com.symerix;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void launcherActivityShowsItsLayout() {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        assertNotNull(activity.findViewById(android.R.id.content));
    }
}
