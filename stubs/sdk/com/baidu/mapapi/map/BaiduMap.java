/*
 * Stand-in for the Baidu map SDK's BaiduMap (the map behind a MapView; a renderer): a plain stand-in,
 * not the vendor's code. It draws nothing; it keeps the map status (centre, zoom), the overlays added,
 * the info window shown, the "my location" data and the listeners set.
 *
 * A change of status (setMapStatus / animateMapStatus) that really moves or zooms the map calls the
 * status-change listener (start, change, finish), as a finished pan or zoom would; one that changes
 * nothing calls nothing.
 *
 * Stand-in only, since nothing is drawn to tap on: getMarkers() lists the markers on the map,
 * getInfoWindow() gives the window shown, and performMarkerClick does what a tap on a marker does.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	// The map starts at 0,0, zoom 12, until told otherwise.
	private MapStatus status = new MapStatus(new LatLng(0, 0), 12f);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private InfoWindow infoWindow;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private OnMapClickListener mapClickListener;
	private OnMapStatusChangeListener statusChangeListener;
	private OnMarkerClickListener markerClickListener;

	BaiduMap() {
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMapStatus(MapStatusUpdate update) {
		MapStatus next = update.applyTo(status);
		if (next.target.latitude == status.target.latitude
				&& next.target.longitude == status.target.longitude && next.zoom == status.zoom) {
			return;
		}
		MapStatus previous = status;
		status = next;
		// All three calls run before setMapStatus returns, while the SDK's renderer makes them as
		// the move runs, after the call has returned.
		if (statusChangeListener != null) {
			statusChangeListener.onMapStatusChangeStart(previous);
			statusChangeListener.onMapStatusChange(status);
			statusChangeListener.onMapStatusChangeFinish(status);
		}
	}

	/** Same as setMapStatus: there is no animation to show. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlays.add(overlay);
		return overlay;
	}

	/** Takes every overlay and the info window off the map. */
	public void clear() {
		overlays.clear();
		infoWindow = null;
	}

	/** Stand-in only: the markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		List<Marker> markers = new ArrayList<Marker>();
		for (Overlay overlay : overlays) {
			if (overlay instanceof Marker) {
				markers.add((Marker) overlay);
			}
		}
		return markers;
	}

	/** Shows the window, replacing any shown; null hides it. */
	public void showInfoWindow(InfoWindow infoWindow) {
		this.infoWindow = infoWindow;
	}

	/** Stand-in only: the info window shown, or null. */
	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** Moves the "my location" point; kept only while the location layer is enabled. */
	public void setMyLocationData(MyLocationData data) {
		if (myLocationEnabled) {
			myLocationData = data;
		}
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** Stand-in only: a tap on a marker of this map. Returns what the listener returned (false if none). */
	public boolean performMarkerClick(Marker marker) {
		if (!overlays.contains(marker) || markerClickListener == null) {
			return false;
		}
		return markerClickListener.onMarkerClick(marker);
	}
}
