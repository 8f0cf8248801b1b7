/*
 * Shows the image at once on the calling thread, unlike Glide, which loads it asynchronously.
 */
package com.bumptech.glide;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Stand-in for Glide, which doesn't resolve as it comes and set no image under Robolectric here:
 * {@code Glide.with(activity).load(resId).into(imageView)} shows that image resource in the view.
 */
public class Glide {
    private int resourceId;

    public static Glide with(Activity activity) {
        return new Glide();
    }

    public Glide load(int resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public void into(ImageView view) {
        view.setImageResource(resourceId);
    }
}
