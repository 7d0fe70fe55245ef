// Stand-in for osmbonuspack's RadiusMarkerClusterer (clustering): an overlay that groups its
// markers lying within a screen radius (pixels) and draws one cluster marker per group.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.Iterator;

public class RadiusMarkerClusterer extends Overlay {
    protected int mRadiusInPixels = 100;
    protected final ArrayList<Marker> mItems = new ArrayList<>();
    protected ArrayList<StaticCluster> mClusters = new ArrayList<>();
    protected Bitmap mClusterIcon;
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double mLastZoomLevel = -1;

    public RadiusMarkerClusterer(Context ctx) {
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(15 * ctx.getResources().getDisplayMetrics().density);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    public ArrayList<Marker> getItems() {
        return mItems;
    }

    public void setIcon(Bitmap icon) {
        mClusterIcon = icon;
    }

    public Paint getTextPaint() {
        return mTextPaint;
    }

    /** Forces the markers to be grouped again on the next draw. */
    public void invalidate() {
        mLastZoomLevel = -1;
    }

    /**
     * Groups markers at every zoom level, whereas the library clusterer stops grouping above its
     * maximum clustering zoom (17 by default) and then shows each marker on its own.
     */
    protected ArrayList<StaticCluster> clusterer(MapView mapView) {
        ArrayList<StaticCluster> clusters = new ArrayList<>();
        ArrayList<Marker> rest = new ArrayList<>(mItems);
        Projection pj = mapView.getProjection();
        Point a = new Point(), b = new Point();
        while (!rest.isEmpty()) {
            Marker first = rest.remove(0);
            StaticCluster cluster = new StaticCluster(first.getPosition());
            cluster.add(first);
            pj.toPixels(first.getPosition(), a);
            for (Iterator<Marker> it = rest.iterator(); it.hasNext(); ) {
                Marker m = it.next();
                pj.toPixels(m.getPosition(), b);
                if (Math.hypot(a.x - b.x, a.y - b.y) <= mRadiusInPixels) {
                    cluster.add(m);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    /** The cluster icon with the number of markers written in its centre. */
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        Marker m = new Marker(mapView);
        m.setPosition(cluster.getPosition());
        m.setInfoWindow(null);
        m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        Bitmap icon = mClusterIcon.copy(Bitmap.Config.ARGB_8888, true);
        float y = icon.getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        new Canvas(icon).drawText(String.valueOf(cluster.getSize()), icon.getWidth() / 2f, y, mTextPaint);
        m.setIcon(new BitmapDrawable(mapView.getContext().getResources(), icon));
        return m;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        double zoom = mapView.getZoomLevelDouble();
        if (zoom != mLastZoomLevel) {
            mClusters = clusterer(mapView);
            for (StaticCluster cluster : mClusters) {
                cluster.setMarker(cluster.getSize() > 1 ? buildClusterMarker(cluster, mapView) : cluster.getItem(0));
            }
            mLastZoomLevel = zoom;
        }
        for (StaticCluster cluster : mClusters) {
            cluster.getMarker().draw(canvas, mapView, false);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        for (int i = mClusters.size() - 1; i >= 0; i--) {
            if (mClusters.get(i).getMarker().onSingleTapConfirmed(e, mapView)) {
                return true;
            }
        }
        return false;
    }
}
