// Stand-in for osmbonuspack's RoadNode (routing): one waypoint of a Road with its instruction.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

/**
 * Holds only location and instructions, unlike osmbonuspack's RoadNode, which also has maneuver
 * type, length and duration.
 */
public class RoadNode {
    public GeoPoint mLocation;
    public String mInstructions;
}
