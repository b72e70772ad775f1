/*
 * LinearLayout that draws a scrim drawable over the system window insets it consumes. Insets come
 * in through fitSystemWindows, which enables drawing. draw then covers the top and bottom edges at
 * full width and the left and right edges between them, on top of the children. With no insets
 * yet, nothing extra is drawn.
 */
package net.mivorio.dev459376.app636516;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

	private Drawable scrimDrawable;

	private Rect insets;

	private Rect scratchBounds = new Rect();

	private InsetsCallback insetsCallback;



	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}



	/**
	 * Reads the same styleable as the frame variant, taking its first attribute as the drawable.
	 * Drawing is off until insets arrive.
	 */
	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				ResourceIds.Styleables.ScrimInsetsFrameLayout, defStyle, 0);
		if (typedArray != null) {
			scrimDrawable = typedArray.getDrawable(0);
			typedArray.recycle();

			setWillNotDraw(true);
		}
	}


	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		// Example: in a 720 by 1280 view with insets top 48, right 96, bottom 0, left 0, the top
		// strip is (0,0,720,48) and the right strip is (624,48,720,1280). The bottom strip
		// (0,1280,720,1280) and the left strip (0,48,0,1280) are empty.
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Translating by the scroll offset pins the strips to the visible edges while the
			// content scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scratchBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scratchBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			scratchBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scratchBounds);
			scrimDrawable.draw(canvas);

			// Left
			scratchBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scratchBounds);
			scrimDrawable.draw(canvas);

			// Right
			scratchBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scratchBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}


	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy, so the stored insets do not follow later changes to the caller's Rect.
		this.insets = new Rect(insets);
		// Drawing is switched on only when there is a drawable to paint.
		setWillNotDraw(scrimDrawable == null);

		// Schedules a redraw for the next animation frame so the new insets are painted.
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		// Since we consumed the insets, do not call super method here
		return true;
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// While attached, the drawable can invalidate this view through the callback; detaching
		// clears it so no reference to the view is kept.
		if (scrimDrawable != null)
			scrimDrawable.setCallback(this);
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (scrimDrawable != null)
			scrimDrawable.setCallback(null);
	}



	public void setOnInsetsCallback( InsetsCallback callback )
	{
		insetsCallback = callback;
	}

	public static interface InsetsCallback {

	}


}
