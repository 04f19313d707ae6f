/*
 * Shows the control_help layout and closes the screen when its control_back button is pressed.
 */
package hangzhou.kankun;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import hangzhou.kankun.am.R;

public class ControlHelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_help);
		// findViewById returns null if control_help lacks this id, and setOnClickListener would
		// then throw.
		Button back = (Button) findViewById(R.id.control_back);
		View.OnClickListener backClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		back.setOnClickListener(backClick);
	}
}
