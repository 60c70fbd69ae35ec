/*
 * Keeps one process-wide list of aerodromes behind a lazily created singleton and looks up an
 * entry by coordinates, returning it as JSON. The constructor starts the list empty, but
 * setAerodromes can replace it with null, which the lookup checks for.
 */
package com.ixbenix.rsda.cache;

import com.google.gson.Gson;
import com.ixbenix.rsda.json.Aerodromes;

import java.util.ArrayList;

public class CurrentServerResponse {
	private ArrayList<Aerodromes> aerodromes;
	private static CurrentServerResponse instance;

	private CurrentServerResponse() {
		this.setAerodromes(new ArrayList<Aerodromes>());
	}

	public static CurrentServerResponse getInstance() {
		if (instance == null) {
			instance = new CurrentServerResponse();
		}
		return (instance);
	}

	public ArrayList<Aerodromes> getAerodromes() {
		return aerodromes;
	}


	public void setAerodromes(ArrayList<Aerodromes> aerodromes) {
		this.aerodromes = aerodromes;
	}


	/**
	 * Returns the first entry whose latitude and longitude are each within 0.000001 of the
	 * arguments, or null if none match.
	 */
	public String getAerdromesData(double latitude, double longitude) {
		if (getAerodromes() != null) {
			for (Aerodromes aerodromes : getAerodromes()) {
				if (Math.abs(aerodromes.getLatitude() - latitude) < 0.000001
						&& Math.abs(aerodromes.getLongitude() - longitude) < 0.000001) {
					return new Gson().toJson(aerodromes);
				}
			}
		}
		return null;
	}
}
