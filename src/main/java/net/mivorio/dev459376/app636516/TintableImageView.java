/*
 * Provides an ImageView that tints its image with a color state list read from a styled attribute,
 * through a color filter in SRC_IN mode. The tint is applied once after the attributes load and
 * again on every drawable state change when the list is stateful.
 */
package net.mivorio.dev459376.app636516;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list gives one color for every state, so re-applying would change nothing.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no matching entry yields transparent, which in SRC_IN mode makes the
            // image invisible.
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A Resources.NotFoundException is swallowed, so the view is built untinted instead of
        // failing inflation.
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, ResourceIds.Styleables.TintableImageView, defStyle, 0);
                int color = a.getResourceId(0, 0);
                // A resource id is resolved through AppCompatResources so color state list
                // resources load on older platforms; otherwise the attribute is read as an inline
                // color.
                if (color != 0) {
                    tintList = AppCompatResources.getColorStateList(context, color);
                } else {
                    tintList = a.getColorStateList(0);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {

        }
    }

}
