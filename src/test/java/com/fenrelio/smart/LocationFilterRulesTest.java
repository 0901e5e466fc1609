package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How AccuracyLocationFilter arbitrates between indoor (beacon) and outdoor (GPS) fixes before they
 * reach PositioningManager.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFilterRulesTest {
    private final List<String> passed = new ArrayList<>();
    private final AccuracyLocationFilter filter = new AccuracyLocationFilter(l -> passed.add(l.getProvider() + " " + l.getTime()));

    /**
     * An accurate indoor fix holds back GPS fixes until one is more than 15 s newer; a fix of the
     * current provider always passes; an indoor fix takes over again when it is accurate or beats the
     * current accuracy.
     */
    @Test
    public void indoorAndOutdoorFixesTakeOverByAgeAndAccuracy() {
        filter.onLocationChanged(fix("Fenrelio", 3, 0));
        filter.onLocationChanged(fix("gps", 5, 1000));
        filter.onLocationChanged(fix("gps", 5, 16000));
        filter.onLocationChanged(fix("gps", 60, 17000));
        filter.onLocationChanged(fix("Fenrelio", 80, 17500));
        filter.onLocationChanged(fix("Fenrelio", 4, 18000));

        assertEquals(List.of("Fenrelio 0", "gps 16000", "gps 17000", "Fenrelio 18000"), passed);
    }

    private static SteerLocation fix(String provider, float accuracy, long time) {
        SteerLocation location = LocationFactory.create(provider, 60.17, 24.938, null, 0);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }
}
