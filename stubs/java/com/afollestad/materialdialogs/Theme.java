// Stand-in for material-dialogs (com.afollestad.materialdialogs, not served on Maven Central):
// the dialog's colour theme.
package com.afollestad.materialdialogs;

public enum Theme {
	LIGHT, DARK
}
