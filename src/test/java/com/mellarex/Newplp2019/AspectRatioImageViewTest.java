package com.mellarex.Newplp2019;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A drawable 100 wide and 50 high. */
    private BitmapDrawable wide() {
        BitmapDrawable d = new BitmapDrawable((Resources) null, Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        d.setTargetDensity(160);
        return d;
    }

    private AspectRatioImageView build(String constrain, String extraName, String extraValue) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.constrain, constrain);
        if (extraName != null) {
            b.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, extraValue);
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs);
        v.setImageDrawable(wide());
        return v;
    }

    private static void measure(View v, int w, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Test
    public void rowIconTakesItsWidthFromTheRowHeight() {
        View row = LayoutInflater.from(activity).inflate(R.layout.audio_list_row_audio583022, null);
        AspectRatioImageView icon = (AspectRatioImageView) row.findViewById(R.id.row_state);
        icon.setImageDrawable(wide());
        measure(icon, 500, 40);
        assertEquals(80, icon.getMeasuredWidth());
        assertEquals(40, icon.getMeasuredHeight());
    }

    @Test
    public void constrainedWidthAndBothAxesKeepTheRatio() {
        AspectRatioImageView v = build("width", null, null);
        v.setPadding(2, 3, 2, 3);
        measure(v, 204, 999);
        assertEquals(204, v.getMeasuredWidth());
        assertEquals(106, v.getMeasuredHeight());

        AspectRatioImageView both = build("width|height", null, null);
        measure(both, 300, 100);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void ancestorCapLimitsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        ancestor.addView(inner);
        AspectRatioImageView v = build("width|height", "parentId", "0.5");
        inner.addView(v);
        measure(v, 300, 999);
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());
    }
}
