// Stand-in for osmbonuspack's GraphHopperRoadManager (GraphHopper routing web service, not
// reachable): straight legs between the waypoints at a fixed driving speed.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class GraphHopperRoadManager extends RoadManager {
    static final double SPEED_KMH = 40.0;

    /**
     * Both arguments are ignored, whereas the real manager sends the key to the service.
     */
    public GraphHopperRoadManager(String apiKey, boolean alternateRoutes) {
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        Road road = new Road();
        for (int i = 0; i < waypoints.size(); i++) {
            GeoPoint p = waypoints.get(i);
            RoadNode node = new RoadNode();
            node.mLocation = p;
            if (i == 0) {
                node.mInstructions = "Salida";
            } else {
                double km = waypoints.get(i - 1).distanceToAsDouble(p) / 1000.0;
                road.mLength += km;
                node.mInstructions = String.format("Seguir %.0f m hasta el punto %d", km * 1000.0, i);
            }
            road.mNodes.add(node);
            road.mRouteHigh.add(p);
        }
        road.mDuration = road.mLength / SPEED_KMH * 3600.0;
        if (waypoints.size() >= 2) {
            road.mStatus = Road.STATUS_OK;
        }
        return road;
    }
}
