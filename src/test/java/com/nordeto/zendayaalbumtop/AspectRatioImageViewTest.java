package com.nordeto.zendayaalbumtop;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	// A view with a 200x100 drawable, measured with both axes at most (or exactly) the given sizes.
	private AspectRatioImageView measure(AttributeSet attrs, int widthSpec, int heightSpec) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		GradientDrawable image = new GradientDrawable();
		image.setSize(200, 100);
		view.setImageDrawable(image);
		view.measure(widthSpec, heightSpec);
		return view;
	}

	private static int atMost(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	private static AttributeSet adjust(String flags) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, flags).build();
	}

	@Test
	public void measuresToTheDrawableRatioOnTheFlaggedAxes() {
		// Both flags: the smaller scale keeps both axes inside 300x300.
		AspectRatioImageView both = measure(adjust("width|height"), atMost(300), atMost(300));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		// Width only: the width comes from the spec, the height follows the ratio.
		AspectRatioImageView width = measure(adjust("width"), exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		// Height only: the height comes from the spec, the width follows the ratio.
		AspectRatioImageView height = measure(adjust("height"), atMost(1000), exactly(200));
		assertEquals(400, height.getMeasuredWidth());
		assertEquals(200, height.getMeasuredHeight());
	}

	@Test
	public void capsToARatioOfTheTargetAncestor() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.heightRatio, "0.5")
				.addAttribute(R.attr.targetViewId, "@com.nordeto.zendayaalbumtop:id/screen")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		GradientDrawable image = new GradientDrawable();
		image.setSize(200, 100);
		view.setImageDrawable(image);
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.screen);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		parent.addView(view);

		view.measure(atMost(1000), atMost(1000));

		// Half the ancestor's 300 px height caps the height at 150, so the width follows at 300.
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());

		// In a shown window with no ancestor of that id, the search ends at the window's root.
		parent.removeView(view);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
		view.measure(atMost(1000), atMost(1000));
		assertEquals(1000, view.getMeasuredWidth());
		assertEquals(500, view.getMeasuredHeight());
	}

	@Test
	public void fallsBackToTheDefaultMeasureWithoutAnIntrinsicSize() {
		AspectRatioImageView view = new AspectRatioImageView(activity, adjust("width|height"));
		view.setImageDrawable(new ColorDrawable(0xff37474f));
		view.measure(exactly(300), exactly(120));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(120, view.getMeasuredHeight());
	}
}
