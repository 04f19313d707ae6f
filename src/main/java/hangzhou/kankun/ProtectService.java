/*
 * Background service that watches battery broadcasts and switches a plug off over UDP when the
 * charge passes 98%, or raises alerts when the charger is plugged in or pulled during protection.
 * onStart copies device parameters from the start intent, creates a main-thread Handler and
 * registers the battery receiver. OperationThread runs the switch exchange, trying a relay host
 * first (unless started with "direct") and the plug's LAN address as fallback. It then reports
 * "ok" or "timeout" to the Handler, which stops the service on success or starts another "close"
 * attempt otherwise. dev_state, cmdSocket and the static flags are shared by the receiver, the
 * worker threads and DeviceActivity's static widgets.
 */
package hangzhou.kankun;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import hangzhou.kankun.am.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProtectService extends Service{

	/**
	 * Created in onStart; every OperationThread that gets past cmdLock ends by sending its result
	 * through it.
	 */
	private Handler mHandler = null;
	
	static String dev_mac;
	String dev_ip;
	String dev_br;
	String dev_word;
	String dev_port;
	String dev_state;
	String dev_type;
	public static final String ACTION ="hangzhou.kankun.ProtectService";
	/**
	 * BatteryReceiver checks this to decide whether charger state matters; this class only ever
	 * clears it.
	 */
	static boolean isProtect;
	static boolean isFirst = true;
	static boolean isActionForClick = true;
	static boolean isInfo = true;
	BroadcastReceiver mbatteryReceiver;
	
	WifiJniC jnic = new WifiJniC();
	DatagramSocket cmdSocket;
	/**
	 * Serialises exchanges. A thread that finds it already true returns at once, sending nothing
	 * and posting no message, so overlapping close requests collapse into one.
	 */
	AtomicBoolean cmdLock = new AtomicBoolean(false);
	boolean isDirectThread = false;
	private static final String TAG = "ServiceDemo";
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
		
		// A null intent carries no device data, so the service stops instead of starting
		// protection.
		if(intent==null){
			
			this.stopSelf();
		}else{
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					
					// "ok" ends the service. Any other result starts a fresh "close" attempt,
					// which repeats until one succeeds or the service stops.
					if(msg.obj.toString().equals("ok")) {
						isProtect = false;
						stopSelf();
					}else {
						OperationThread op = new OperationThread("close");
						op.start();
					}  
				}
			};	
			dev_mac = intent.getStringExtra("mac");
			dev_state = intent.getStringExtra("state");
			// When true, the relay phases are skipped and only the plug's LAN address is tried.
			isDirectThread = intent.getBooleanExtra("direct", false);
			dev_br = intent.getStringExtra("dev_br");
			dev_ip = intent.getStringExtra("dev_ip");
			dev_word = intent.getStringExtra("dev_word");
			dev_port = intent.getStringExtra("dev_port");
			dev_type = intent.getStringExtra("dev_type");
			Log.v(TAG, "ServiceDemo onStart");

			super.onStart(intent, startId);
			protect_device();
		}
	}
	/**
	 * Two-phase handshake per target. Phase one sends the command and waits for a reply whose
	 * state field is "confirm#<data>" with data other than "failed". Phase two resends that
	 * confirm string as the command until the reply state is "open" or "close".
	 */
	private class OperationThread extends Thread {
		String deviceState;
		int confirmTimes;  
		String confirmData;  
		boolean errPassword;
		public OperationThread(String deviceState) {
			this.deviceState = deviceState;
		}
		String host_ip;
		public void run() {
			if(!cmdLock.getAndSet(true)) {
				errPassword = false;
				int repeat_time;
				String cmd = deviceState;
				Log.v("=====cmd=====", cmd);
				boolean getAck = false;
				try {
					// A new socket is made for every run. Its 3-second receive timeout is what
					// drives the repeat_time count in the loops below.
					cmdSocket = new DatagramSocket();
					cmdSocket.setSoTimeout(3000);
				} catch (SocketException e1) {
					e1.printStackTrace();
				}
				// repeat_time is not reset between the two relay phases, so together they allow at
				// most 11 timeouts; it is reset again before the LAN phases.
				repeat_time = 0;
				confirmTimes = 0;
				byte[] backbuf;
				if(!isDirectThread) {
					try {
						// The relay host depends on whether a version entry is stored for this
						// MAC.
						InetAddress serverAddress = InetAddress.getByName(PreferencesUtil.getServerNameByMac(
								ProtectService.this, dev_mac));
						host_ip = serverAddress.getHostAddress();//得到服务器的IP
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
					while(!getAck) {
						if(errPassword) break;
						try {
							InetAddress address = InetAddress.getByName(host_ip);
							// Fields are joined by "%": prefix, MAC, dev_word, command and
							// "request". jnic.encode transforms the string before it goes to the
							// fixed relay port.
							String udp_cmd="wan_phone%" + dev_mac+"%" +dev_word +"%"+ cmd+"%request";
							byte[]  cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
							DatagramPacket datapacket =
									new DatagramPacket(cmd_buf, cmd_buf.length, address,45398 );
							cmdSocket.send(datapacket);
							Log.d("TAG", udp_cmd);

						} catch (IOException e) {
							e.printStackTrace();
						}

						backbuf = new byte[1024];
						DatagramPacket backPacket = new DatagramPacket(backbuf, backbuf.length);
						try {
							cmdSocket.receive(backPacket);							
							int len = backPacket.getLength();
							String backMsg = jnic.decode(backbuf, len);
							String[] back_data = backMsg.split("%");
							Log.d("TAG", backMsg);
							// A reply counts only with at least five "%" fields and "rack" in
							// field 4; field 3 carries the state. For example,
							// "a%b%c%confirm#k9%rack" gives cmdinfo {"confirm","k9"}, so
							// confirmData becomes "confirm#k9" and phase one ends.
							if(back_data.length > 4 && back_data[4].equals("rack")) {
								dev_state = back_data[3];
								// "retry" ends the phase at once with getAck still false.
								if(dev_state.equals("retry")) {
									break;
								} else {
									String[] cmdinfo = dev_state.split("#");
									if(cmdinfo[0].equals("confirm")) {
										if(cmdinfo.length > 1 && !cmdinfo[1].equals("failed")) {
											confirmData = dev_state;
											Log.d("TAG", "confirmData is "+confirmData);
											getAck = true;
										} else {
											// Failed or unrelated replies are counted separately
											// from timeouts; the eleventh one ends the phase.
											confirmTimes++;
											if(confirmTimes > 10) {
												break;
											}
										}
									} else {
										confirmTimes++;
										if(confirmTimes > 10) {
											break;
										}
									}
								}
							}
						}catch (IOException e) {
							repeat_time++;
							if(repeat_time > 10) {
								break;
							}
						}
					}
					
					// Phase two runs only if phase one produced confirm data; it clears getAck and
					// confirmTimes but keeps repeat_time.
					if(getAck) {
						getAck = false;
						confirmTimes = 0;
						while(!getAck) {
							if(errPassword)break;
							try {
								InetAddress address = InetAddress.getByName(host_ip);
								// dev_state holds the confirm string here, so this sends the
								// confirm data back as the command.
								String udp_cmd="wan_phone%" + dev_mac+"%" + dev_word+"%" + dev_state+"%request";
								byte[]  cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
								DatagramPacket datapacket =
										new DatagramPacket(cmd_buf, cmd_buf.length, address,45398 );
								cmdSocket.send(datapacket);
								Log.d("TAG", udp_cmd);

							} catch (IOException e) {
								e.printStackTrace();
							}

							backbuf = new byte[1024];
							DatagramPacket backPacket = new DatagramPacket(backbuf, backbuf.length);
							try {
								cmdSocket.receive(backPacket);							
								int len = backPacket.getLength();
								String backMsg = jnic.decode(backbuf, len);
								String[] back_data = backMsg.split("%");
								Log.d("TAG", backMsg);
								if(back_data.length > 4 && back_data[4].equals("rack")) {
									dev_state = back_data[3];
									if(dev_state.equals("retry")) {
										break;
									} else {
										if(dev_state.equals("open") || dev_state.equals("close")) {
											getAck = true;
										} else {
											// Replies overwrite dev_state, so it is restored to
											// the confirm data before the next send repeats it.
											dev_state = confirmData;
											confirmTimes++;
											if(confirmTimes > 10) {
												break;
											}
										}
									}
								}		
							}catch (IOException e) {
								repeat_time++;
								if(repeat_time > 10) {
									break;
								}
							}
						}
					}					
				} 
				
				// The plug itself is asked only when the server did not switch it.
				if(!getAck) {
				// The LAN attempt starts with fresh counters, independent of how the relay phases
				// ended.
				repeat_time = 0;
				confirmTimes = 0;
				while(!getAck) {
					if(errPassword)break;
					try {
						InetAddress address = InetAddress.getByName(dev_ip);
						String udp_cmd="lan_phone%" + dev_mac+"%" +dev_word +"%"+ cmd+"%request";
						byte[]  cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
						DatagramPacket datapacket =
								new DatagramPacket(cmd_buf, cmd_buf.length, address,Integer.valueOf(dev_port) );
						cmdSocket.send(datapacket);
						Log.d("TAG", udp_cmd);

					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						backbuf = new byte[1024];
						DatagramPacket datapacket =
								new DatagramPacket(backbuf, backbuf.length);						
						cmdSocket.receive(datapacket);							
						int len = datapacket.getLength();
						String backMsg = jnic.decode(backbuf, len);
						String[] back_data = backMsg.split("%");
						Log.d("TAG", backMsg);
						if(back_data.length > 4 && back_data[4].equals("rack")) {
							dev_state = back_data[3];
							if(dev_state.equals("retry")) {
								break;
							} else {
								String[] cmdinfo = dev_state.split("#");
								if(cmdinfo[0].equals("confirm")) {
									if(cmdinfo.length > 1 && !cmdinfo[1].equals("failed")) {
										confirmData = dev_state;
										Log.d("TAG", "confirmData is "+confirmData);
										getAck = true;
									} else {
										confirmTimes++;
										if(confirmTimes > 10) {
											break;
										}
									}
								} else {
									confirmTimes++;
									if(confirmTimes > 10) {
										break;
									}
								}
							}
						}
					}catch (IOException e) {
						repeat_time++;
						if(repeat_time > 10) {
							break;
						}
					}
				}
				
				if(getAck) {
					getAck = false;
					confirmTimes = 0;
					while(!getAck) {
						if(errPassword)break;
						try {
							InetAddress address = InetAddress.getByName(dev_ip);
							String udp_cmd="lan_phone%" + dev_mac+"%" + dev_word+"%" + dev_state+"%request";
							byte[]  cmd_buf = jnic.encode(udp_cmd, udp_cmd.length());
							DatagramPacket datapacket =
									new DatagramPacket(cmd_buf, cmd_buf.length, address,Integer.valueOf(dev_port).intValue() );
							cmdSocket.send(datapacket);
							Log.d("TAG", udp_cmd);

						} catch (IOException e) {
							e.printStackTrace();
						}


						try {
							backbuf = new byte[1024];
							DatagramPacket datapacket =
									new DatagramPacket(backbuf, backbuf.length);						
							cmdSocket.receive(datapacket);							
							int len = datapacket.getLength();
							String backMsg = jnic.decode(backbuf, len);
							Log.d("TAG", backMsg);
							String[] back_data = backMsg.split("%");
							if(back_data.length > 4 && back_data[4].equals("rack")) {
								dev_state = back_data[3];
								if(dev_state.equals("retry")) {
									// Only in this phase does "retry" set errPassword, which every
									// loop checks before sending.
									errPassword = true;
									break;
								} else {
									if(dev_state.equals("open") || dev_state.equals("close")) {
										getAck = true;
									} else {
										dev_state = confirmData;
										Log.d("TAG", "confirm data is "+ confirmData);
										confirmTimes++;
										if(confirmTimes > 10) {
											break;
										}
									}
								}
							}	
						}catch (IOException e) {
							repeat_time++;
							if(repeat_time > 10) {
								break;
							}
						}
					}
				}

				}
				// getAck is true only if the last phase that ran got "open" or "close"; every
				// other exit reports "timeout".
				Message msg = new Message();
				if(getAck) {
					msg.obj="ok";
				} else {
					msg.obj = "timeout";
				}
				mHandler.sendMessage(msg);
				// The socket is closed and the lock released last, so the next thread cannot start
				// while this socket is still in use.
				cmdSocket.close();
				cmdLock.set(false);
			}
		}
	}
	/**
	 * Broadcasts the two resource ids under the "android.intent.action.protectmsg" action from a
	 * short-lived thread.
	 */
	public void sendMsg(final int msg, final int title){
		new Thread(){
	        public void run()
	        {	            
	        	Intent it = new Intent();
	        	it.putExtra("msg",msg);
	        	it.putExtra("title",title);
	        	it.setAction("android.intent.action.protectmsg");
	        	sendBroadcast(it);
	        }
		}.start();
	}
	/**
	 * The receiver is created once and then registered. BATTERY_CHANGED is a sticky broadcast, so
	 * onReceive runs right away with the current level. Any exception from registering is ignored.
	 */
	public void protect_device(){
        try {

        	
        	if (null == mbatteryReceiver) { 
        		mbatteryReceiver = new BatteryReceiver();   
        	}
        	registerReceiver(mbatteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED")); 
            }catch (Exception e) {
            }
	}
    private class BatteryReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	// Percent is level*100/scale in integer math. Level 99 with scale 100 gives 99, which
        	// is over 98 and triggers close. Level 197 with scale 200 gives 98, which does not.
        	int level = intent.getIntExtra("level", 0);   
        	int scale = intent.getIntExtra("scale", 100);
        	DeviceActivity.showNowElectricity.setText(getResources().getString(R.string.batteryLevel)+"："+level*100/scale+"%");
        	// Above 98% the plug is switched off and the toggle unchecked, whether or not
        	// protection is on.
        	if(level*100/scale>98){
        		OperationThread op = new OperationThread("close");
    			op.start();
    			DeviceActivity.button_protect.setChecked(false);
        	}else if(isProtect)
        	{
	        	int plugged = intent.getIntExtra("plugged", 0);
	        	 if(plugged != 0) //插上充电器
	        	 {
	        		 // isInfo limits the success notice to one per protection period until the
	        		 // unplug branch resets it.
	        		 if(isInfo)
	     			{
	        			 Intent intent2 = new Intent();
	        			 intent2.putExtra("img",getResources().getString(R.string.setSuccess));
		     			intent2.putExtra("title",getResources().getString(R.string.title_alert));
		     			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		     			intent2.setClass(ProtectService.this, ShowDialogActivity.class);
		                sendMsg(R.string.setSuccess, R.string.title_alert);
	     			isInfo = false;  
	     			}
	        	 }    		
	             else
	             {
	                 // isActionForClick lets only the first unplug while protected raise the alert
	                 // and stop the service; it is cleared here, and this class never sets it true
	                 // again.
	                 if(isActionForClick){
	                	 isFirst = true;
	                	 isInfo = true;
	                	 isActionForClick = false;
	                        try{
	                            isProtect = false;
	                            DeviceActivity.button_protect.setChecked(false);
                                
                                Intent intent2 = new Intent();
                        		intent2.putExtra("img",getResources().getString(R.string.chargeProtectionMessage));
                        		intent2.putExtra("title",getResources().getString(R.string.error_alert));
                        		intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        		intent2.setClass(ProtectService.this, ShowDialogActivity.class);
                                sendMsg(R.string.chargeProtectionMessage, R.string.error_alert);
                                // Stopping leads to onDestroy, which unregisters this receiver.
                                stopSelf();
                            }catch(Exception ex){
                            	ex.printStackTrace();
                            }
	                 }   			
	             }			
        	}
        }   
    }
    
	
	@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "ServiceDemo onStartCommand");

		return super.onStartCommand(intent, flags, startId);
	}

	//当Service销毁的时候被执行
	@Override
		public void onDestroy() {
		super.onDestroy();
		// The receiver exists only if protect_device ran, so a service stopped for a null intent
		// skips unregistering.
		if (null != mbatteryReceiver) {
			unregisterReceiver(mbatteryReceiver);
	       }
	}

}
