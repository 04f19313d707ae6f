/*
 * Sets no layout of its own, so the dialog is all that shows; a missing extra reaches
 * AlertUtil.finishAlert as null.
 */
package hangzhou.kankun;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the "title" and "img" (message text) extras in a dialog whose button closes this screen.
 */
public class ShowDialogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertUtil.finishAlert(getIntent().getStringExtra("title"), getIntent().getStringExtra("img"), this);
	}
}
