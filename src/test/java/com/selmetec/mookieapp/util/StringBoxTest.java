/*
 * Checks StringBox.split: with the flag true a trailing empty part is kept, and with false the
 * empty parts left by repeated or edge separators are dropped.
 */
package com.selmetec.mookieapp.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StringBoxTest {
    @Test
    public void splitKeepsEmptyPartsOnlyWhenAsked() {
        assertArrayEquals(new String[]{"Chad", "TD", ""}, StringBox.split("Chad;TD;", ";", true));
        assertArrayEquals(new String[]{"big", "dog"}, StringBox.split(" big  dog ", " ", false));
        assertArrayEquals(new String[]{"pug"}, StringBox.split("pug", ";", true));
    }
}
