package com.prirotia.recruiter.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small text badge over the top-right corner of a target view. The target is moved into a
 * FrameLayout that takes its place and layout in its parent, with the badge on top. Hidden until
 * show().
 */
public class BadgeView extends TextView {
	private final GradientDrawable mBackground = new GradientDrawable();

	public BadgeView(Context context, View target) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		mBackground.setCornerRadius(8 * density);
		setBackground(mBackground);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (16 * density));
		setPadding((int) (4 * density), 0, (int) (4 * density), 0);
		setVisibility(GONE);

		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		container.addView(target);
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		parent.addView(container, index, params);
	}

	public void setBadgeBackgroundColor(int color) {
		mBackground.setColor(color);
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
