/*
 * Computes rectangles and matrices between a drawable's coordinates and a view's coordinates with
 * android.graphics.Matrix.
 */
package com.brarania.common.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

public class MatrixUtil {
    public static Rect getCenterClip(Rect viewRect, Rect drawableRect) {
        Matrix matrix = new Matrix();

        RectF src = new RectF(drawableRect);
        RectF goal = new RectF(viewRect);
        matrix.setRectToRect(src, goal, Matrix.ScaleToFit.CENTER);

        // The image first fits inside the view, then is scaled up by the ratio of the aspect
        // ratios around the view center so it covers the view; the inverse maps the view back onto
        // the visible part of the drawable. Example: drawable 200x100 and view 0,0,100,100 give
        // scale 2 and a clip of 50,0,150,100.
        float wscale = src.width() / goal.width();
        float hscale = src.height() / goal.height();
        float scale;
        
        // change matrix
        if (wscale > hscale) {
            scale = wscale / hscale;
        } else {
            scale = hscale / wscale;
        }
        
        matrix.postScale(scale, scale, goal.width() / 2, goal.height() / 2);

        // invert the transformed matrix
        Matrix inverse = new Matrix();
        matrix.invert(inverse);

        // map viewRect with new matrix to get clip area rect
        RectF result = new RectF();
        inverse.mapRect(result, goal);

        Rect retRect = new Rect((int) result.left, (int) result.top, (int) result.right,
                (int) result.bottom);

        return retRect;
    }
    
    
    public static Rect getClipRectFromImageView(ImageView imgView) {
        Rect viewRect = new Rect(0, 0, imgView.getWidth(), imgView.getHeight());

        Matrix inverse = new Matrix();
        // Inverting the view's image matrix maps the view bounds back into drawable coordinates,
        // giving the part now visible; the int casts drop fractions.
        imgView.getImageMatrix().invert(inverse);
        
        RectF result = new RectF();
        inverse.mapRect(result, new RectF(viewRect));
        return new Rect((int) result.left, (int) result.top, (int) result.right, (int) result.bottom);
    }
    
    public static Matrix getMatrix4Rect2Rect(Rect drawableRect, Rect viewRect) {
        Matrix matrix = new Matrix();

        RectF src = new RectF(drawableRect);
        RectF goal = new RectF(viewRect);
        matrix.setRectToRect(src, goal, Matrix.ScaleToFit.CENTER);

        return matrix;
    }
    
}
