/*
 * An ImageView that picks its measured size so the drawable keeps its own aspect ratio while
 * staying within size limits. The constructor reads which sides may change, an optional ancestor
 * id and two ratios from the layout attributes. onMeasure takes limits from the measure specs with
 * padding removed, may shrink them to a fraction of the chosen ancestor's size, and then turns
 * them into exact specs for ImageView's measuring. When there is no drawable, no usable intrinsic
 * size or no finite limit, it falls back to normal measuring.
 */
package com.garbevia.down;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * When set alone, onMeasure keeps the incoming width spec and gives an exact height worked out
     * from maxWidth.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Id of the ancestor whose size, scaled by the ratios, can tighten the limits.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height; both default to 1, and if both stay 1 the
     * ancestor is never looked up.
     */
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute and 0 as the default style resource.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: 0x01 adjusts the width and 0x02 the height. A value of 3 sets
        // both.
        adjustWidth = ((ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
        adjustHeight = ((ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
        // NO_ID means no ancestor is used to limit the size.
        parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray must be recycled once all values have been read.
        ta.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        // The limits exclude padding. They start from the spec sizes; an UNSPECIFIED mode, as in a
        // scrolling container, sets no limit.
        double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSpecSize - hPadding;
        double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSpecSize - vPadding;

        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
        {
            // use width/height ratios of a parent view to determine max width/height
            View parent = (View)getParent();
            while (parent != null)
            {
                // The walk stops at the first ancestor with a matching id, even when its layout
                // params are null.
                if (parent.getId() == parentId)
                {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null)
                    {
                        // A positive lp.width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                        // are negative and fall back to the measured width. Example: lp.width 400,
                        // widthRatio 0.5, hPadding 20 gives mw 180.
                        double pwidth = (lp.width > 0 ? lp.width : parent.getMeasuredWidth());
                        double mw = pwidth * widthRatio - hPadding;
                        double mh = lp.height > 0 ? (lp.height * heightRatio - vPadding)
                                : (parent.getMeasuredHeight() * heightRatio - vPadding);
                        // The ancestor can only tighten a limit; a result of zero or less is
                        // ignored.
                        if (mw > 0 && maxWidth > mw)
                        {
                            maxWidth = mw;
                        }
                        if (mh > 0 && maxHeight > mh)
                        {
                            maxHeight = mh;
                        }
                    }
                    break;
                }
                parent = (View)parent.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null)
        {
            if (adjustWidth && adjustHeight)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0 && (maxWidth < Double.POSITIVE_INFINITY || maxHeight < Double.POSITIVE_INFINITY))
                {
                    // fit within maxWidth x maxHeight
                    double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth),
                            Math.abs(maxHeight / intrinsicHeight));
                    // EXACTLY specs make ImageView use these sizes; adding 0.5 before the int cast
                    // rounds to the nearest pixel, and padding is added back.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int)(ratio * intrinsicWidth + 0.5) + hPadding,
                            MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                            (int)(ratio * intrinsicHeight + 0.5) + vPadding,
                            MeasureSpec.EXACTLY));
                    return;
                }
                // Drawables without an intrinsic size, or with no limit at all, fall back to normal
                // measuring.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (adjustWidth)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0 && maxWidth < Double.POSITIVE_INFINITY)
                {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Example: maxWidth 200 and a 400 x 100 drawable give a content height of 50,
                    // plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                            (int)(maxWidth * intrinsicHeight / intrinsicWidth + 0.5) + vPadding,
                                MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (adjustHeight)
            {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0 && maxHeight < Double.POSITIVE_INFINITY)
                {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int)(maxHeight * intrinsicWidth / intrinsicHeight + 0.5) + hPadding,
                                MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        // Reached when there is no drawable or neither adjust bit is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
