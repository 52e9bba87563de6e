package fr.inria.mimove.quantifiedself.features.routes.models;

import android.graphics.drawable.Drawable;

/**
 * One row of the route end-point spinners: an action id (the SPINNER_* ids), an icon resource
 * and the text shown.
 */
public class RouteSpinnerRow {
	/**
	 * Matched against the SPINNER_* action ids. The icon comes only from iconId, a drawable
	 * resource id, since getIcon is always null.
	 */
	private long id;
	private int iconId;
	private String text;

	public RouteSpinnerRow(long id, int iconId, String text) {
		this.id = id;
		this.iconId = iconId;
		this.text = text;
	}

	public long getId() {
		return id;
	}

	/**
	 * Null: the rows give their icon as a resource id.
	 */
	public Drawable getIcon() {
		return null;
	}

	public int getIconId() {
		return iconId;
	}

	public String getText() {
		return text;
	}
}
