/*
 * Defines a LinearLayout panel holding a fade animation whose duration comes from a styled
 * attribute and whose end sets the panel to GONE. SavedState parcels a visibility int after the
 * view's base state, and reading follows that same order.
 */
package net.mivorio.dev459376.app636516;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int         duration  = 300;
    private boolean     hidden    = false;
    private Animation   animation = null;
    /**
     * GONE, not just a finished fade, makes the panel stop taking layout space.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public final SavedState createFromParcel(Parcel parcel) {
                // The byte argument only selects the package-visible constructor, which delegates
                // to the private one.
                return new SavedState(parcel, (byte)0);
            }

            public final SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };
        int visibility;

        private SavedState(Parcel parcel) {
            super(parcel);
            // Read after super(parcel) so the order mirrors writeToParcel.
            visibility = parcel.readInt();
        }

        SavedState(Parcel parcel, byte b) {
            this(parcel);
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeInt(visibility);
        }
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.SlidingPanel, 0, 0);
        // Index 0 is the only styleable entry read; 300 ms applies when the attribute is absent.
        duration = a.getInt(0, 300);
        a.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Runs after loading, so it replaces the duration given in the animation resource.
        animation.setDuration(duration);
        animation.setAnimationListener(animationListener);
    }


}
