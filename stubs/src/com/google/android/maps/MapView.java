// Stand-in for Google Maps v1's MapView: no tiles are fetched or drawn. It keeps the centre, the zoom
// level (1 to 21) and the overlays, and works out spans from its size in pixels (the screen size until
// it is laid out) at 256 px per world width at zoom 0, doubling with each level.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MIN_ZOOM;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setSatellite(boolean on) {
		// nothing is drawn, so the map mode changes nothing
	}

	public int getLatitudeSpan() {
		return latitudeSpanAt(zoom);
	}

	public int getLongitudeSpan() {
		return longitudeSpanAt(zoom);
	}

	int widthPx() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	int heightPx() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	// Microdegrees of longitude per pixel at zoom level z.
	static double lonE6PerPixel(int z) {
		return 360e6 / (256.0 * Math.pow(2, z));
	}

	// Microdegrees of latitude per pixel at zoom level z around the current centre.
	double latE6PerPixel(int z) {
		return lonE6PerPixel(z) * Math.cos(Math.toRadians(center.getLatitudeE6() / 1e6));
	}

	int longitudeSpanAt(int z) {
		return (int) Math.round(Math.min(360e6, widthPx() * lonE6PerPixel(z)));
	}

	int latitudeSpanAt(int z) {
		return (int) Math.round(Math.min(180e6, heightPx() * latE6PerPixel(z)));
	}
}
