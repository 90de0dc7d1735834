/*
 * Checks DirectionApiResult.parseFromString against a directions JSON response. Routes, legs,
 * distances, steps and polylines must come back as nested objects. An error response must give no
 * routes and show the raw response text in a toast.
 */
package cz.dorvezo.softphone.wifimap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirectionApiResultTest {
    /**
     * One route with an overview polyline and one leg of two steps. The second step has a polyline
     * but no start or end location.
     */
    private static final String RESPONSE = "{\"routes\":[{\"overview_polyline\":{\"points\":\"abc\"},"
            + "\"legs\":[{\"distance\":{\"text\":\"1.2 km\",\"value\":1234},"
            + "\"steps\":[{\"start_location\":{\"lat\":50.1,\"lng\":14.4},\"end_location\":{\"lat\":50.2,\"lng\":14.5},"
            + "\"polyline\":{\"points\":\"xy\"}},{\"polyline\":{\"points\":\"ignored\"}}]}]}]}";

    @Test
    public void parsesRoutesLegsStepsAndPolyline() {
        List<DirectionApiResult.Route> routes = DirectionApiResult.parseFromString(RESPONSE).getRoutes();
        assertEquals(1, routes.size());
        DirectionApiResult.Route route = routes.get(0);
        assertEquals("abc", route.getOverviewPolyLine().getPoints());
        DirectionApiResult.Route.Leg leg = route.getLegs().get(0);
        assertEquals("1.2 km", leg.getDistance().getText());
        // The numeric distance 1234 is expected back as the string "1234".
        assertEquals("1234", leg.getDistance().getValue());
        DirectionApiResult.Route.Leg.Step step = leg.getSteps().get(0);
        // Coordinates are doubles, so they are compared within 1e-9.
        assertEquals(50.1, step.getStartLocation().getLat(), 1e-9);
        assertEquals(14.5, step.getEndLocation().getLng(), 1e-9);
        assertEquals("xy", step.getPolyline().getPoints());
        // a step without start_location keeps its polyline unread
        assertNull(leg.getSteps().get(1).getPolyline());
    }

    @Test
    public void errorResponseShowsTheRawText() {
        String json = "{\"error_message\":\"The provided API key is invalid.\",\"routes\":[]}";
        assertTrue(DirectionApiResult.parseFromString(json).getRoutes().isEmpty());
        // The main looper is idled before the toast is read, so the toast is expected to be posted
        // there rather than shown during parsing.
        ShadowLooper.idleMainLooper();
        // The toast shows the whole JSON text, not just the error_message value.
        assertEquals(json, ShadowToast.getTextOfLatestToast());
    }
}
