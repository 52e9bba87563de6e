package fr.inria.mimove.quantifiedself.features.routes.models;

import android.graphics.drawable.Drawable;

/**
 * One row of the city spinner: the city id (null for the hint row), an optional icon and the
 * text shown.
 */
public class CitySpinnerRow {
	/**
	 * A null id marks the hint row, which stands for no city.
	 */
	private String id;
	private Drawable icon;
	private String text;

	/**
	 * The icon may be null for rows without one.
	 */
	public CitySpinnerRow(String id, Drawable icon, String text) {
		this.id = id;
		this.icon = icon;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * 0, as the rows carry a drawable or no icon.
	 */
	public int getIconId() {
		return 0;
	}

	public String getText() {
		return text;
	}
}
