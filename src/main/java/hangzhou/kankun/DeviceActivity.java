/*
 * Runs one device's control screen. The toggle records the choice in ProtectService's static
 * isProtect, marks it as a user action through isActionForClick, and starts or stops
 * ProtectService with this activity's launch extras copied in. The two views sit in static fields
 * so that code without a reference to the activity can update them. Opening the screen also starts
 * GetElectricityService.
 */
package hangzhou.kankun;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
	/**
	 * Shows ProtectService's messages: "title" and "msg" are string ids.
	 */
	BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives id 0, and getString(0) throws Resources.NotFoundException, so
			// the sender must set both.
			AlertUtil.nomalAlert(getString(intent.getIntExtra("title", 0)), getString(intent.getIntExtra("msg", 0)),
					DeviceActivity.this);
		}
	};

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
		button_protect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProtectService.isProtect = button_protect.isChecked();
				ProtectService.isActionForClick = true;
				// Copies every extra, so the service sees the device exactly as it was launched.
				Intent protect = new Intent(DeviceActivity.this, ProtectService.class).putExtras(getIntent());
				if (ProtectService.isProtect) {
					startService(protect);
				} else {
					stopService(protect);
				}
			}
		});
		startService(new Intent(this, GetElectricityService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so messages sent while the screen is in
		// the background are not shown.
		registerReceiver(msgReceiver, new IntentFilter("android.intent.action.protectmsg"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(msgReceiver);
	}
}
