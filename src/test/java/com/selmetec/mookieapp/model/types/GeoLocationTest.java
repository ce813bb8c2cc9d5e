/*
 * Checks that NaN in either coordinate means the location has none, while 0, 0 still counts as a
 * real position.
 */
package com.selmetec.mookieapp.model.types;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoLocationTest {
    @Test
    public void nanMarksAMissingCoordinateButZeroIsReal() {
        assertTrue(new GeoLocation(0, 0).hasCoordinates());
        assertFalse(new GeoLocation(Double.NaN, 14.5).hasCoordinates());
        assertFalse(new GeoLocation(46.05, Double.NaN).hasCoordinates());
    }
}
