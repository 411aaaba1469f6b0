/*
 * Base fragment that builds its view once and reuses it when the view is recreated, calling
 * initView, initData and setListener in that order the first time only. On attach it keeps the
 * activity as context and, when the host is MainActivity, keeps its sliding menu.
 */
package com.dormezo.app.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormezo.app.ui.MainActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	protected Context mContext;
	protected SlidingMenu slideMenu;
	private View mView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		if (activity instanceof MainActivity) {
			slideMenu = ((MainActivity) activity).slideMenu;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mView == null) {
			mView = initView(inflater);
			initData(savedInstanceState);
			setListener();
		} else if (mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		}
		return mView;
	}

	protected abstract View initView(LayoutInflater inflater);

	protected abstract void initData(Bundle savedInstanceState);

	protected abstract void setListener();

	public void UpdateData(Bundle bd) {
	}

	@Override
	public void onClick(View v) {
	}
}
