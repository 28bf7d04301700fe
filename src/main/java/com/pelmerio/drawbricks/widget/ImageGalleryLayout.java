/*
 * Keeps the thumbnails in one horizontal LinearLayout inside the scroll view, so each thumbnail's
 * child index is its page number. addImage wires a thumbnail's tap to the pager, and setViewPager
 * listens for page changes to move the highlight. Images must be added in page order. A tap looks
 * up the pager only when it happens, so thumbnails can be added before the pager is set; those
 * added afterwards are not highlighted until the page changes.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A scrolling row of thumbnails for a view pager: tapping one turns the pager to its page, and
 * the thumbnail of the current page is highlighted.
 */
public class ImageGalleryLayout extends HorizontalScrollView {
    private static final int THUMBNAIL_SIZE = 96;
    private static final int SELECTED_COLOR = 0xFFFFC107;

    private final LinearLayout container;
    private ViewPager viewPager;

    public ImageGalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container);
    }

    public void addImage(Bitmap bitmap) {
        // The index is fixed when the image is added; for example, the third image added opens
        // page 2.
        final int index = container.getChildCount();
        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setPadding(4, 4, 4, 4);
        imageView.setOnClickListener(v -> {
            if (viewPager != null) viewPager.setCurrentItem(index);
        });
        container.addView(imageView, new LinearLayout.LayoutParams(THUMBNAIL_SIZE, THUMBNAIL_SIZE));
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                highlight(position);
            }
        });
        // Highlights the current page right away, since the listener only fires on later changes.
        highlight(viewPager.getCurrentItem());
    }

    private void highlight(int position) {
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every other thumbnail is cleared to transparent, so only one is highlighted, and the
            // 4-pixel padding shows the colour as a frame.
            container.getChildAt(i).setBackgroundColor(i == position ? SELECTED_COLOR : 0);
        }
    }
}
