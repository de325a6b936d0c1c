/*
 * Tests TextRule's matching, where a set exact text decides alone and otherwise start, middle and
 * end must all fit, and its expansion of $ placeholders from a message's words.
 */
package com.ixbevel.jfmud.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextRuleTest {

    @Test
    public void anExactMessageWinsOverStartMiddleAndEnd() {
        // An exact text is set, so the x parts are ignored; a trailing period breaks the match.
        TextRule exact = new TextRule("o orc chegou", "x", "x", "x", "");
        assertTrue(exact.matches("o orc chegou"));
        assertFalse(exact.matches("o orc chegou."));

        TextRule parts = new TextRule("", "o ", "orc", "ou", "");
        assertTrue(parts.matches("o orc chegou"));
        // Each failing message breaks one part: start, middle, then end.
        assertFalse(parts.matches("um orc chegou"));
        assertFalse(parts.matches("o elfo chegou"));
        assertFalse(parts.matches("o orc saiu"));
    }

    @Test
    public void expandsTheWholeTextEachWordAndTheRestAfterTheFirstAndSecondWords() {
        TextRule rule = new TextRule("", "", "", "", "[$0] $1/$3 s=$s t=$t");
        assertEquals("[Joao diz ola a todos] Joao/ola s=diz ola a todos t=ola a todos", rule.expand("Joao diz ola a todos"));
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void aMissingWordThrows() {
        // Only two words exist, so $3 is out of range.
        new TextRule("", "", "", "", "matar $3").expand("o orc");
    }
}
