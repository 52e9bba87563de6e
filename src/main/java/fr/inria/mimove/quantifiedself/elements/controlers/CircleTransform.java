package fr.inria.mimove.quantifiedself.elements.controlers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation drawing the loaded icon centred on a disc of the given colour. The disc
 * is half as wide again as the icon's larger side, so the icon keeps a margin.
 */
public class CircleTransform implements Transformation {

    private final int color;

    public CircleTransform(int color) {
        this.color = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A 40×20 icon gives a 60 px disc, and the icon is drawn at (10, 20).
        int size = Math.round(Math.max(source.getWidth(), source.getHeight()) * 1.5f);
        // ARGB_8888 keeps the corners outside the disc transparent.
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint disc = new Paint();
        disc.setColor(color);
        disc.setAntiAlias(true);
        disc.setStyle(Paint.Style.FILL);
        // The radius is half the size, so the disc touches all four edges.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, disc);
        canvas.drawBitmap(source, (size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f,
                new Paint(Paint.FILTER_BITMAP_FLAG));

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return result;
    }

    /**
     * Picasso caches transformed images by this key, so it carries the colour.
     */
    @Override
    public String key() {
        // Two instances with different colours must never share a cached image.
        return "circle(color=" + Integer.toHexString(color) + ")";
    }
}
