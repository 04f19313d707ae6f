/*
 * Runs in the background and, on each start, registers a battery receiver and spawns a thread that
 * reads a version JSON from an update server. The thread reports "get ok" or "get error" to
 * mHandler. If the server version code is above the installed one, it offers an update dialog
 * shown over other apps. Accepting downloads the APK into app storage on another thread, sends
 * percent progress to mHandler and compares signatures with the installed package. On a match, it
 * opens the package installer through the main-thread handler.
 */
package hangzhou.kankun;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;

import hangzhou.kankun.am.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetElectricityService extends Service {
	private static final String TAG = "GetElectricityService";
	public static final String ACTION = "hangzhou.kankun.GetElectricityService";
	/**
	 * Set to false when a version check throws; being static, it outlives this service instance.
	 */
	static boolean canConnect = true;
	/**
	 * Battery charge in percent, written by the receiver and held statically.
	 */
	static int nowElectricity = 0;
	public ProgressDialog pBar;
	static String newVerName = "";
	String path;
	BroadcastReceiver mbatteryReceiver;
	int oldLevel = 0;
	/**
	 * Both handlers are created on the main thread, so posted runnables and messages run where
	 * dialogs may be touched.
	 */
	private Handler handler = new Handler();

	/**
	 * Filled by getServerVerCode; it stays 0 if the JSON parses to null, and then no update is
	 * offered.
	 */
	private int newVerCode = 0;
	private Handler mHandler = null;
	Date nextDate = null;
	static long overMin = 0;
	Date nowDate = null;

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "ServiceDemo onBind");
		return null;
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "ServiceDemo onCreate");
		super.onCreate();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.v(TAG, "ServiceDemo onStart");
		super.onStart(intent, startId);
		final String ok = getResources().getString(R.string.ok);
		// Messages carry their kind as a string in obj, and a "setProgress" message carries the
		// percent in what. Every sender shown sets obj, which matters because toString on null
		// would throw.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj.toString().equals("get ok")) {
					int vercode = Config.getVerCode(GetElectricityService.this);
					// Example: installed code 5 and server code 6 open the update dialog; equal
					// codes do nothing.
					if (newVerCode > vercode) {
						doNewVersionUpdate();// 更新
					}
				}
				if (msg.obj.toString().equals("get error")) {

				}
				if (msg.obj.toString().equals("cancel")) {

				}
				if (msg.obj.toString().equals("setProgress")) {
					pBar.setProgress(msg.what);
				}
				if (msg.obj.toString().equals("down error")) {
					pBar.dismiss();
					Dialog dialog = new AlertDialog.Builder(GetElectricityService.this)
							.setTitle(GetElectricityService.this.getResources().getString(R.string.error))
							.setMessage(GetElectricityService.this.getResources().getString(R.string.downloadError))
							.setPositiveButton(ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
										}
									}).create();// 创建
					// A service has no activity window to attach to, so the dialog is given the
					// system alert window type.
					dialog.getWindow().setType((WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));// 在任意界面
																								// 都能显示
					dialog.show();
				}
			}
		};

		// The receiver is registered before the network thread starts, so battery updates begin at
		// once.
		getElectricity();
		new GetThread().start();
	}

	/**
	 * Returns true when the fetch and parse finish without throwing, even if no version is read
	 * because the JSON parses to null. Any exception sets canConnect to false and returns false.
	 */
	private boolean getServerVerCode() {

		boolean flag = false;
		try {
			String verjson = PreferencesUtil
					.getHttpContent("http://update.example:8081/android/ver.json");
			Gson gson = new Gson();
			UpdateModel item = gson.fromJson(verjson, UpdateModel.class);
			if (item != null) {
				// verCode arrives as a string; a non-numeric value throws NumberFormatException,
				// which is caught below as a failed check.
				newVerCode = Integer.parseInt(item.getVerCode());
				newVerName = item.getVerName();
			}
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
			canConnect = false;
		}
		return flag;
	}

	/**
	 * Runs the network call off the main thread and hands only the outcome string back through
	 * mHandler.
	 */
	public class GetThread extends Thread {
		public void run() {
			boolean result = getServerVerCode();
			Message msg = new Message();
			if (result) {
				msg.obj = "get ok";
			} else {
				msg.obj = "get error";
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Both buttons close the dialog. Only the update button creates pBar, which downFile and the
	 * progress messages then rely on.
	 */
	private void doNewVersionUpdate() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.smartPlug))
				.setMessage(getResources().getString(R.string.findNewVersion))
				// 设置内容
				.setPositiveButton(getResources().getString(R.string.update),// 设置确定按钮
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								pBar = new ProgressDialog(
										GetElectricityService.this);
								pBar.setCanceledOnTouchOutside(false);
								pBar.setTitle(getResources().getString(
										R.string.pleaseWait));
								pBar.setMessage(getResources().getString(
										R.string.downloading));
								pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								pBar.setMax(100);
								pBar.setIndeterminate(false);
								pBar.setCancelable(false);
								pBar.getWindow().setType(
										(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
								pBar.show();
								pBar.setProgress(0);
								downFile("http://update.example:8081/android/Smartwifi.apk");
							}
						})
				.setNegativeButton(getResources().getString(R.string.updata_cancel),// 设置取消按钮,什么都不做
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();// 创建
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setType(
				(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		dialog.show();
	}

	/**
	 * Must be called after pBar exists. openFileOutput writes Smartwifi.apk into getFilesDir, so
	 * path is set to that folder for the signature check and for update().
	 */
	void downFile(final String url) {
		pBar.getWindow().setType(
				(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		pBar.show();
		path = getFilesDir().getPath();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {

						fileOutputStream = openFileOutput("Smartwifi.apk",
								MODE_WORLD_READABLE);

						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						int last = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							// Progress is sent only when the whole percent rises, so at most about
							// 100 messages go out. Example: with length 2048, the first 1024 bytes
							// give 50, which is above last 0, so 50 is sent. 100L keeps the
							// product in long range for large files.
							if ((int) (count * 100L / length) > last) {
								last = (int) (count * 100L / length);
								Message msg = new Message();
								msg.obj = "setProgress";
								msg.what = last;
								mHandler.sendMessage(msg);
							}
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// An APK whose signatures differ from the installed app's, or that cannot be
					// parsed, is reported as a download error and not installed.
					if (!hasMatchingSignature(new File(path, "Smartwifi.apk"))) {
						Message msg = new Message();
						msg.obj = "down error";
						mHandler.sendMessage(msg);
						return;
					}
					down();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.obj = "down error";
					mHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.obj = "down error";
					mHandler.sendMessage(msg);
				} finally {
					// Shutting down the connection manager releases the client's connections
					// whether the download succeeded or failed.
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	/**
	 * Compares the downloaded archive's signature array with the installed package's, element by
	 * element and in order. Returns false if the archive cannot be read or has no signatures, or
	 * if this package cannot be found.
	 */
	private boolean hasMatchingSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
					PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	void down() {
		// down runs on the download thread, so dismissing the dialog and starting the installer
		// are posted to the main-thread handler.
		handler.post(new Runnable() {
			public void run() {
				pBar.dismiss();
				update();
			}
		});
	}

	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A service has no task of its own, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(path, "Smartwifi.apk");
		// The file URI points at the APK that just passed the signature check, and the
		// package-archive MIME type routes it to the installer.
		intent.setDataAndType(
				Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Registers one receiver for the battery-changed broadcast, and nowElectricity updates on each
	 * change. The printed value is the one stored before this registration.
	 */
	public void getElectricity() {
		System.out.println("electricity: " + nowElectricity);
		try {
			if (mbatteryReceiver == null) {
				mbatteryReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
						}
						int level = intent.getIntExtra("level", 0);
						int scale = intent.getIntExtra("scale", 100);

						// Example: level 45 with scale 100 gives 45, and level 90 with scale 200
						// also gives 45. Multiplying before dividing keeps integer precision;
						// absent extras default to 0 and 100, giving 0.
						nowElectricity = (level * 100) / scale;
					}
				};
			}
			registerReceiver(mbatteryReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
		} catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "ServiceDemo onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers a service destroyed before onStart created the receiver.
		if (mbatteryReceiver != null) {
			unregisterReceiver(mbatteryReceiver);
		}
	}

}
