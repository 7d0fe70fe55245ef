// Stand-in for Google Maps' GoogleMap (map renderer): nothing to render, camera moves are ignored.
package com.google.android.gms.maps;

public class GoogleMap {
    public void animateCamera(CameraUpdate update) {
    }
}
