// Stand-in for the Google Maps v1 add-on's MapView, which no registry serves: draws no tiles,
// but keeps a center and zoom and works out spans and pixel positions the way the map does (a
// world 256 * 2^zoom pixels wide, linear in latitude).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	public interface Projection {
		Point toPixels(GeoPoint in, Point out);
	}

	int zoom = 1;
	private final GeoPoint center = new GeoPoint(0, 0);
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	private double microDegreesPerPixel() {
		return 360E6 / (256.0 * (1 << zoom));
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() * microDegreesPerPixel());
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() * microDegreesPerPixel());
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				double perPixel = microDegreesPerPixel();
				out.x = getWidth() / 2 + (int) ((in.getLongitudeE6() - center.getLongitudeE6()) / perPixel);
				out.y = getHeight() / 2 - (int) ((in.getLatitudeE6() - center.getLatitudeE6()) / perPixel);
				return out;
			}
		};
	}
}
