/*
 * Turns a directions JSON response into a tree of plain objects: a result holding routes, routes
 * holding legs, legs holding steps, plus their locations, polylines and distances. Parsing starts
 * at parseFromString and descends through each nested type's static parseFromJson. Each of these
 * builds a fresh object and fills only the fields whose keys are present. Array entries that are
 * not JSON objects are skipped, and absent keys leave fields null, 0.0 or an empty list. Results
 * are read back through getters returning the stored objects and lists.
 */
package cz.dorvezo.softphone.wifimap;

import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed JSON result of the directions web service.
 * <p/>
 * The root element contains an array called routes, each route is an object with an overview polyline
 * and an array of legs. Each leg has a distance and several steps, and each step has a start_location,
 * an end_location and a polyline.
 * <p/>
 * $Result
 * ---Routes
 * ---Legs
 * ---Steps
 * ---Start_Location
 * ---End_Location
 * ---Polyline
 * ---Distance
 */
public class DirectionApiResult {

    private static final String ROUTES = "routes";
    /**
     * Filled only by parseFromString, in response order.
     */
    private List<Route> mRoutes = new ArrayList<>();

    /**
     * A root that is not a JSON object yields a result with no routes. When the response carries
     * error_message, the raw JSON is shown as a short toast posted to AndroidUtil.handler instead
     * of on the calling thread, and routes are still parsed if present.
     */
    public static DirectionApiResult parseFromString(String json) {
        DirectionApiResult result = new DirectionApiResult();
        Json.Dict object = Json.parse(json).asDict();
        if (object != null) {
            if (object.containsKey("error_message")) {
                AndroidUtil.handler.post(() -> Toast.makeText(AndroidUtil.getContext(), json, Toast.LENGTH_SHORT).show());
            }
            if (object.containsKey(ROUTES)) {
                Json.Array array = object.get(ROUTES).asArray();
                if (array != null) {
                    Json.Array.Iterator iterator = array.iterator();
                    while (iterator.hasNext()) {
                        Json.Dict dict = iterator.next().asDict();
                        if (dict != null) {
                            result.mRoutes.add(Route.parseFromJson(dict));
                        }
                    }
                }
            }

        }

        return result;
    }

    /**
     * Returns the internal list itself, so changes made by a caller are visible to every other
     * holder of this result.
     */
    public List<Route> getRoutes() {
        return mRoutes;
    }


    /**
     * One route: an overview polyline plus its legs in response order.
     */
    public static class Route {
        private static final String LEGS = "legs";
        private static final String OVERVIEW_POLYLINES = "overview_polyline";
        private OverviewPolyLine mOverviewPolyLine;

        private List<Leg> mLegs = new ArrayList<>();

        public static Route parseFromJson(Json.Dict dict) {
            Route route = new Route();
            // OverviewPolyLine stays null when the key is missing.
            if (dict.containsKey(OVERVIEW_POLYLINES)) {
                Json.Dict tmp = dict.get(OVERVIEW_POLYLINES).asDict();
                route.mOverviewPolyLine = OverviewPolyLine.parseFromJson(tmp);
            }
            // Non-object entries are dropped, so a leg's index here can differ from its index in
            // the JSON array; the same holds for routes and steps.
            if (dict.containsKey(LEGS)) {
                Json.Array array = dict.get(LEGS).asArray();
                if (array != null) {
                    Json.Array.Iterator iterator = array.iterator();
                    while (iterator.hasNext()) {
                        Json.Dict tmp = iterator.next().asDict();
                        if (tmp != null) {
                            route.mLegs.add(Leg.parseFromJson(tmp));
                        }
                    }
                }
            }
            return route;
        }


        public OverviewPolyLine getOverviewPolyLine() {
            return mOverviewPolyLine;
        }

        public List<Leg> getLegs() {
            return mLegs;
        }

        /**
         * Holds the points string exactly as given, with no decoding; the same type is reused for
         * each step's polyline.
         */
        public static class OverviewPolyLine {
            private static final String POINTS = "points";
            public String mPoints;

            public static OverviewPolyLine parseFromJson(Json.Dict dict) {
                OverviewPolyLine overviewPolyLine = new OverviewPolyLine();
                if (dict.containsKey(POINTS)) {
                    overviewPolyLine.mPoints = dict.get(POINTS).asString();
                }
                return overviewPolyLine;
            }


            public String getPoints() {
                return mPoints;
            }
        }

        /**
         * One leg: its steps in response order and its distance, either of which may be missing.
         */
        public static class Leg {
            private static final String DISTANCE = "distance";
            private static final String STEPS = "steps";

            private List<Step> mSteps = new ArrayList<>();
            private Distance mDistance;

            public static Leg parseFromJson(Json.Dict dict) {
                Leg leg = new Leg();
                if (dict.containsKey(STEPS)) {
                    Json.Array array = dict.get(STEPS).asArray();
                    if (array != null) {
                        Json.Array.Iterator iterator = array.iterator();
                        while (iterator.hasNext()) {
                            Json.Dict tmp = iterator.next().asDict();
                            if (tmp != null) {
                                leg.mSteps.add(Step.parseFromJson(tmp));
                            }
                        }

                    }
                }
                // Distance stays null when the key is missing or its value is not an object.
                if (dict.containsKey(DISTANCE)) {
                    Json.Dict dist = dict.get(DISTANCE).asDict();
                    if (dist != null) {
                        leg.mDistance = Distance.parseFromJson(dist);
                    }
                }
                return leg;
            }

            public List<Step> getSteps() {
                return mSteps;
            }

            public Distance getDistance() {
                return mDistance;
            }

            public static class Step {
                private static final String END_LOCATION = "end_location";
                private static final String START_LOCATION = "start_location";
                private static final String POLYLINE = "polyline";

                private Location mStartLocation;
                private Location mEndLocation;
                private OverviewPolyLine mPolyline;

                /**
                 * End location and polyline are read only inside the start_location branch, so a
                 * step without start_location comes back with all three fields null.
                 */
                public static Step parseFromJson(Json.Dict dict) {
                    Step step = new Step();
                    if (dict.containsKey(START_LOCATION)) {
                        Json.Dict startLocation = dict.get(START_LOCATION).asDict();
                        if (startLocation != null) {
                            step.mStartLocation = Location.parseFromJson(startLocation);

                        }
                        Json.Dict endLocation = dict.get(END_LOCATION).asDict();
                        if (endLocation != null) {
                            step.mEndLocation = Location.parseFromJson(endLocation);
                        }
                        if (dict.containsKey(POLYLINE)) {
                            Json.Dict polyLineDict = dict.get(POLYLINE).asDict();
                            if (polyLineDict != null) {
                                step.mPolyline = OverviewPolyLine.parseFromJson(polyLineDict);
                            }
                        }
                    }
                    return step;
                }

                public Location getStartLocation() {
                    return mStartLocation;
                }

                public Location getEndLocation() {
                    return mEndLocation;
                }

                public OverviewPolyLine getPolyline() {
                    return mPolyline;
                }


                /**
                 * A missing lat or lng leaves 0.0 in that field.
                 */
                public static class Location {
                    private static final String LATITUDE = "lat";
                    private static final String LONGITUDE = "lng";


                    private double mLat;
                    private double mLng;

                    public static Location parseFromJson(Json.Dict dict) {
                        Location location = new Location();
                        if (dict.containsKey(LATITUDE)) {
                            location.mLat = dict.get(LATITUDE).asDouble();
                        }
                        if (dict.containsKey(LONGITUDE)) {
                            location.mLng = dict.get(LONGITUDE).asDouble();
                        }
                        return location;
                    }

                    public double getLat() {
                        return mLat;
                    }

                    public double getLng() {
                        return mLng;
                    }
                }
            }

            /**
             * Both fields are kept as strings read with asString; either stays null when its key
             * is absent.
             */
            public static class Distance {
                private static final String TEXT = "text";
                private static final String VALUE = "value";

                private String mValue;
                private String mText;

                public static Distance parseFromJson(Json.Dict dict) {
                    Distance distance = new Distance();
                    if (dict.containsKey(VALUE)) {
                        distance.mValue = dict.get(VALUE).asString();
                    }
                    if (dict.containsKey(TEXT)) {
                        distance.mText = dict.get(TEXT).asString();
                    }
                    return distance;
                }

                public String getValue() {
                    return mValue;
                }

                public String getText() {
                    return mText;
                }
            }

        }
    }
}
