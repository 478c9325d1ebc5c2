package com.symerix.utils.indexlist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerix.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The A-Z side index of the ingredient list: letter matching. */
@RunWith(AppTestRunner.class)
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
}
