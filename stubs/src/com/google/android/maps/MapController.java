// Stand-in for Google Maps v1's MapController: changes the centre and zoom kept by its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
	}

	public void setZoom(int zoomLevel) {
		map.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
	}

	// Picks the closest zoom at which both spans (microdegrees) fit in the view.
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int z = MapView.MAX_ZOOM;
		while (z > MapView.MIN_ZOOM && (map.latitudeSpanAt(z) < latSpanE6 || map.longitudeSpanAt(z) < lonSpanE6)) {
			z--;
		}
		map.zoom = z;
	}

	// Zooms in one level, keeping the point under pixel (x, y) in place.
	public void zoomInFixing(int x, int y) {
		if (map.zoom >= MapView.MAX_ZOOM) {
			return;
		}
		double dx = x - map.widthPx() / 2.0;
		double dy = y - map.heightPx() / 2.0;
		double lat = map.center.getLatitudeE6() - dy * map.latE6PerPixel(map.zoom) / 2;
		double lon = map.center.getLongitudeE6() + dx * MapView.lonE6PerPixel(map.zoom) / 2;
		map.center = new GeoPoint((int) Math.round(lat), (int) Math.round(lon));
		map.zoom++;
	}
}
