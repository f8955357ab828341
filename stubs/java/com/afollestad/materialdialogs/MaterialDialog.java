// Stand-in for material-dialogs (com.afollestad.materialdialogs, not served on Maven Central):
// the Builder makes a real android.app.AlertDialog with the title, icon, content and buttons
// given; the positive button calls the onPositive callback, the negative one just closes.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Wraps an AlertDialog, while the library's MaterialDialog is itself a Dialog, so this one can't
 * be handed to code that asks for a Dialog.
 */
public class MaterialDialog {

	public interface SingleButtonCallback {
		void onClick(MaterialDialog dialog, DialogAction which);
	}

	private final AlertDialog dialog;

	private MaterialDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public static class Builder {

		private final Context context;
		private CharSequence title;
		private int iconRes;
		private CharSequence content;
		private Theme theme = Theme.LIGHT;
		private CharSequence positiveText;
		private CharSequence negativeText;
		private SingleButtonCallback onPositive;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder title(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder iconRes(int iconRes) {
			this.iconRes = iconRes;
			return this;
		}

		public Builder content(CharSequence content) {
			this.content = content;
			return this;
		}

		public Builder theme(Theme theme) {
			this.theme = theme;
			return this;
		}

		public Builder positiveText(int positiveRes) {
			this.positiveText = context.getText(positiveRes);
			return this;
		}

		public Builder negativeText(int negativeRes) {
			this.negativeText = context.getText(negativeRes);
			return this;
		}

		public Builder onPositive(SingleButtonCallback callback) {
			this.onPositive = callback;
			return this;
		}

		public MaterialDialog build() {
			int themeRes = theme == Theme.DARK ? android.R.style.Theme_DeviceDefault_Dialog_Alert
					: android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
			AlertDialog.Builder b = new AlertDialog.Builder(context, themeRes);
			if (title != null) {
				b.setTitle(title);
			}
			if (iconRes != 0) {
				b.setIcon(iconRes);
			}
			if (content != null) {
				b.setMessage(content);
			}
			final MaterialDialog[] holder = new MaterialDialog[1];
			if (positiveText != null) {
				b.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						if (onPositive != null) {
							onPositive.onClick(holder[0], DialogAction.POSITIVE);
						}
					}
				});
			}
			if (negativeText != null) {
				// The negative button only closes the dialog: this builder has no onNegative
				// callback, unlike the library's.
				b.setNegativeButton(negativeText, null);
			}
			holder[0] = new MaterialDialog(b.create());
			return holder[0];
		}

		public MaterialDialog show() {
			MaterialDialog d = build();
			d.show();
			return d;
		}
	}
}
