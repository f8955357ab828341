package com.calvinix.common;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

/**
 * Guard against repeated taps: while one click is being handled, any other click is ignored.
 * preClick takes the guard (false when a click is already in progress) and postClick releases
 * it. The listeners below bracket their doOnClick this way.
 */
public class NoFastClick {

	private static boolean clickInProgress = false;

	public static synchronized boolean preClick() {
		if (clickInProgress) {
			return false;
		}
		clickInProgress = true;
		return true;
	}

	public static synchronized void postClick() {
		clickInProgress = false;
	}

	public abstract static class ViewOnClickListener implements View.OnClickListener {

		public final void onClick(View v) {
			if (preClick()) {
				try {
					doOnClick(v);
				} finally {
					postClick();
				}
			}
		}

		public abstract void doOnClick(View v);
	}

	public abstract static class AdapterViewOnItemClickListener implements AdapterView.OnItemClickListener {

		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (preClick()) {
				try {
					doOnItemClick(parent, view, position, id);
				} finally {
					postClick();
				}
			}
		}

		public abstract void doOnItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	public abstract static class DialogInterfaceOnClickListener implements DialogInterface.OnClickListener {

		public final void onClick(DialogInterface dialog, int which) {
			if (preClick()) {
				try {
					doOnClick(dialog, which);
				} finally {
					postClick();
				}
			}
		}

		public abstract void doOnClick(DialogInterface dialog, int which);
	}
}
