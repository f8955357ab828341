// Stand-in for material-dialogs (com.afollestad.materialdialogs, not served on Maven Central):
// which button of the dialog was pressed.
package com.afollestad.materialdialogs;

public enum DialogAction {
	POSITIVE, NEUTRAL, NEGATIVE
}
