/*
 * Schedules and handles a daily alarm that asks the server for new deals. setAlarm cancels any
 * earlier alarm and, when enabled, arms a repeating daily broadcast to this receiver at the given
 * HH:mm. Each broadcast keeps the receiver alive with goAsync, then a background task posts the
 * last exit time in seconds and parses the returned list with Gson. If any deals come back, one
 * notification lists all their titles. The pending result is finished on the main thread whatever
 * the outcome.
 */
package com.solvilio.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvilio.R;
import com.solvilio.activity.MainActivity;
import com.solvilio.bean.TeamBean;
import com.solvilio.internet.HttpClient;
import com.solvilio.internet.PostParameter;
import com.solvilio.json.JSONObject;
import com.solvilio.util.PropertyField;

import java.util.Calendar;
import java.util.List;

/**
 * 团购提醒：每天提醒时间到时，取上次退出之后的新团购，显示在一条通知里
 */
public class TixingReceiver extends BroadcastReceiver {
	private static final String CHANNEL_ID = "tixing";
	/**
	 * One fixed id, so each new notification replaces the previous one instead of stacking.
	 */
	private static final int NOTIFY_ID = 1;

	private Context mContext;
	private PendingResult mResult;

	/**
	 * 开关开启时按提醒时间(HH:mm)设置每天的闹钟，关闭时取消
	 */
	public static void setAlarm(Context context, boolean flag, String time) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and an identical explicit intent give the same PendingIntent each time,
		// so cancel removes whatever alarm an earlier call set.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0,
				new Intent(context, TixingReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.cancel(pi);
		if (!flag) {
			return;
		}
		// Android 13起通知需要用户允许
		if (Build.VERSION.SDK_INT >= 33 && context instanceof Activity
				&& context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
						!= PackageManager.PERMISSION_GRANTED) {
			((Activity) context).requestPermissions(
					new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
		}
		// The time must look like HH:mm; a missing colon or a non-numeric part throws, leaving no
		// alarm armed.
		String[] timeArr = time.split(":");
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeArr[0]));
		calendar.set(Calendar.MINUTE, Integer.parseInt(timeArr[1]));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// 今天的时间已过则从明天开始
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
			// Example: at 21:00, a time of 08:30 gives today at 08:30, which has passed, so the
			// first alarm is tomorrow at 08:30; a time equal to now also moves to tomorrow.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, pi);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context.getApplicationContext();
		// goAsync keeps the broadcast active after onReceive returns, until the task calls finish;
		// the application context is kept because the task uses it later.
		mResult = goAsync();
		new GetNewTeamTask().execute();
	}

	private void showNotification(List<TeamBean> list) {
		StringBuilder sb = new StringBuilder();
		// Titles are joined one per line, so two deals A and B give "A\nB" under the heading
		// 有2个新团购.
		for (TeamBean bean : list) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(bean.getTitle());
		}
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// From API 26 a channel is required; creating it again with the same id on later runs
			// is allowed.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					"团购提醒", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(mContext);
		}
		PendingIntent pi = PendingIntent.getActivity(mContext, 0,
				new Intent(mContext, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("有" + list.size() + "个新团购")
				.setContentText(sb.toString())
				.setStyle(new Notification.BigTextStyle().bigText(sb.toString()))
				.setContentIntent(pi)
				.setAutoCancel(true);
		nm.notify(NOTIFY_ID, builder.build());
	}

	private class GetNewTeamTask extends AsyncTask<Void, Void, List<TeamBean>> {

		@Override
		protected List<TeamBean> doInBackground(Void... params) {
			SharedPreferences sp = mContext.getSharedPreferences(PropertyField.TIXING,
					Context.MODE_PRIVATE);
			// 上次退出的时间(毫秒)，服务器按秒比较
			long lastExitTime = sp.getLong(PropertyField.LAST_EXIT_TIME, 0);
			try {
				// Milliseconds become whole seconds, so a saved 90500 gives 90; with no saved
				// value the time posted is 0.
				PostParameter[] p = { new PostParameter("time",
						(int) (lastExitTime / 1000)) };
				JSONObject object = new HttpClient().post(
						PropertyField.GET_NOTIFE_URI, p).asJSONObject();
				// Only code 1 counts as success; any other code, a network failure or bad JSON all
				// end in null, which shows no notification.
				if (object.getInt("code") == 1) {
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
					return gson.fromJson(object.getString("result"),
							new TypeToken<List<TeamBean>>() {
							}.getType());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<TeamBean> result) {
			if (result != null && result.size() > 0) {
				showNotification(result);
			}
			// finish runs for every outcome, so the pending broadcast is always released.
			mResult.finish();
		}
	}
}
