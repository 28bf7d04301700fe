/*
 * Sets up a focusable image button with 18 dp padding on every side, the image fitted inside, and
 * a background drawable tinted with the accent color, which switches to a color derived from it
 * while pressed.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.ColorUtils;

public class FloatingImageButton extends ImageView {
    public FloatingImageButton(Context context) {
        this(context, null);
    }

    public FloatingImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());

        setFocusable(true);
        setScaleType(ScaleType.FIT_CENTER);
        setPadding(padding, padding, padding, padding);

        Drawable background = DrawableCompat.wrap(AppCompatResources.getDrawable(context, R.drawable.floating_image_button));
        // MULTIPLY blends the tint with the drawable's own pixels instead of replacing them.
        DrawableCompat.setTintMode(background, PorterDuff.Mode.MULTIPLY);

        int color = ContextCompat.getColor(context, R.color.colorAccent);
        int pressedColor = ColorUtils.setBrightness(color, 0.075f);

        // A ColorStateList uses the first matching state set, so the pressed entry must come
        // before the empty set, which matches every state.
        DrawableCompat.setTintList(background, new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressedColor, color}));

        setBackground(background);
    }
}
