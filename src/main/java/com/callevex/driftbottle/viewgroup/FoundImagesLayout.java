/*
 * Lays out a list of tip images as a grid of rounded thumbnails that open a photo viewer when
 * tapped. setImageUrls replaces the children and sets the item aspect ratio. onMeasure then picks
 * the column count and one shared item size from the child count, forces every child to that size,
 * and sizes the group from computeTotalWidth and computeTotalHeight when the parent leaves it
 * free. onLayout places the children row by row from the same fields. columnCount, itemWidth,
 * itemHeight and spacing are written while measuring and read during layout, so layout depends on
 * a measure pass having run first.
 */
package com.callevex.driftbottle.viewgroup;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import app.base.ActivityHolder;
import app.base.PictureUploader;
import app.model.Tip;

import com.bumptech.glide.Glide;

import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.List;

public class FoundImagesLayout extends ViewGroup {
    public int columnCount;
    /**
     * Item width divided by item height. setImageUrls sets it to the single image's count over its
     * position, and to 1 when there are several images.
     */
    public float itemAspectRatio;
    public int itemHeight;
    public int itemWidth;
    public float spacing;

    public FoundImagesLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoundImagesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the default gap is 2.5 dp in pixels, for
        // example 7.5 px at density 3.
        spacing = TypedValue.applyDimension(1, 2.5f, context.getResources().getDisplayMetrics());
    }

    public final int computeTotalHeight(int itemHeight) {
        int totalHeight = getPaddingTop() + getPaddingBottom();
        int childCount = getChildCount();
        if (childCount > 0) {
            // number of rows after the first one
            int rowCount = (childCount - 1) / columnCount;
            // There are rowCount + 1 rows with rowCount gaps between them. For example, 5 children
            // in 3 columns give rowCount 1, so the height is two item heights plus one spacing.
            totalHeight += (int) ((rowCount + 1) * itemHeight + (rowCount * spacing));
        }
        return totalHeight;
    }

    public final int computeTotalWidth(int itemWidth) {
        int totalWidth = getPaddingLeft() + getPaddingRight();
        int childCount = getChildCount();
        if (childCount > 0) {
            // A single partial row is only as wide as its children: 2 children in 3 columns give 2
            // widths and 1 gap. Otherwise the width is a full row of columnCount items.
            totalWidth += childCount < columnCount ? (int) ((childCount * itemWidth) + ((childCount - 1) * spacing)) : (int) ((columnCount * itemWidth) + (spacing * (columnCount - 1)));
        }
        return totalWidth;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public float getItemAspectRatio() {
        return itemAspectRatio;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public float getSpacing() {
        return spacing;
    }

    @Override
    public void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        LayoutParams lp = child.getLayoutParams();
        // onMeasure sets lp.width and lp.height to fixed sizes, so getChildMeasureSpec returns
        // EXACTLY specs of those sizes. The horizontal padding is subtracted for both axes.
        int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width);
        child.measure(childWidthMeasureSpec, getChildMeasureSpec(parentHeightMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.height));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int left;
            View childView = getChildAt(i);
            int column = i % columnCount;
            int row = (int) (i / columnCount);
            // Each cell advances by the item size plus spacing. With 3 columns, child 4 lands in
            // column 1, row 1.
            left = (int) (getPaddingLeft() + (column * (itemWidth + spacing)));
            int top = (int) (getPaddingTop() + (row * (itemHeight + spacing)));
            childView.layout(left, top, left + itemWidth, top + itemHeight);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // A single image is shown larger and keeps its own shape. For a 1000 px parent the width
        // is 771. A ratio of 2 gives a height of 385. A ratio of 0.5 instead gives a height of 771
        // and a width of 385. Both sizes are then cut to 80 %.
        if (childCount == 1) {
            columnCount = 1;
            itemWidth = (int) (parentWidth * 0.7714286f);
            if (itemAspectRatio < 1.0f) {
                itemHeight = itemWidth;
                itemWidth = (int) (this.itemHeight * this.itemAspectRatio);
            } else {
                itemHeight = (int) (this.itemWidth / this.itemAspectRatio);
            }
            this.itemWidth = (int) (this.itemWidth * 0.8d);
            this.itemHeight = (int)(itemHeight * 0.8d);
        } else {
            if (childCount <= 4) {
                columnCount = 2;
            } else {
                columnCount = 3;
            }
            // The width is always a third of the content width less two gaps, even with 2 columns,
            // so thumbnails are the same size at 2 or 3 per row. Zero children also take this
            // branch, with 3 columns.
            itemWidth = (int) ((((parentWidth - getPaddingLeft()) - getPaddingRight()) - (2.0f * spacing)) / 3.0f);
            itemHeight = (int) (itemWidth / itemAspectRatio);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // Overwriting each child's layout params makes measureChild produce exact specs of the
            // shared item size.
            lp.width = itemWidth;
            lp.height = itemHeight;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        // When the parent leaves the size open, the height is fixed to the rows' total so that
        // super.onMeasure records it. An EXACTLY spec from the parent is kept as given.
        if ((MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) || (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(computeTotalHeight(itemHeight), MeasureSpec.EXACTLY);
        }
        if ((MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) || (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(computeTotalWidth(itemWidth), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * This value lasts only until the next onMeasure, which recomputes columnCount from the child
     * count. invalidate redraws but does not request a new layout.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        invalidate();
    }

    public void setImageUrls(final List<Tip> imageUrls) {
        removeAllViews();
        if (imageUrls.size() == 0) {
            return;
        } else {
            if (imageUrls.size() == 1) {
                // The single item's count over its position becomes the width-to-height ratio used
                // in onMeasure.
                FoundImagesLayout.this.itemAspectRatio = (float) imageUrls.get(0).count / imageUrls.get(0).position;
            } else {
                itemAspectRatio = 1f;
            }
            // The list is built once, so every click listener shares the same ordered list of
            // image addresses.
            final List<String> items = new ArrayList<>();
            for(int i = 0; i < imageUrls.size(); i++){
                items.add(imageUrls.get(i).title);
            }
            for (int i = 0; i < imageUrls.size(); i++) {
                UpRoundImageView mShowImageView = new UpRoundImageView(getContext());
                mShowImageView.setCornerRadius(3);
                Glide.with(mShowImageView.getContext()).load(imageUrls.get(i).title).centerCrop().placeholder(R.color.gray_light).into(mShowImageView);
                addView((View) mShowImageView);

                // The tag holds the child's index, so the listener opens the photo set at the
                // tapped image.
                mShowImageView.setTag(i);
                mShowImageView.setOnClickListener(p -> {
                    int itemPosition = (int) p.getTag();
                    PictureUploader.PictureSet photoList = new PictureUploader.PictureSet(itemPosition, items);
                    ActivityHolder.getInstance().getActivity().showPhotoFragment(photoList);
                });
            }
        }
    }

    public void setItemAspectRatio(float itemAspectRatio) {
        this.itemAspectRatio = itemAspectRatio;
    }

    /**
     * This only redraws. The new gap changes sizes and positions on the next measure and layout
     * pass.
     */
    public void setSpacing(float spacing) {
        this.spacing = spacing;
        invalidate();
    }
}
