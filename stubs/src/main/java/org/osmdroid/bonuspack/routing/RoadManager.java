// Stand-in for osmbonuspack's RoadManager (routing): road source and its overlay builder.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public abstract class RoadManager {
    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    public static Polyline buildRoadOverlay(Road road, int color, float width) {
        Polyline line = new Polyline();
        line.getOutlinePaint().setColor(color);
        line.getOutlinePaint().setStrokeWidth(width);
        line.setPoints(road.mRouteHigh);
        return line;
    }
}
