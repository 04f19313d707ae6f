/*
 * Shows two kinds of one-button alerts, each built from a title and a message. nomalAlert uses
 * CustomDialog2 and its OK button only dismisses the dialog. finishAlert uses a platform
 * AlertDialog whose button finishes the calling activity.
 */
package hangzhou.kankun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import custom.CustomDialog2;

import hangzhou.kankun.am.R;

public class AlertUtil {

	public static void nomalAlert(String title,String info,Activity context)
	{
		String ok = context.getResources().getString(R.string.ok);
		CustomDialog2.Builder builder = new CustomDialog2.Builder(context);
		builder.setMessage(info);
		builder.setTitle(title);
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();	
	}
	
	public static void finishAlert(String title,String info,final Activity context)//用来直接结束本activity的弹窗
	{
		String ok = context.getResources().getString(R.string.ok);
		// The OK text sits on the negative button, which still runs the finish listener when
		// tapped.
		Dialog dialog = new AlertDialog.Builder(context)
	          .setTitle(title).setMessage(info).setIcon(R.drawable.ic_launcher)
	          .setNegativeButton(ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog,
                       int which) {
            	   // context is final so the listener can reach it; tapping the button closes the
            	   // activity that showed the dialog.
            	   context.finish();
               }
               }).create();
		dialog.show();
	}

	
	
}
