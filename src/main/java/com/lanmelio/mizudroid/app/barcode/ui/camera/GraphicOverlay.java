/*
 * Draws a set of graphics over a camera preview and scales preview coordinates to the view's size.
 * Any thread can add, remove or clear graphics under the shared lock, and each change calls
 * postInvalidate so that onDraw repaints. setCameraInfo supplies the preview size and facing.
 * onDraw derives the scale factors from those values and the canvas size, then draws every graphic
 * while still holding the lock. Graphic subclasses use translateX and the overlay's factors to
 * place their drawing.
 */
package com.lanmelio.mizudroid.app.barcode.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    public final Object lock = new Object();
    public int previewWidth;
    public float widthScaleFactor = 1.0f;
    public int previewHeight;
    public float heightScaleFactor = 1.0f;
    public int facing = 0;
    /**
     * A HashSet ignores duplicate adds and draws its graphics in no fixed order.
     */
    public Set<T> graphics = new HashSet<>();

    public static abstract class Graphic {
        public GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);


        // Mirrors the x coordinate for the front camera (facing == 1)
        public float translateX(float x) {
            if (overlay.facing == 1) {
                // Example: view width 1080, factor 1.5, x 100 gives 1080 - 150 = 930.
                return overlay.getWidth() - (x * overlay.widthScaleFactor);
            } else {
                return x * overlay.widthScaleFactor;
            }
        }

    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate is safe to call off the UI thread, and it runs after the lock is
        // released.
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public List<T> getGraphics() {
        synchronized (lock) {
            // Returns a copy, so the caller can iterate without holding the lock while other
            // threads change the set.
            return new Vector<>(graphics);
        }
    }

    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return heightScaleFactor;
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // While the preview size is unset (zero), the division is skipped and the factors keep
            // their last values, 1.0 at first. Example: canvas width 1080 and preview width 720
            // give a width factor of 1.5.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                widthScaleFactor = (float) canvas.getWidth() / (float) previewWidth;
                heightScaleFactor = (float) canvas.getHeight() / (float) previewHeight;
            }

            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

}
