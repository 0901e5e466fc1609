/*
 * Runs each place test against the sample venue in one of two ways: through MapTestHost, whose
 * fragment answers map-object lookups by callback, or through DataTestSdk with its local server,
 * whose start fills the cache and the search store. Answers arrive by callback, so each test
 * collects them in an AtomicReference or a thread-safe list and blocks in waitFor until they are
 * there. The search helpers turn the store's findAsync into a blocking call and reduce the results
 * to a list of titles for comparison. tearDown stops the host and then the SDK after every test.
 */
package com.fenrelio.smart;

import static com.fenrelio.smart.PositioningTestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Places of the sample venue: map objects by local ref through SmartMapFragment, meta queries
 * from the fresh cache or failing without the server, removed places no longer found, the text
 * search and the tag suggestions over the search store the start fills, and the tag translations.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    /**
     * tearDown stops both this and the host after every test, whether or not the test started
     * them.
     */
    private final DataTestSdk sdk = new DataTestSdk();
    private final MapTestHost host = new MapTestHost();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        host.stop();
        sdk.stop();
    }

    @Test
    public void mapObjectIsFoundByLocalRefOrNotFound() throws Exception {
        host.start();
        AtomicReference<String> found = new AtomicReference<>();
        // The callback records the status and title as one string, so a single assertion checks
        // both.
        host.fragment.getMapObject("R-AURORA", "B1", "STATIC",
                (object, status) -> found.set(status + " " + (object != null ? object.getTitle() : null)));
        AtomicReference<String> missing = new AtomicReference<>();
        host.fragment.getMapObject("NO-SUCH-ROOM", "B1", "STATIC",
                (object, status) -> missing.set(status + " " + object));
        // The two lookups run at the same time, and the test waits until both callbacks have
        // answered.
        waitFor(() -> found.get() != null && missing.get() != null);

        assertEquals("SUCCESS Aurora", found.get());
        assertEquals("OBJECT_NOT_FOUND null", missing.get());
    }

    @Test
    public void placesOfASecondBuildingAreFound() throws Exception {
        // Copies the sample venue into a temporary directory, adds building B2 and its two places
        // to the copy, and starts the host on it.
        host.withVenue(withSecondBuilding(PositioningTestSdk.copyVenue(Files.createTempDirectory("venue")))).start();
        // The list is thread-safe because three callbacks add to it while the test thread polls
        // its size.
        List<String> answers = new CopyOnWriteArrayList<>();
        host.fragment.getMapObject("Q-DESK", "B2", "STATIC",
                (object, status) -> answers.add(status + " " + (object != null ? object.getFloorIndex() : null)));
        HashMap<String, Object> seats = new HashMap<>();
        seats.put("seats", 3);
        // Only Q-DESK, as added by withSecondBuilding, carries seats 3, so this lookup should
        // return it.
        host.fragment.getMapObjectByProperties(seats,
                (object, status) -> answers.add(status + " " + (object != null ? object.getLocalRef() : null)));
        host.fragment.getMapObject("Q-ROOM", "B2", "STATIC", (object, status) -> answers.add(status));
        waitFor(() -> answers.size() == 3);

        // A TreeSet sorts the answers, so their arrival order does not matter. "SUCCESS" (Q-ROOM)
        // sorts before "SUCCESS 2" (Q-DESK's floor), which sorts before "SUCCESS Q-DESK" (the
        // lookup by properties).
        assertEquals("[SUCCESS, SUCCESS 2, SUCCESS Q-DESK]", new TreeSet<>(answers).toString());
    }

    @Test
    public void freshCacheAnswersWithoutTheServer() throws Exception {
        startSdk();
        // With the server stopped, every answer below must come from the cache the start filled.
        sdk.stopServer();

        ApiResponse room = DataTestSdk.query(poi("B1", "R-BOREALIS"));
        assertTrue(String.valueOf(room), room.isSuccess());
        assertEquals("Borealis", room.getFeatures().get(0).getTitle());
        ApiResponse building = DataTestSdk.query(new MetaQuery.Builder(context, MetaQuery.QueryType.BUILDINGS).build());
        assertEquals("Harbour House", building.getFeatures().get(0).getTitle());
        // Other buildings' places are not answered.
        assertTrue(DataTestSdk.query(poi("B2", "R-BOREALIS")).getFeatures().isEmpty());
    }

    @Test
    public void removedPlacesAreNoLongerFound() throws Exception {
        startSdk();
        Repository cache = GeoJsonStore.getDataProvider();
        MetaQuery room = poi("B1", "R-BOREALIS");
        MetaQuery buildings = new MetaQuery.Builder(context, MetaQuery.QueryType.BUILDINGS).build();
        // Removes the first feature each query returned; findAll then searches only the cache.
        cache.remove(DataTestSdk.query(room).getFeatures().get(0));
        cache.remove(DataTestSdk.query(buildings).getFeatures().get(0));

        assertTrue(cache.findAll(room).isEmpty());
        assertTrue(cache.findAll(buildings).isEmpty());
    }

    @Test
    public void staleDataWithoutTheServerIsANetworkError() throws Exception {
        sdk.startServer();
        assertNull(sdk.start(context, null));
        // Waits until the start has written the places file before the server is taken away.
        waitFor(() -> FileServices.getPoisFile().exists());
        sdk.stopServer();
        // A stale cache (older than 24 hours) makes the query download again, which fails.
        String url = "http://api.eu.localhost/assets?tags_any=" + SdkConfig.getCurrent().getApiKey();
        FileServices.getFileStore().store(url, null, null, 0, 0);

        ApiResponse assets = DataTestSdk.query(new MetaQuery.Builder(context, MetaQuery.QueryType.BEACONS).build());

        assertFalse(assets.isSuccess());
        assertEquals(104, assets.getStatusCode());
    }

    @Test
    public void textSearchIsSortedByDistanceInTheSetLanguageWithoutNonSearchablePlaces() throws Exception {
        startSdk();
        // Next to Borealis on floor 1.
        SteerLocation here = LocationFactory.create("Fenrelio", 60.16985, 24.93875, "B1", 1);
        // Passing these classes to a query drops the places whose css class is listed.
        String[] hidden = SdkConfig.getCurrent().getNonSearchableCssClasses();

        assertEquals("[Borealis, Aurora]", titles(search(new SearchQuery("meeting").withLanguage("en")
                .withNonSearchableCssClasses(hidden).sortByDistance(here))));
        // A place one floor away counts twice as far: Harbour Cafe (floor 0) is 13 m away, Borealis 20 m.
        SteerLocation between = LocationFactory.create("Fenrelio", 60.16972, 24.93875, "B1", 1);
        // "ee" matches all three places. Harbour Cafe's 13 m on another floor weighs 26 m, so it
        // falls behind Borealis at 20 m.
        assertEquals("[Borealis, Harbour Cafe, Aurora]", titles(search(new SearchQuery("ee").sortByDistance(between))));
        // Without a location the order is by title.
        assertEquals("[Aurora, Borealis]", titles(search(new SearchQuery("meeting").withLanguage("en")
                .withNonSearchableCssClasses(hidden))));
        // The server room's "restricted" tag is not searchable.
        assertEquals("[]", titles(search(new SearchQuery("server").withLanguage("en")
                .withNonSearchableCssClasses(hidden))));
        // Without the hidden classes, the server room is found again.
        assertEquals("[Server room]", titles(search(new SearchQuery("server").withLanguage("en"))));
        // Keywords come from the tags in the query's language.
        assertEquals("[Harbour Cafe]", titles(search(new SearchQuery("kahvi").withLanguage("fi"))));
        // The Finnish keyword matches only when the query's language is Finnish.
        assertEquals("[]", titles(search(new SearchQuery("kahvi").withLanguage("en"))));
    }

    @Test
    public void tagSuggestionRunsItsQuery() throws Exception {
        startSdk();
        SuggestionQuery rooms = suggestion("Meeting rooms");
        assertEquals(SuggestionQuery.TYPE_SHOW_POIS_WITH_TAGS, rooms.getType());

        // A tag suggestion finds the same rooms whatever language is set.
        assertEquals("[Aurora, Borealis]", titles(search(rooms.withLanguage("fi"))));
        // The free-busy answer keeps only the rooms it names.
        assertEquals("[Borealis]", titles(search(rooms.withFreeBusy(new String[]{"R-BOREALIS"}))));
        assertEquals("[Harbour Cafe]", titles(search(suggestion("Coffee").withLanguage("en"))));
    }

    @Test
    public void tagTranslatorTurnsTagsIntoKeywords() throws Exception {
        TagTranslator translator = new TagTranslator(context);
        // The test waits until translating "cafe" gives a non-empty string before it checks exact
        // results.
        waitFor(() -> !translator.translate("en", new String[]{"cafe"}).isEmpty());

        // Each tag is followed by its keywords, all joined with "|". For example, cafe gives
        // cafe|coffee|food, and unknown, which has no entry, stays as it is.
        assertEquals("cafe|coffee|food|unknown", translator.translate("en", new String[]{"cafe", "unknown"}));
        assertEquals("elevator|hissi|stairs|portaat|porraskäytävä|",
                translator.translate("fi", new String[]{"elevator", "stairs"}));
        // An unknown language keeps the tags.
        assertEquals("cafe|wc", translator.translate("xx", new String[]{"cafe", "wc"}));
    }

    /**
     * Starts the server and the SDK and waits until the start has filled the search store with
     * the building and its places.
     */
    private void startSdk() throws Exception {
        sdk.startServer();
        assertNull(sdk.start(context, null));
        // Returns only once the store exists and holds at least 12 entries, so searches in the
        // tests see the whole venue.
        waitFor(() -> SuggestionManager.getStore() != null && SuggestionManager.getStore().count() >= 12);
    }

    /**
     * Adds building B2 (floors -1, 0 and 2) to the venue copy's buildings, and to its places,
     * without ids, a desk on floor 2 and a room on floor -1.
     */
    private static Path withSecondBuilding(Path venue) throws Exception {
        // GeoJSON lists each position as longitude then latitude, and the ring closes by repeating
        // its first point.
        String area = "{\"type\":\"Polygon\",\"coordinates\":[[[24.940,60.1695],[24.941,60.1695],"
                + "[24.941,60.170],[24.940,60.170],[24.940,60.1695]]]}";
        add(venue.resolve("buildings.json"), "{\"type\":\"Feature\",\"id\":\"B2\",\"properties\":{\"localRef\":\"B2\","
                + "\"buildingRef\":\"B2\",\"subType\":\"building\",\"title\":\"Pier House\",\"floorIndexList\":[-1,0,2],"
                + "\"floorNameList\":[\"-1\",\"G\",\"2\"],\"defaultFloor\":0},\"geometry\":" + area + "}");
        // Q-DESK lies on floor 2 with seats 3; the second-building test looks it up by that
        // property.
        add(venue.resolve("pois.json"), "{\"type\":\"Feature\",\"properties\":{\"localRef\":\"Q-DESK\","
                + "\"buildingRef\":\"B2\",\"layerIndex\":2,\"subType\":\"point\",\"title\":\"Quiet desk\","
                + "\"css_class\":\"desk\",\"seats\":3},\"geometry\":{\"type\":\"Point\",\"coordinates\":[24.9405,60.1697]}}");
        // Q-ROOM has no subType or css_class and lies on floor -1, one of B2's listed floors.
        add(venue.resolve("pois.json"), "{\"type\":\"Feature\",\"properties\":{\"localRef\":\"Q-ROOM\",\"buildingRef\":\"B2\","
                + "\"layerIndex\":-1,\"title\":\"Store room\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[24.9405,60.1698]}}");
        return venue;
    }

    /** Appends the feature to the file's FeatureCollection. */
    private static void add(Path file, String feature) throws Exception {
        // Each call rereads and rewrites the whole file, so the two places added to pois.json both
        // stay.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        json.getJSONArray("features").put(new JSONObject(feature));
        Files.write(file, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private MetaQuery poi(String buildingRef, String localRef) {
        // The building ref goes in as the keyword and the local ref as the filter, which is how
        // the cache tests pick one place.
        return new MetaQuery.Builder(context, MetaQuery.QueryType.POINTS_OF_INTEREST)
                .setKeyword(buildingRef)
                .setFilter(localRef)
                .build();
    }

    private static SuggestionQuery suggestion(String title) {
        // Returns the first suggestion whose title matches exactly. A missing title fails the test
        // with an AssertionError, and a match that is not a SuggestionQuery fails with a
        // ClassCastException.
        for (PersonMarker item : SuggestionManager.getSuggestions()) {
            if (item.getTitle().equals(title)) {
                return (SuggestionQuery) item;
            }
        }
        throw new AssertionError("no suggestion " + title);
    }

    private static List<PersonMarker> search(Query query) throws InterruptedException {
        AtomicReference<List<PersonMarker>> results = new AtomicReference<>();
        // The raw List from the callback is stored as PersonMarker items without a check.
        SuggestionManager.getStore().findAsync(query, new QueryCallback() {
            @Override
            public void onResults(Query q, List results1) {
                results.set(results1);
            }
        });
        // An empty result still ends the wait, since only null means that no answer has come yet.
        waitFor(() -> results.get() != null);
        return results.get();
    }

    private static String titles(List<PersonMarker> markers) {
        List<String> titles = new ArrayList<>();
        for (PersonMarker marker : markers) {
            titles.add(marker.getTitle());
        }
        // ArrayList's toString gives "[A, B]", or "[]" when empty, which is the form the
        // assertions compare.
        return titles.toString();
    }
}
