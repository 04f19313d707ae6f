/*
 * Builder keeps the title, the message and the positive button's text and listener; create()
 * builds the dialog from dialog_normal_layout, fills its three views and makes the button call the
 * listener with the dialog and BUTTON_POSITIVE. All setters must come before create(), which reads
 * the fields only at that point.
 */
package custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import hangzhou.kankun.am.R;

/**
 * A dialog with its own layout: a title, a message and one button.
 */
public class CustomDialog2 extends Dialog {

	public CustomDialog2(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public CustomDialog2 create() {
			final CustomDialog2 dialog = new CustomDialog2(context);
			// Must come before setContentView, since Android throws if a window feature is
			// requested after content has been added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_normal_layout);
			((TextView) dialog.findViewById(R.id.title)).setText(title);
			((TextView) dialog.findViewById(R.id.message)).setText(message);
			Button positiveButton = (Button) dialog.findViewById(R.id.positiveButton);
			positiveButton.setText(positiveButtonText);
			// The click does not dismiss the dialog; the listener is given the dialog to do so.
			// The listener is used unchecked, so setPositiveButton must have been called.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			return dialog;
		}
	}
}
