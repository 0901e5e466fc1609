/*
 * Keeps a set of live person markers in step with messages from LiveManager. start subscribes;
 * each onMessage drops all current persons and adds those parsed from a GeoJSON feature
 * collection; stop unsubscribes and drops them. Every marker is added to and removed from
 * SuggestionManager's store together with subscribedMarkers. Building and level names are looked
 * up in the levels list passed to the constructor.
 */
package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PersonFeatureLoader implements ActionListener, DataSubscriber {

  /**
   * Iteration runs over a snapshot, which lets clearPersons remove items while looping.
   */
  private CopyOnWriteArraySet<PersonMarker> subscribedMarkers = new CopyOnWriteArraySet<>();
  private List<VenueFeature> levels;

  PersonFeatureLoader(List<VenueFeature> levels) {
    this.levels = levels;
  }

  /**
   * Features whose subType is not "person" are skipped. A feature missing "properties" or
   * "subType" throws JSONException and aborts the whole message.
   */
  private List<PersonMarker> parsePersons(String json) throws JSONException {
    List<PersonMarker> features = new ArrayList<>();
    JSONObject jsonObj = new JSONObject(json);
    JSONArray featuresArray = jsonObj.getJSONArray("features");
    for (int i = 0; i < featuresArray.length(); i++) {
      PersonMarker person = null;
      String subType = featuresArray.getJSONObject(i).getJSONObject("properties").getString("subType");
      if (subType.compareTo("person") == 0) {
        person = parsePerson(featuresArray.getJSONObject(i));
      } else {
        continue;
      }
      features.add(person);
    }

    return features;
  }

  private void clearPersons() {
    for (PersonMarker item : subscribedMarkers) {
      subscribedMarkers.remove(item);
      SuggestionManager.getStore().remove(item);
    }
  }

  @Override
  public void start() {
    LiveManager.getInstance().subscribe(this);
  }

  @Override
  public void stop() {
    LiveManager.getInstance().unsubscribe(this);
    clearPersons();
  }

  private void addPerson(PersonMarker item) {
    subscribedMarkers.add(item);
    SuggestionManager.getStore().add(item);
  }

  @Override
  public void onMessage(String json) {
    try {
      // Persons are removed before parsing, so a malformed message leaves no persons at all.
      clearPersons();
      for (PersonMarker feature : parsePersons(json)) {
        addPerson(feature);
      }
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  /**
   * Status messages are ignored.
   */
  @Override
  public void onStatus(String json) {

  }

  private PersonMarker parsePerson(JSONObject f) throws JSONException {
      JSONObject properties = f.getJSONObject("properties");
      String title = properties.getString("title");
      int levelIndex = properties.getInt("layerIndex");
      String buildingRef = properties.getString("buildingRef");
      String id = f.getString("id");
      JSONObject geometry = f.getJSONObject("geometry");
      // GeoJSON coordinates are ordered [longitude, latitude]
      JSONArray coords = geometry.getJSONArray("coordinates");
      // Example: coordinates [24.94, 60.17] give lat 60.17 and lng 24.94.
      double lat = coords.getDouble(1);
      double lng = coords.getDouble(0);
      // If no level entry has this building ref, the building and level names stay null.
      VenueFeature foundLevel = findLevel(buildingRef, levels);
      String buildingName = null;
      String levelName = null;
      if (foundLevel != null) {
        buildingName = foundLevel.getBuildingName();
        levelName = levelName(levelIndex, foundLevel);
      }

      return new PersonMarkerBuilder()
          .setId(id)
          .setLocation(LocationFactory.create("live", lat, lng, buildingRef, levelIndex))
          .setTitle(title)
          .setLevelName(levelName)
          .setBuildingName(buildingName)
          .setIcon(R.drawable.ic_sp_live_user)
          .setType(6)
          .build();
  }

  /**
   * Returns the first feature whose building ref equals the given one, or null.
   */
  private static VenueFeature findLevel(String buildingRef, List<VenueFeature> features) {
    VenueFeature foundLevel = null;
    for (VenueFeature f : features) {
      String ref = f.getBuildingRef();
      if (buildingRef.equals(ref)) {
        foundLevel = f;
        break;
      }
    }
    return foundLevel;
  }

  /**
   * Level indexes and names are parallel arrays. Example: indexes [0, 1, 2] and names ["G", "1",
   * "2"] with levelIndex 1 give "1"; an index not listed gives null.
   */
  private static String levelName(int levelIndex, VenueFeature f) {
    String levelName = null;
    int[] levels = f.getLevelIndexes();
    String[] names = f.getLevelNames();
    for (int i = 0; i < levels.length; i++) {
      if (levelIndex == levels[i]) {
        levelName = names[i];
        break;
      }
    }
    return levelName;
  }
}
