/*
 * Sums step durations for a whole route leg, or from a given step onward; a null leg gives 0.
 */
package com.fenrelio.smart;

import java.util.List;

final class RouteUtils {

  public static double routeDuration(RouteLeg route) {
    if (route != null) {
      return durationFrom(route.getSteps(), null);
    }
    return 0;
  }

  /**
   * Steps before from's index are skipped; if from is null or not in the list, indexOf gives -1
   * and every step counts. Example: durations 10, 20, 30 from the second step give 50.
   */
  public static double durationFrom(List<RouteStep> steps, RouteStep from) {
    int fromIndex = steps.indexOf(from);
    double duration = 0;
    for (int i = 0; i < steps.size(); i++) {
      if (i >= fromIndex) {
        duration += steps.get(i).getDuration();
      }
    }
    return duration;
  }

}
