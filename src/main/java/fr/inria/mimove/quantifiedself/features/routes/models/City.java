package fr.inria.mimove.quantifiedself.features.routes.models;

import java.util.Locale;
import java.util.Map;

/**
 * A city where routes are computed, as one element of the aq/getCityList result. The field names
 * are the JSON keys, for example:
 * {"id":"paris","name":{"en":"Paris","fr":"Paris"},"credits":{"en":["..."],"fr":["..."]},
 * "topleft":{"lat":48.91,"lng":2.22},"bottomright":{"lat":48.81,"lng":2.47}}
 */
public class City {

	/**
	 * A corner of the city's bounding box.
	 */
	public static class LatLngPoint {
		private double lat;
		private double lng;

		public double getLat() {
			return lat;
		}

		public double getLng() {
			return lng;
		}
	}

	/**
	 * The field names are the JSON keys, so a renamed field no longer matches its key.
	 */
	private String id;
	private Map<String, String> name;
	private Map<String, String[]> credits;
	private LatLngPoint topleft;
	private LatLngPoint bottomright;

	public String getId() {
		return id;
	}

	/**
	 * The name in French on French devices, in English otherwise; null when missing.
	 */
	public String getNameLocale() {
		return name == null ? null : name.get(getLanguage());
	}

	/**
	 * The credits in the device language (French or English); empty when missing.
	 */
	public String[] getCreditsLocale() {
		String[] localized = credits == null ? null : credits.get(getLanguage());
		// Gives a new empty array when the language is missing, so callers can loop without a null
		// check.
		return localized == null ? new String[0] : localized;
	}

	public LatLngPoint getTopleft() {
		return topleft;
	}

	public LatLngPoint getBottomright() {
		return bottomright;
	}

	private static String getLanguage() {
		// Any language but French maps to "en", e.g. "de" or "es"; only these two keys are looked
		// up in name and credits.
		String language = Locale.getDefault().getLanguage().toLowerCase();
		if (!language.equals("fr")) {
			language = "en";
		}
		return language;
	}
}
