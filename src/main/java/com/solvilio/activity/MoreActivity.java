/*
 * Runs the "more" screen, which links to feedback, payment help and about pages, checks for an app
 * update on request and manages a reminder switch and time. onResume reloads the switch and time
 * from the TIXING preferences each time the screen shows. saveTixingFlag writes both back, redraws
 * the switch and re-arms TixingReceiver's alarm. The time view's text is the shared state: the
 * picker writes it, saveTixingFlag saves and schedules it, and reopening the picker parses it.
 */
package com.solvilio.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.solvilio.R;
import com.solvilio.service.TixingReceiver;
import com.solvilio.util.PropertyField;
import com.solvilio.util.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 更多页面
 */
public class MoreActivity extends Activity implements View.OnClickListener{
	private ImageView mBackView;
	private TextView mTitleView;
	// 关于速寻
	private View mAboutSsView;
	// 检查更新
	private View mCheckUpdateView;
	
	// 意见反馈
	private View mYjfkView;
	
	// 支付帮助
	private View mZfbzView;

	// 提醒开关
	private ImageView mTixingImageView;

	// 提醒时间
	private TextView mTixingTimeView;

	// 提醒时间所在的容器
	private View mTixingView;

	// 偏好设置
	private SharedPreferences mSp;

	// 是否提醒的标识
	private boolean mTixingFlag;

	//显示版本号
	private TextView mVersionView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		
		findViews();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// mSp is first assigned here, so saveTixingFlag depends on onResume having run; any
		// exception is ignored and the views keep their old state.
		try{
			// 获取偏好设置保存的提醒选项和提醒时间
			mSp = getSharedPreferences(PropertyField.TIXING, Context.MODE_PRIVATE);
			mTixingFlag = mSp.getBoolean(PropertyField.TIXING_FLAG, false);
			
			if (mTixingFlag) {// 开关开启
				setTixingView(true);
			} else {// 开关关闭
				setTixingView(false);
			}
			
			// 读取提醒时间，为空时取当前时间
			String tixingTime = mSp.getString(PropertyField.TIXING_TIME, "");
			// With no saved time the current time is shown, e.g. "09:05"; it is stored only when
			// saveTixingFlag next runs.
			if(Utils.isEmpty(tixingTime)){
				tixingTime = Utils.dateToString(new Date(), "HH:mm");
			}
			// 并设置提醒时间的值
			mTixingTimeView.setText(tixingTime);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * 根据开关状态选择该显示的 UI
	 * 
	 * @param flag
	 *            true 表示开关开启，false 表示开关关闭
	 */
	private void setTixingView(boolean flag) {
		// Turning the switch off also hides the time row, so the time cannot be picked while
		// reminders are off.
		if (flag) {
			mTixingView.setVisibility(View.VISIBLE);
			mTixingImageView.setBackgroundResource(R.drawable.tixing_open_bg);
		} else {
			mTixingView.setVisibility(View.GONE);
			mTixingImageView.setBackgroundResource(R.drawable.tixing_close_bg);
		}
	}
	
	/**
	 * 保存提醒按钮状态
	 * @param flag
	 */
	private void saveTixingFlag(boolean flag){
		// Both the flag and the displayed time are written, so switching on without picking a time
		// stores the fallback time shown.
		SharedPreferences.Editor editor = mSp.edit();		
		if(flag){
			editor.putBoolean(PropertyField.TIXING_FLAG, true);
		} else {
			editor.putBoolean(PropertyField.TIXING_FLAG, false);
		}
		editor.putString(PropertyField.TIXING_TIME, mTixingTimeView.getText().toString());
		// commit writes synchronously, so the values are stored before the alarm is set.
		editor.commit();
		setTixingView(flag);
		// The alarm gets the same "HH:mm" text that was just saved.
		TixingReceiver.setAlarm(this, flag, mTixingTimeView.getText().toString());
	}
	
	private void findViews(){
		mBackView = (ImageView) findViewById(R.id.back_view);
		// The back arrow is hidden on this screen.
		mBackView.setVisibility(View.GONE);
		
		mTitleView = (TextView) findViewById(R.id.title_view);
		mTitleView.setText(R.string.more);
		
		mAboutSsView = findViewById(R.id.about_ss_view);
		mCheckUpdateView = findViewById(R.id.check_update_view);
		mYjfkView = findViewById(R.id.yjfk_view);
		mZfbzView = findViewById(R.id.zfbz_view);
		
		mTixingImageView = (ImageView) findViewById(R.id.tixing_image_view);
		mTixingTimeView = (TextView) findViewById(R.id.tixing_time_view);		
		mTixingView = findViewById(R.id.tixing_view);
		
		mAboutSsView.setOnClickListener(this);
		mYjfkView.setOnClickListener(this);
		mZfbzView.setOnClickListener(this);
		mCheckUpdateView.setOnClickListener(this);
		mTixingImageView.setOnClickListener(this);
		mTixingView.setOnClickListener(this);
		
		mVersionView = (TextView) findViewById(R.id.version_view);
		try {
			// A lookup failure is only logged and leaves the version view with its layout text.
			String versionName = getPackageManager().getPackageInfo("com.solvilio", 0).versionName;
			String versionInfo = String.format(getString(R.string.version_info), versionName);
			mVersionView.setText(versionInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
		// 更新代理是静态的，销毁时清除监听，以免持有本页面
		UmengUpdateAgent.setUpdateListener(null);
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yjfk_view:
			Intent intent = new Intent(this, YijianFankuiActivity.class);
			startActivity(intent);
			break;
		case R.id.zfbz_view:
			intent = new Intent(this, ZhifuHelpActivity.class);
			startActivity(intent);
			break;
		case R.id.about_ss_view:{
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.check_update_view:
			// Each click reconfigures the update agent: it may check over any network, does not
			// pop up on its own, and reports to updateListener.
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(updateListener);
			UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {
				@Override
				public void OnDownloadEnd(int result) {
				}
			});
			UmengUpdateAgent.update(this);
			break;
		case R.id.tixing_image_view:
			// saveTixingFlag receives the new state first, then mTixingFlag is flipped so the
			// field matches what was saved.
			if(mTixingFlag){
				saveTixingFlag(false);
			}else{
				saveTixingFlag(true);
			}
			
			mTixingFlag = !mTixingFlag;
			break;
		case R.id.tixing_view:
			TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker timerPicker, int hourOfDay, int minute) {
									
					// Hour and minute are zero-padded to two digits, e.g. 7 and 5 give "07:05".
					String hour = (hourOfDay < 10) ? ("0" + hourOfDay) : (hourOfDay + "");
					String min = minute + "";
					if(minute < 10) {
						min = "0" + minute;
					}
					mTixingTimeView.setText(hour + ":" + min);
					// Picking a time saves it and turns the reminder on.
					saveTixingFlag(true);
				}
			};
			Calendar calendar = Calendar.getInstance();
			Dialog dialog;
			try{
				// Opens at the displayed time; if that text does not split into two numbers, the
				// catch opens the picker at the current time.
				String[] timeArr = mTixingTimeView.getText().toString().split(":");
				// The final true selects the 24-hour picker layout.
				dialog = new TimePickerDialog(this, timeListener, Integer.parseInt(timeArr[0]), Integer.parseInt(timeArr[1]), true);
				dialog.show();
			}catch(Exception e){
				dialog = new TimePickerDialog(this, timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
				dialog.show();
			}
			break;
		default:
			break;
		}
	}
	
	// 检查更新回调
    UmengUpdateListener updateListener = new UmengUpdateListener() {
         @Override
         public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
             // Statuses other than 0 to 3 show nothing.
             switch (updateStatus) {
             case 0: // has update
                 Log.i("--->", "callback result");
                 UmengUpdateAgent.showUpdateDialog(MoreActivity.this, updateInfo);
                 break;
             case 1: // has no update
                 Toast.makeText(MoreActivity.this, "没有更新", Toast.LENGTH_SHORT).show();
                 break;
             case 2: // none wifi
                 Toast.makeText(MoreActivity.this, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT).show();
                 break;
             case 3: // time out
                 Toast.makeText(MoreActivity.this, "超时", Toast.LENGTH_SHORT).show();
                 break;
             }
         }
     };
}
