/*
 * Checks the two screens of CharaterFilter. isScript flags characters such as & and ) and
 * lowercase words like alert, but not Alert, plain text, empty or null. isScriptNotAnd flags only
 * quotes and angle brackets, letting &, ; and alert through.
 */
package com.brinofen.rpt.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharaterFilterTest {
    private final CharaterFilter filter = new CharaterFilter();

    @Test
    public void isScriptFlagsSpecialCharactersAndWords() {
        assertTrue(filter.isScript("a&b"));
        assertTrue(filter.isScript("x)"));
        assertTrue(filter.isScript("alert"));
        assertTrue(filter.isScript("<script>"));
        assertFalse(filter.isScript("Alert"));
        assertFalse(filter.isScript("hello"));
        assertFalse(filter.isScript(""));
        assertFalse(filter.isScript(null));
    }

    @Test
    public void isScriptNotAndFlagsOnlyBracketsAndQuotes() {
        assertTrue(filter.isScriptNotAnd("\"q\""));
        assertTrue(filter.isScriptNotAnd("a>b"));
        assertFalse(filter.isScriptNotAnd("a&b"));
        assertFalse(filter.isScriptNotAnd("alert;"));
        assertFalse(filter.isScriptNotAnd(null));
    }
}
