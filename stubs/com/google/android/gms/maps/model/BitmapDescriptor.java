// Stand-in for Google Maps' BitmapDescriptor (not served on Maven Central): a marker image, either
// a drawable resource or a pin of one hue.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public final class BitmapDescriptor {
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The image to draw, at least 8 dp wide and high. */
    @SuppressWarnings("deprecation")
    public Drawable getDrawable(Context context) {
        Drawable d;
        if (resourceId != 0) {
            d = context.getResources().getDrawable(resourceId);
        } else {
            // A plain circle, unlike the teardrop pin that Google Maps draws.
            ShapeDrawable pin = new ShapeDrawable(new OvalShape());
            pin.getPaint().setColor(Color.HSVToColor(new float[] {hue, 1f, 1f}));
            d = pin;
        }
        int min = Math.round(8 * context.getResources().getDisplayMetrics().density);
        int side = Math.round(24 * context.getResources().getDisplayMetrics().density);
        int w = d.getIntrinsicWidth() >= min ? d.getIntrinsicWidth() : side;
        int h = d.getIntrinsicHeight() >= min ? d.getIntrinsicHeight() : side;
        d.setBounds(0, 0, w, h);
        return d;
    }
}
