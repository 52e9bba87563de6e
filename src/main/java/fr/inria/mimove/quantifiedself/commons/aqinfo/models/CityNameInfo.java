/*
 * Wraps a list of string maps, one per city, and finds a name by matching a map's "id" entry and
 * then reading the entry keyed by a language code. The one-argument form takes the language from
 * the device locale, using "fr" for French and "en" for every other language.
 */
package fr.inria.mimove.quantifiedself.commons.aqinfo.models;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CityNameInfo {
	private List<HashMap<String, String>> cities = null;

	public CityNameInfo() {

	}

	public void setCities(List<HashMap<String, String>> lst) {
		this.cities = lst;
	}

	/**
	 * Returns the first match's value, or null when the list, id or language is null, no map has
	 * that id, or the matching map lacks the language key.
	 */
	public String getCityName(String id, String language) {
		if (this.cities == null) {
			return null;
		}

		if (id == null || language == null) {
			return null;
		}

		String name = null;
		for (HashMap<String, String> city : cities) {
			if (id.equals(city.get("id"))) {
				name = city.get(language);
				break;
			}
		}

		return name;
	}

	public String getCityName(String id) {

		String language = Locale.getDefault().getLanguage().toLowerCase();
		if (!language.equals("fr")) {
			language = "en";
		}

		if (this.cities == null) {
			return null;
		}

		if (id == null || language == null) {
			return null;
		}

		String name = null;
		for (HashMap<String, String> city : cities) {
			if (id.equals(city.get("id"))) {
				name = city.get(language);
				break;
			}
		}

		return name;
	}
}
