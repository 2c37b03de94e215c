// Stand-in for the Google Maps v1 add-on's MapController, which no registry serves: sets the
// zoom of its MapView.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
	}
}
