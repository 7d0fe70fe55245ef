// Stand-in for osmbonuspack's Road (routing): a route, its length (km) and duration (s).
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {
    public static final int STATUS_INVALID = -1;
    public static final int STATUS_OK = 0;

    public int mStatus = STATUS_INVALID;
    public double mLength;
    public double mDuration;
    public ArrayList<RoadNode> mNodes = new ArrayList<>();
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();
}
