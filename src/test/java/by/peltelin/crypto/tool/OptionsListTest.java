/*
 * Checks that OptionsList splits a semicolon list into options, drops empty entries, matches names
 * without regard to case, and trims values.
 */
package by.peltelin.crypto.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The key tools' option strings: "name:value" pairs separated by semicolons.
 */
class OptionsListTest {

    @Test
    void parsesTemplateOptions() {
        // Leading and doubled semicolons leave empty entries that are dropped, so the options
        // index as keyusage 0, CA 1, Days 2.
        OptionsList list = new OptionsList(";keyusage: a:b ;; CA;Days:30");
        // Only the first colon splits name from value, and the spaces around the value are
        // trimmed.
        assertEquals("a:b", list.getOption("KEYUSAGE").getValue());
        assertTrue(list.containsOption("ca"));
        // An option with no colon has a null value and reads as false.
        assertNull(list.getOption("ca").getValue());
        assertFalse(list.getOption("ca").getBooleanValue());
        assertEquals(30, list.getOption(2).getIntegerValue());
        assertFalse(list.containsOption("missing"));
    }
}
