/*
 * Checks the sizes AspectRatioImageView measures to for a 200x100 drawable, under different adjust
 * flags and width ratios, with exact size specs in both directions. A second case puts the view
 * inside an ancestor that carries the id its parentView attribute names, and expects the width to
 * follow that ancestor.
 */
package com.priradex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Test
  public void fitsImageToItsRatio() {
    // A 300x300 spec gives 300x150: the width fills the spec and the height keeps the image's 2:1
    // shape.
    assertSize("300x150", view("width|height", "1"), 300, 300);
    // A 300x100 spec gives 200x100: here the height is the limit and the width shrinks to keep
    // 2:1.
    assertSize("200x100", view("width|height", "1"), 300, 100);
    // With only width adjusted, a 300x100 spec still gives 300x150, so the measured height is not
    // held to the spec.
    assertSize("300x150", view("width", "1"), 300, 100);
  }

  @Test
  public void ancestorRatioCapsWidth() {
    AspectRatioImageView view = view("width|height", "0.5");
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(R.id.recycler);
    ancestor.setLayoutParams(new LayoutParams(400, 400));
    FrameLayout middle = new FrameLayout(activity);
    ancestor.addView(middle);
    middle.addView(view);
    // The expected width of 200 is the ancestor's 400 times the 0.5 width ratio, and 100 keeps the
    // image's 2:1 shape.
    assertSize("200x100", view, 300, 300);
  }

  private AspectRatioImageView view(String adjust, String widthRatio) {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.adjust, adjust)
        .addAttribute(R.attr.heightRatio, "1")
        .addAttribute(R.attr.parentView, "@id/recycler")
        .addAttribute(R.attr.widthRatio, widthRatio)
        .build();
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    GradientDrawable image = new GradientDrawable();
    image.setSize(200, 100);
    view.setImageDrawable(image);
    return view;
  }

  private static void assertSize(String expected, AspectRatioImageView view, int w, int h) {
    view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    assertEquals(expected, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
  }
}
