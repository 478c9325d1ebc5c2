package com.symerix.utils.indexlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.symerix.catalog.Ingredient;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The A-Z side index of the ingredient list: letter matching, letter slots and the row each letter opens. */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {

    @Test
    public void initialsMatchHangulSyllablesAndPlainLetters() {
        assertTrue(HangulMatcher.matchesInitials("가방", "ㄱ"));
        assertFalse(HangulMatcher.matchesInitials("가방", "ㄴ"));
        assertTrue(HangulMatcher.matchesInitials("Avena", "A"));
        assertFalse(HangulMatcher.matchesInitials("avena", "A"));
        // Only the first place where the query starts is tried.
        assertFalse(HangulMatcher.matchesInitials("abac", "ac"));
        assertFalse(HangulMatcher.matchesInitials("A", "Av"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void touchedSlotPicksLetterAndItsFirstRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Ingredient> names = Arrays.asList(new Ingredient("5-HTP", "17"), new Ingredient("Avena", "1"),
                new Ingredient("Beta-alanina", "2"), new Ingredient("Dextrosa", "6"));
        // The ingredient list's own adapter: "#" for digits, then A..Z.
        ArrayAdapter<Ingredient> adapter = ReflectionHelpers.callConstructor(
                (Class<ArrayAdapter<Ingredient>>) Class.forName("com.symerix.catalog.IngredientAdapter"),
                ClassParameter.from(Context.class, context), ClassParameter.from(int.class, 0), ClassParameter.from(List.class, names));
        SectionIndexer index = (SectionIndexer) adapter;
        assertEquals(27, index.getSections().length);
        assertEquals(0, index.getPositionForSection(0));
        assertEquals(3, index.getPositionForSection(4));
        // No "C": the nearest earlier letter, B.
        assertEquals(2, index.getPositionForSection(3));
        assertEquals(3, index.getPositionForSection(26));

        IndexableListView list = new IndexableListView(context);
        list.setFastScrollEnabled(true);
        list.setAdapter(adapter);
        SideIndexer bar = list.indexBar;
        float density = context.getResources().getDisplayMetrics().density;
        float margin = 10 * density;
        bar.updateBounds(720, 1000, 0, 0);
        float slot = (1000 - 4 * margin) / 27f;
        // Hidden, the bar ignores touches; once shown, the slot under the finger is the letter.
        assertFalse(bar.handleTouch(down(700, 2 * margin + 3.5f * slot)));
        bar.show();
        assertTrue(bar.handleTouch(down(700, 2 * margin + 3.5f * slot)));
        assertEquals(3, (int) ReflectionHelpers.getField(bar, "selectedIndex"));
        // Below the last slot (still inside the bar) is "Z".
        assertTrue(bar.handleTouch(move(700, 1000 - 1.5f * margin)));
        assertEquals(26, (int) ReflectionHelpers.getField(bar, "selectedIndex"));
        // Left of the column is outside the bar.
        bar.handleTouch(up());
        assertFalse(bar.handleTouch(down(100, 2 * margin + 3.5f * slot)));
    }

    static MotionEvent down(float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
    }

    static MotionEvent move(float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0);
    }

    static MotionEvent up() {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 700, 0, 0);
    }
}
