package hangzhou.kankun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import hangzhou.kankun.am.R;

/**
 * The device's control screen. The device comes in the launching Intent under the extras that
 * ProtectService reads: mac, state, direct, dev_br, dev_ip, dev_word, dev_port and dev_type.
 */
public class DeviceActivity extends Activity {
	static TextView showNowElectricity;
	static ToggleButton button_protect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device);
		showNowElectricity = (TextView) findViewById(R.id.showNowElectricity);
		button_protect = (ToggleButton) findViewById(R.id.button_protect);
		findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeviceActivity.this, ControlHelpActivity.class));
			}
		});
		startService(new Intent(this, GetElectricityService.class));
	}
}
