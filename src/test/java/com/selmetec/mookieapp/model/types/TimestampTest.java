/*
 * Checks the timestamp type. A long is read as seconds when small and as milliseconds when large,
 * and from() returns null for null, zero or unparseable input. Month-and-day comparison ignores
 * the year.
 */
package com.selmetec.mookieapp.model.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import org.junit.Test;

public class TimestampTest {
    @Test
    public void smallValuesAreSecondsAndLargeOnesMillis() {
        assertEquals(1500000000000L, new Timestamp(1500000000L).getMillis());
        assertEquals(1500000000000L, new Timestamp(1500000000000L).getMillis());
        // 1500000001999 ms becomes 1500000001 s: the leftover 999 ms are dropped, not rounded.
        assertEquals(1500000001L, new Timestamp(1500000001999L).getSeconds());
    }

    @Test
    public void fromGivesNullForMissingOrBadInput() {
        assertNull(Timestamp.from((Long) null));
        assertNull(Timestamp.from(0L));
        assertNull(Timestamp.from("yesterday"));
        Timestamp parsed = Timestamp.from("2018-03-05 14:30:00");
        assertEquals("2018-03-05 14:30", parsed.format("yyyy-MM-dd HH:mm"));
    }

    @Test
    public void sameMonthAndDayIgnoresTheYear() {
        Timestamp birthday = Timestamp.from("2015-03-05 08:00:00");
        assertTrue(birthday.isSameMonthAndDay(Timestamp.from("2018-03-05 23:00:00").getDate()));
        // Midnight of the next day must not match; this Date is built from millis so the check
        // also runs on a plain Date.
        assertFalse(birthday.isSameMonthAndDay(new Date(Timestamp.from("2018-03-06 00:00:00").getMillis())));
    }
}
