package com.calvinix.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that remembers its click listener, so a screen can hand the shared title-bar button's
 * current handler on (CommonActivity.setStoredLeftButton).
 */
public class ExtButton extends Button {

	private OnClickListener onClickListener;

	public ExtButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		onClickListener = l;
		super.setOnClickListener(l);
	}

	public OnClickListener getOnClickListener() {
		return onClickListener;
	}
}
