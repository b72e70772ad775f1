/*
 * TextView that always reports itself focused and drops focus-loss events, so TextView behaviour
 * that depends on focus, such as marquee scrolling, keeps running when another view or window
 * takes focus.
 */
package net.mivorio.dev459376.app636516;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView( Context context)
	{
		super(context);
	}

	public ScrollingTextView( Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}

	public ScrollingTextView( Context context, AttributeSet attrs, int style)
	{
		super(context,attrs,style);
	}
	
	@Override
	public boolean isFocused()
	{
		// Always true, whatever the real focus state.
		return(true);
	}

	/**
	 * Losing focus never reaches TextView, so it keeps acting as focused.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// pass on only gaining focus
		if( focused )
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	/**
	 * Losing window focus is dropped the same way as view focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		// pass on only gaining window focus
		if( hasWindowFocus )
			super.onWindowFocusChanged(hasWindowFocus);
	}

}
