/*
 * Popup menu inflated from device_btn_dialog. Its three buttons all report to one caller-supplied
 * listener, which tells them apart by view id. The popup sizes itself to its content, takes focus,
 * uses a transparent background, and closes on a touch released above the pop_layout view.
 */
package hangzhou.kankun;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import hangzhou.kankun.am.R;

public class SelectPicPopupWindow extends PopupWindow {
	private Button btn_timer, btn_delay, btn_uart;
	private View mMenuView;
	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.device_btn_dialog, null);
		btn_timer = (Button) mMenuView.findViewById(R.id.timerTask);  
		btn_delay = (Button) mMenuView.findViewById(R.id.delayTask);
		btn_uart = (Button) mMenuView.findViewById(R.id.uartTask);
		// 设置按钮监听
		btn_timer.setOnClickListener(itemsOnClick);
		btn_delay.setOnClickListener(itemsOnClick);
		btn_uart.setOnClickListener(itemsOnClick);
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// getTop and event.getY are both relative to mMenuView. With pop_layout's top at
				// 120, a release at y 40 lies above the menu and dismisses it.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Every touch on the root view is consumed, including those that do not dismiss
				// the popup.
				return true;
			}
		});

	}

}
