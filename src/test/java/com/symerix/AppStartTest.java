package com.symerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start from its launcher activity, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    @Test
    public void firstLaunchGoesThroughSetupToHome() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        System.out.println("screen: " + splash.getLocalClassName());
        final Activity config = TestHost.open(TestHost.nextStarted(splash));
        System.out.println("screen: " + config.getLocalClassName());
        assertEquals(FirstConfigurationActivity.class, config.getClass());
        final ListView sections = (ListView) config.findViewById(R.id.lv_sections);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sections.getAdapter() != null && sections.getAdapter().getCount() > 0;
            }
        });
        sections.performItemClick(sections.getChildAt(0), 0, sections.getAdapter().getItemId(0));
        Activity main = TestHost.open(TestHost.nextStarted(config));
        System.out.println("screen: " + main.getLocalClassName());
        assertEquals(MainActivity.class, main.getClass());
        TestHost.savePng(main, new File("target/start.png"));
    }
}
