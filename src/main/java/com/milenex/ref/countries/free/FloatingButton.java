/*
 * Builds a round image button and adds it over an activity's content frame. The builder collects
 * the icon, colour, gravity and dp margins. build then turns them into an oval background and a 56
 * dp square, converting dp to pixels with the display density.
 */
package com.milenex.ref.countries.free;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/** A round button floating over the activity's content. */
public class FloatingButton extends ImageButton {

    FloatingButton(Context context) {
        super(context);
    }

    public static class FloatingButtonBuilder {
        private final Activity activity;
        private Drawable icon;
        private int color, gravity;
        /**
         * Left, top, right and bottom, in that order, as setMargins fills them; each is 0 until
         * set.
         */
        private final int[] margins = new int[4];

        public FloatingButtonBuilder(Activity activity) {
            this.activity = activity;
        }

        public FloatingButtonBuilder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public FloatingButtonBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public FloatingButtonBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /** Margins in dp. */
        public FloatingButtonBuilder setMargins(int left, int top, int right, int bottom) {
            margins[0] = left;
            margins[1] = top;
            margins[2] = right;
            margins[3] = bottom;
            return this;
        }

        /** Makes the button and adds it over the activity's content. */
        public FloatingButton build() {
            FloatingButton button = new FloatingButton(activity);
            button.setImageDrawable(icon);
            // An oval drawable as background is what makes the square button look round.
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(color);
            button.setBackground(background);
            float density = activity.getResources().getDisplayMetrics().density;
            // 56 dp in pixels: at a density of 2.0 this is 112 px on each side, and at 1.5 it is
            // 84.
            int size = Math.round(56 * density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravity);
            // Each margin is scaled like the size: a 16 dp margin at density 2.0 becomes 32 px.
            params.setMargins(Math.round(margins[0] * density), Math.round(margins[1] * density),
                    Math.round(margins[2] * density), Math.round(margins[3] * density));
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(button, params);
            return button;
        }
    }
}
