// Stand-in for the SlidingMenu library: a FrameLayout holding the activity's content and two menu views
// (left and right) laid over it, GONE until shown.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Unlike the library, nothing slides here: the show calls only switch the menu views between
 * VISIBLE and GONE over the content. setMode and the slideStyle passed to attachToActivity are
 * ignored, so both menus work whatever mode is set.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0, RIGHT = 1, LEFT_RIGHT = 2;
	public static final int SLIDING_WINDOW = 0, SLIDING_CONTENT = 1;
	private View menu, secondaryMenu;

	public SlidingMenu(Context context) {
		super(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMode(int mode) {
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = 0; content.getChildCount() > 0; i++) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			addView(child, i);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layout) {
		removeView(menu);
		menu = inflateMenu(layout);
	}

	public void setSecondaryMenu(int layout) {
		removeView(secondaryMenu);
		secondaryMenu = inflateMenu(layout);
	}

	private View inflateMenu(int layout) {
		View v = LayoutInflater.from(getContext()).inflate(layout, this, false);
		v.setClickable(true);
		v.setVisibility(GONE);
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return v;
	}

	public View getMenu() {
		return menu;
	}

	public View getSecondaryMenu() {
		return secondaryMenu;
	}

	public void toggle() {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}

	public void showMenu() {
		setShown(secondaryMenu, false);
		setShown(menu, true);
	}

	public void showSecondaryMenu() {
		setShown(menu, false);
		setShown(secondaryMenu, true);
	}

	public void showContent() {
		setShown(menu, false);
		setShown(secondaryMenu, false);
	}

	private static void setShown(View v, boolean shown) {
		if (v != null)
			v.setVisibility(shown ? VISIBLE : GONE);
	}

	public boolean isMenuShowing() {
		return isShowing(menu) || isShowing(secondaryMenu);
	}

	public boolean isSecondaryMenuShowing() {
		return isShowing(secondaryMenu);
	}

	private static boolean isShowing(View v) {
		return v != null && v.getVisibility() == VISIBLE;
	}
}
