/*
 * Draws a NetworkImageView's loaded bitmap as a filled circle. onDraw scales the bitmap to cover
 * the padded content area, centres it with a shader matrix, and paints a circle whose diameter is
 * the content area's smaller side through that shader.
 */
package com.symerix.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * {@link NetworkImageView} que dibuja su imagen recortada en un círculo (fotos de perfil).
 * Las imágenes que no son bitmap se dibujan tal cual.
 */
public class CircularNetworkImageView extends NetworkImageView {

    /**
     * Reused across draws; only the shader is rebuilt each time, so a newly loaded bitmap is
     * picked up on the next draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();

    public CircularNetworkImageView(Context context) {
        super(context);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Non-bitmap drawables, a drawable without a bitmap and an unmeasured view all fall back
        // to the normal ImageView drawing.
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null
                || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        // The bitmap is scaled to cover the view (center crop) and painted through a circle.
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The larger ratio wins, so the bitmap covers both sides. With a 100x100 content area, no
        // padding and a 200x100 bitmap, scale = max(0.5, 1.0) = 1 and dx = (100 - 200) / 2 = -50,
        // so the middle 100 columns land in the view.
        float scale = Math.max(width / bitmap.getWidth(), height / bitmap.getHeight());
        float dx = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f;
        float dy = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f;

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(dx, dy);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);

        float radius = Math.min(width, height) / 2f;
        canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, paint);
    }
}
