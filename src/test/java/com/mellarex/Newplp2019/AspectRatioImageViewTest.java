/*
 * Checks how AspectRatioImageView sizes itself from its drawable's shape, its constrain attribute
 * and an optional cap taken from a named ancestor. build makes a view from a programmatic
 * attribute set and gives it the 100 by 50 drawable from wide, so every expected size keeps a 2:1
 * shape. inAncestor nests the view two levels under a 400 by 400 frame that carries the id the cap
 * names.
 */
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

    /** ratioAttr (R.attr.widthRatio or heightRatio), when not 0, caps the view by the recycler ancestor. */
    private AspectRatioImageView build(String constrain, int ratioAttr, String ratio) {
        // constrain is given as its flag text, such as width or width|height, and the builder
        // parses it as a layout file's attribute would be.
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.constrain, constrain);
        if (ratioAttr != 0) {
            b.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(ratioAttr, ratio);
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
        // With the height fixed at 40, the 2:1 drawable gives a width of 80 even though 500 was
        // offered, so in the row layout the height leads.
        measure(icon, 500, 40);
        assertEquals(80, icon.getMeasuredWidth());
        assertEquals(40, icon.getMeasuredHeight());
    }

    @Test
    public void constrainedWidthAndBothAxesKeepTheRatio() {
        AspectRatioImageView v = build("width", 0, null);
        v.setPadding(2, 3, 2, 3);
        // Padding sits outside the ratio: 204 minus 2 and 2 leaves 200 of content width, half of
        // that is 100, and adding 3 and 3 gives 106.
        measure(v, 204, 999);
        assertEquals(204, v.getMeasuredWidth());
        assertEquals(106, v.getMeasuredHeight());

        AspectRatioImageView both = build("width|height", 0, null);
        // With both axes constrained the tighter one wins: width 300 would need height 150, which
        // is more than the 100 allowed, so height 100 sets width 200.
        measure(both, 300, 100);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // In a scrolling list the height is UNSPECIFIED: the width alone sets the size.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    /** v inside a 400x400 ancestor with the id the cap names. */
    private AspectRatioImageView inAncestor(AspectRatioImageView v) {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        ancestor.addView(inner);
        inner.addView(v);
        return v;
    }

    @Test
    public void ancestorCapLimitsTheSize() {
        AspectRatioImageView v = inAncestor(build("width|height", R.attr.widthRatio, "0.5"));
        // The cap is the ancestor's 400 times widthRatio 0.5, so the width is 200 rather than 300,
        // and the height follows at 100.
        measure(v, 300, 999);
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());

        AspectRatioImageView byWidth = inAncestor(build("width", R.attr.widthRatio, "0.5"));
        measure(byWidth, 300, 999);
        assertEquals(200, byWidth.getMeasuredWidth());
        assertEquals(100, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = inAncestor(build("height", R.attr.heightRatio, "0.25"));
        // heightRatio 0.25 of 400 caps the height at 100; the ratio then gives a width of 200 in
        // place of the 999 offered.
        measure(byHeight, 999, 300);
        assertEquals(200, byHeight.getMeasuredWidth());
        assertEquals(100, byHeight.getMeasuredHeight());
    }

    @Test
    public void withoutTheNamedAncestorInTheWindowNoCapApplies() {
        AspectRatioImageView v = build("width", R.attr.widthRatio, "0.5");
        // As the content view, v has no ancestor with the recycler id, so the full 300 width
        // stands and the height is 150.
        activity.setContentView(v);
        measure(v, 300, 999);
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }
}
