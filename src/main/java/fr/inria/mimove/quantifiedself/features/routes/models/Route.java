package fr.inria.mimove.quantifiedself.features.routes.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One computed route: its points, duration in seconds, length in metres and type ("google" for
 * the shortest, "noise" for the quietest, "aqi" for the least polluted).
 */
public class Route {
	private List<LatLng> positions;
	/**
	 * Duration is in seconds and distance in metres, both as whole numbers.
	 */
	private int duration;
	private int distance;
	private String routeType;

	/**
	 * The list is kept as passed, not copied, so later changes made to it show through
	 * getPositions.
	 */
	public Route(List<LatLng> positions, int duration, int distance, String routeType) {
		this.positions = positions;
		this.duration = duration;
		this.distance = distance;
		this.routeType = routeType;
	}

	public List<LatLng> getPositions() {
		return positions;
	}

	public int getDuration() {
		return duration;
	}

	public int getDistance() {
		return distance;
	}

	public String getRouteType() {
		return routeType;
	}
}
