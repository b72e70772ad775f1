/*
 * Copies the canvas's maximum bitmap width and height into the shared TextureLimits fields on the
 * first hardware-accelerated draw.
 */
package net.mivorio.dev459376.app636516;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

@SuppressWarnings("UnusedDeclaration")
public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // A LinearLayout skips onDraw by default, so without this the limits would never be read.
        setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if(canvas.isHardwareAccelerated()){
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
		}
		// Drawing is turned off after the first onDraw even if the canvas was not
		// hardware-accelerated, so later frames skip this work.
		setWillNotDraw(true);
	}
}
