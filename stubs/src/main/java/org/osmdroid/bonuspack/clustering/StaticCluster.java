// Stand-in for osmbonuspack's StaticCluster (clustering): markers grouped around a position.
package org.osmdroid.bonuspack.clustering;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;

public class StaticCluster {
    protected final ArrayList<Marker> mItems = new ArrayList<>();
    protected GeoPoint mCenter;
    protected Marker mMarker;

    public StaticCluster(GeoPoint center) {
        mCenter = center;
    }

    /**
     * Returns nothing in this stub, unlike osmbonuspack, whose add returns the list's boolean
     * result.
     */
    public void add(Marker marker) {
        mItems.add(marker);
    }

    public int getSize() {
        return mItems.size();
    }

    public Marker getItem(int index) {
        return mItems.get(index);
    }

    public GeoPoint getPosition() {
        return mCenter;
    }

    public void setMarker(Marker marker) {
        mMarker = marker;
    }

    public Marker getMarker() {
        return mMarker;
    }
}
