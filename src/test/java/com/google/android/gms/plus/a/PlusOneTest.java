/*
 * Robolectric test whose assertions require a PlusOneDummyView that keeps the tall size it was
 * asked for and measures to that size's dimensions.
 */
package com.google.android.gms.plus.a;

import com.symerix.AppTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.google.android.gms.plus.PlusOneDummyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The +1 button creator's call, as a caller makes it: no Play services here, so the dummy view. */
@RunWith(AppTestRunner.class)
public class PlusOneTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withUrlGivesDummyViewOfRequestedSize() {
        View button = d.a(context, PlusOneDummyView.SIZE_TALL, 0, "https://www.store.example/p.html", 0);
        assertTrue(button instanceof PlusOneDummyView);
        assertEquals(PlusOneDummyView.SIZE_TALL, ((PlusOneDummyView) button).getSize());
        button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float density = context.getResources().getDisplayMetrics().density;
        // Both measure specs are UNSPECIFIED, so the view picks its own size. The expected 50 by
        // 60 are scaled by the screen density and rounded; for example, density 1.5 gives 75 by 90
        // pixels.
        assertEquals(Math.round(50 * density), button.getMeasuredWidth());
        assertEquals(Math.round(60 * density), button.getMeasuredHeight());
    }
}
