/*
 * A loading dialog with the loading_dialog style and progress_dialog layout. setMessage looks up
 * the message view in that layout, which the constructor always sets.
 */
package com.dormezo.app.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.dormezo.app.R;

public class ProgressDialog extends Dialog {

	public ProgressDialog(Context context) {
		super(context, R.style.loading_dialog);
		setContentView(R.layout.progress_dialog);
	}

	public void setMessage(String msg) {
		((TextView) findViewById(R.id.progress_dialog_message)).setText(msg);
	}
}
