// Stand-in for Google Maps v1's Overlay: nothing is drawn; onTap(GeoPoint, MapView) is the way to tap it.
package com.google.android.maps;

public abstract class Overlay {
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
