/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio while it is measured. The
 * constructor reads the layout attributes once into final fields. onMeasure then takes the space
 * the parent offers, minus padding, and may cap it by a scaled size of a chosen ancestor. It
 * passes EXACTLY specs to ImageView's own measuring when an adjust flag and a usable intrinsic
 * size allow it, and otherwise hands the original specs through unchanged.
 */
package com.tornetro.songs.chifayarab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Values come from the layout XML and from defStyle, and the array is recycled once all
        // five have been read.
        TypedArray a =
            context.obtainStyledAttributes(
            attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The adjust attribute is a bit set: bit 1 turns on width adjustment and bit 2 height
        // adjustment, so 3 turns on both.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        // NO_ID means no ancestor cap. Both ratios default to 1.0.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed here and added back when the EXACTLY specs are built, so the aspect
        // ratio applies to the content area only.
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double aWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double aHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The ancestor search runs only when a target id is set and at least one ratio differs
        // from 1.0, so with both ratios at 1.0 the target is ignored.
        if (targetViewId != View.NO_ID
                && (widthRatio != 1.0 || heightRatio != 1.0)) {

            ViewParent parent = this.getParent();

            // Walks up the parent chain to the first ancestor with the target id; if none matches,
            // the loop ends at the root and no cap applies.
            while (parent instanceof View) {
                View targetView = (View)parent;

                if (targetView.getId() == targetViewId) {
                    // found target view
                    ViewGroup.LayoutParams params =
                        targetView.getLayoutParams();

                    if (params != null) {
                        // A positive layout width, meaning a fixed size, is preferred, because
                        // MATCH_PARENT and WRAP_CONTENT are negative constants. Example: a target
                        // 1000 px wide with widthRatio 0.5 and 20 px horizontal padding gives a
                        // cap of 480.
                        double tWidth =
                            (params.width > 0 ?
                            params.width : targetView.getMeasuredWidth())
                            * widthRatio
                            - horizontalPadding;
                        double tHeight =
                            (params.height > 0 ?
                            params.height : targetView.getMeasuredHeight())
                            * heightRatio
                            - verticalPadding;

                        // A cap that is not positive is ignored, and a cap can only shrink the
                        // available size.
                        if (tWidth > 0) {
                            if (aWidth > tWidth) {
                                aWidth = tWidth;
                            }
                        }
                        if (tHeight > 0) {
                            if (aHeight > tHeight) {
                                aHeight = tHeight;
                            }
                        }
                    }
                    break;
                }
                parent = parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                // Adjust height and width to maintain aspect ratio

                double iWidth = d.getIntrinsicWidth();
                double iHeight = d.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1 and fall back to normal measuring.
                if (iWidth > 0 && iHeight > 0) {
                    // The smaller scale keeps the whole image inside both limits. Example: 300 x
                    // 400 available and a 100 x 50 drawable give min(3, 8) = 3, so the content
                    // becomes 300 x 150.
                    double factor = Math.min(
                        Math.abs(aWidth / iWidth),
                        Math.abs(aHeight / iHeight)
                    );

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                        (int)(0.5 + (factor * iWidth)) + horizontalPadding,
                        MeasureSpec.EXACTLY
                        ),
                        MeasureSpec.makeMeasureSpec(
                        (int)(0.5 + (factor * iHeight)) + verticalPadding,
                        MeasureSpec.EXACTLY
                        )
                    );

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // Set width only and adjust height to match

                double iWidth = d.getIntrinsicWidth();

                if (iWidth > 0) {
                    double iHeight = d.getIntrinsicHeight();
                    // Height follows width at the drawable's ratio, rounded to nearest by adding
                    // 0.5. For example, a width of 200 and a 100 x 50 drawable give a height of
                    // 100 plus vertical padding.
                    int height = (int)(0.5 + aWidth * iHeight / iWidth) + verticalPadding;

                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (adjustHeight) {
                // Set height only and adjust width to match

                double iHeight = d.getIntrinsicHeight();

                if (iHeight > 0) {
                    double iWidth = d.getIntrinsicWidth();
                    // Mirrors the width case: a height of 150 and a 100 x 50 drawable give a width
                    // of 300 plus horizontal padding, while the height spec is kept as given.
                    int width = (int)(0.5 + aHeight * iWidth / iHeight) + horizontalPadding;

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
