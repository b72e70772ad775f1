/*
 * Reserves space for and draws the theme's list divider between items of a linear RecyclerView,
 * only before items whose view holder reports itself selectable. getItemOffsets and onDraw both
 * ask shouldDrawDivider, so the gap reserved for an item and the divider painted in it stay in
 * step. Extra spacing goes before adapter position 1 and after the last item, and padding is added
 * before each divider.
 */
package net.mivorio.dev459376.app636516;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Read from android:listDivider; its intrinsic height or width is the divider thickness used
     * by both offsets and drawing.
     */
    private final Drawable divider;
    private final int orientation;
    private final int spacing;
    private final int padding;
    private final boolean leadingDivider;

    /**
     * Applies to holders that do not implement Selectable; unless assigned it keeps Java's default
     * of false, so those items get no divider.
     */
    private boolean defaultSelectable;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only LinearLayoutManager's two orientations are accepted; anything else fails at
        // construction.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        leadingDivider = true;
        // Spacing and padding share this one dimension, so position 1 with a divider gets it twice
        // on its leading side.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;

    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {

        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelectable();
        } else {
            return defaultSelectable;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int leading = 0;
        int trailing = 0;
        // With leadingDivider true this matches position 1, so position 0 gets no leading spacing;
        // because of the else-if, a list whose position 1 is also its last item gets only leading
        // spacing.
        if (position == (leadingDivider ? 1 : 0)) {
            leading = spacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            trailing = spacing;
        }

        // Position 0 never gets a divider gap. Example: padding 16px, a 2px divider, selectable
        // position 1 in a vertical list gives leading 16 + 16 = 32 and a top offset of 34.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            leading += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, leading + divider.getIntrinsicHeight(), 0, trailing);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leading + divider.getIntrinsicWidth(), 0, trailing, 0);
            }
        } else {
            // Non-selectable middle items end up with an empty rect.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leading, 0, trailing);
            } else {
                outRect.set(leading, 0, trailing, 0);
            }
        }
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // The index counts attached children, not adapter positions, so the first attached
            // child never has a divider drawn here.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {

                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Rounds the translation half up so the divider follows item animations, and
                    // ends at the child's top margin, in the gap getItemOffsets reserves.
                    final int top = (int) (child.getTranslationY() + 0.5f) + child.getTop() - lp.topMargin - dividerHeight;
                    divider.setBounds(left, top, right, top + dividerHeight);
                    divider.draw(c);
                }
            }
        } else {

            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same placement as the vertical case, before the child's left edge and
                    // margin.
                    final int left = (int) (child.getTranslationX() + 0.5f) + child.getLeft() - lp.leftMargin - dividerWidth;
                    divider.setBounds(left, top, left + dividerWidth, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders to opt their item in or out of a divider; asked for each child
     * on every offset and draw pass.
     */
    public interface Selectable {
        boolean isSelectable();
    }
}
