/*
 * Unit checks of small library types with no app running. They cover plugin result objects written
 * as JSON, an entries list built over an enum's values array, and InitException's message with and
 * without a cause.
 */
package com.norrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.plugin.result.CookieResult;
import app.plugin.result.StringResult;
import app.util.enums.EnumEntryLists;
import init.InitException;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import kotlin.enums.EnumEntries;

import org.json.JSONObject;
import org.junit.Test;

public class LibraryPiecesTest {
    /**
     * Two unrelated enums, so the entries list can be probed with a constant of another enum type.
     */
    enum Letter { A, B, C }
    enum Digit { ONE, TWO }

    @Test
    public void resultsPutCookiesInACookiesObjectAndKeepANullResult() {
        // A TreeMap keeps the cookies in key order, so the printed JSON has lang before sid and
        // compares as a fixed string.
        Map<String, String> cookies = new TreeMap<>(Map.of("sid", "42", "lang", "zh"));
        assertEquals("{\"cookies\":{\"lang\":\"zh\",\"sid\":\"42\"}}", new CookieResult(cookies).toJSObject().toString());
        assertEquals("{\"cookies\":{}}", new CookieResult(Collections.emptyMap()).toJSObject().toString());
        assertEquals("{\"result\":\"ok\"}", new StringResult("ok").toJSObject().toString());
        JSONObject none = new StringResult(null).toJSObject();
        // A null string is stored as JSONObject.NULL, so the result key stays present and prints
        // null instead of being dropped.
        assertSame(JSONObject.NULL, none.opt("result"));
        assertEquals("{\"result\":null}", none.toString());
    }

    @Test
    public void enumEntriesFindConstantsByOrdinalAndIdentity() {
        EnumEntries letters = EnumEntryLists.enumEntries(Letter.values());
        assertEquals(3, letters.size());
        assertEquals(Letter.B, letters.get(1));
        assertThrows(IndexOutOfBoundsException.class, () -> letters.get(3));
        assertTrue(letters.contains(Letter.C));
        assertFalse(letters.contains(Digit.TWO));
        // A String naming a constant is not an entry; only the constant itself matches.
        assertFalse(letters.contains("B"));
        assertEquals(2, letters.indexOf(Letter.C));
        assertEquals(0, letters.lastIndexOf(Letter.A));
        assertEquals(-1, letters.indexOf(Digit.ONE));
        // Over an array holding only B, lookups go by the constant's ordinal into the array. B's
        // ordinal 1 is past the one-element array, so contains is false and indexOf is -1.
        EnumEntries onlyB = EnumEntryLists.enumEntries(new Letter[] {Letter.B});
        assertFalse(onlyB.contains(Letter.B));
        assertEquals(-1, onlyB.indexOf(Letter.B));
        assertThrows(NullPointerException.class, () -> EnumEntryLists.enumEntries(null));
    }

    @Test
    public void initExceptionNamesTheCauseOnlyWhenThereIsOne() {
        IllegalStateException cause = new IllegalStateException("no disk");
        InitException withCause = new InitException("storage", cause);
        assertEquals("Exception while initializing storage: java.lang.IllegalStateException: no disk", withCause.getMessage());
        assertSame(cause, withCause.getCause());
        // With a null cause the message is just the name passed in, with no prefix.
        InitException alone = new InitException("storage", null);
        assertEquals("storage", alone.getMessage());
        assertNull(alone.getCause());
    }
}
