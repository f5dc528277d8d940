/*
 * Exercises the More tab and the code behind it under Robolectric. It covers the reminder switch,
 * its time picker and the daily alarm, and the notification listing deals newer than the stored
 * exit time. It also covers the update check, the links to other pages, feedback validation and
 * submission to the test server, the help and about pages, and the application's map engine start.
 * The last tests cover GetPicTask's downloads and thumbnail files, including missing and cut-off
 * pictures. Background work is awaited with the inherited waitFor helper.
 */
package com.solvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solvilio.activity.AboutActivity;
import com.solvilio.activity.MoreActivity;
import com.solvilio.activity.YijianFankuiActivity;
import com.solvilio.activity.ZhifuHelpActivity;
import com.solvilio.task.GetPicTask;
import com.solvilio.util.PropertyField;
import com.solvilio.util.Utils;


public class MoreTest extends AppTest {
	/**
	 * All preferences, alarm and notification lookups go through the application context, so the
	 * test reads what the activities wrote.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * The TIXING file holds the reminder flag, its time string and the last exit time.
	 */
	private SharedPreferences tixingSp() {
		return mContext.getSharedPreferences(PropertyField.TIXING, Context.MODE_PRIVATE);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The file GetPicTask keeps a picture in (its folder is fixed when the class loads). */
	private static File kept(String url) throws Exception {
		// PIC_DIR is a private static field, so it is read by reflection with a null receiver; the
		// file name is the MD5 sign of the URL.
		Field dir = GetPicTask.class.getDeclaredField("PIC_DIR");
		dir.setAccessible(true);
		return new File((File) dir.get(null), Utils.md5Sign(url));
	}

	/** Turns the reminder on in the More tab and returns its alarm. */
	private ShadowAlarmManager.ScheduledAlarm switchOn() {
		// Each call builds a new activity and clicks the switch, which toggles it. The result is
		// "on" only if the reminder was off before the call.
		MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
		activity.findViewById(R.id.tixing_image_view).performClick();
		return alarms().peekNextScheduledAlarm();
	}

	@Test
	public void reminderSwitchSetsAndCancelsTheDailyAlarm() {
		MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// The reminder starts switched off, so its time row is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.tixing_view).getVisibility());
		activity.findViewById(R.id.tixing_image_view).performClick();

		assertTrue(tixingSp().getBoolean(PropertyField.TIXING_FLAG, false));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tixing_view).getVisibility());
		String time = text(activity, R.id.tixing_time_view);
		// The time shown on screen is the same string saved under TIXING_TIME.
		assertEquals(time, tixingSp().getString(PropertyField.TIXING_TIME, ""));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The alarm repeats every day.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// The trigger's hour and minute, formatted as HH:mm, must equal the shown time; 7 and 5
		// would format as "07:05".
		assertEquals(time, String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
		long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
		// The first trigger is the next occurrence of that time, strictly in the future and at
		// most one day away.
		assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);

		// A second click switches the reminder off, hides the row and cancels the alarm.
		activity.findViewById(R.id.tixing_image_view).performClick();
		assertFalse(tixingSp().getBoolean(PropertyField.TIXING_FLAG, true));
		assertEquals(View.GONE, activity.findViewById(R.id.tixing_view).getVisibility());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void reminderTimeIsPickedSavedAndShownAgain() {
		// The reminder is switched on first, so the time row is visible and clickable on the new
		// activity.
		switchOn();
		MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
		activity.findViewById(R.id.tixing_view).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime sets the picker to 07:05, and the positive button confirms it.
		dialog.updateTime(7, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals("07:05", text(activity, R.id.tixing_time_view));
		// Exactly one alarm remains, so a new time replaces the old alarm instead of adding a
		// second one.
		assertEquals(1, alarms().getScheduledAlarms().size());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, at.get(Calendar.MINUTE));

		// A new activity reads the saved time and flag back from preferences.
		MoreActivity again = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals("07:05", text(again, R.id.tixing_time_view));
		assertEquals(View.VISIBLE, again.findViewById(R.id.tixing_view).getVisibility());
	}

	@Test
	public void reminderNotifiesTheDealsNewerThanTheLastExit() {
		// 12 seed deals began at 1765584000; deal 13 before, deal 12 has not begun yet
		tixingSp().edit().putLong(PropertyField.LAST_EXIT_TIME, (1765584000L - 1) * 1000).commit();
		// Firing the scheduled alarm runs the reminder's check; the test waits until one
		// notification is posted.
		alarms().fireAlarm(switchOn());
		waitFor(() -> notifications().size() == 1);

		Notification notification = notifications().getAllNotifications().get(0);
		// The title gives the count of deals found, here 12.
		assertEquals("有12个新团购", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text.contains("双人火锅套餐，仅售98元"));
		assertTrue(text.contains("上海小笼包，仅售25元"));
		// Deals outside the window are left out of the text.
		assertFalse(text.contains("夏日冰饮券"));
		assertFalse(text.contains("新春年夜饭"));
	}

	@Test
	public void reminderStaysQuietWithoutNewerDeals() {
		// AsyncTask work runs inline on the calling thread, so the reminder's check finishes
		// inside fireAlarm.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// With the exit time set to now, no deal began after it, so nothing is posted.
		tixingSp().edit().putLong(PropertyField.LAST_EXIT_TIME, System.currentTimeMillis()).commit();
		alarms().fireAlarm(switchOn());
		waitFor(() -> true);
		assertEquals(0, notifications().size());
	}

	@Test
	public void moreTabShowsVersionChecksUpdateAndOpensItsPages() {
		MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals("当前版本：1.0", text(activity, R.id.version_view));

		activity.findViewById(R.id.check_update_view).performClick();
		// The update check answers in the background, so the test waits for its toast rather than
		// reading it at once.
		waitFor(() -> "没有更新".equals(ShadowToast.getTextOfLatestToast()));

		activity.findViewById(R.id.yjfk_view).performClick();
		assertEquals(YijianFankuiActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.zfbz_view).performClick();
		assertEquals(ZhifuHelpActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.about_ss_view).performClick();
		assertEquals(AboutActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackIsStoredByTheServer() {
		// The saved user id 1 is what the server records as the feedback's userid.
		Utils.saveID(mContext, "1");
		YijianFankuiActivity activity = Robolectric.buildActivity(YijianFankuiActivity.class).setup().get();
		type(activity, R.id.name_view, "张先生");
		type(activity, R.id.mobile_view, "13900000000");
		type(activity, R.id.content_view, "希望多一些周末的团购");
		activity.findViewById(R.id.submit_view).performClick();
		waitFor(() -> "谢谢您的反馈,我们会尽快处理!".equals(ShadowToast.getTextOfLatestToast()));

		// The server stores the form as name to title, mobile to contact and content to message.
		assertEquals(1, server.store.feedbacks.size());
		JsonObject feedback = server.store.feedbacks.get(0).getAsJsonObject();
		assertEquals("1", feedback.get("userid").getAsString());
		assertEquals("张先生", feedback.get("title").getAsString());
		assertEquals("13900000000", feedback.get("contact").getAsString());
		assertEquals("希望多一些周末的团购", feedback.get("message").getAsString());
	}

	@Test
	public void feedbackNeedsNameContactAndContent() {
		YijianFankuiActivity activity = Robolectric.buildActivity(YijianFankuiActivity.class).setup().get();
		View submit = activity.findViewById(R.id.submit_view);
		// Fields are checked in order (name, then contact, then content), and each failure shows
		// its own toast.
		submit.performClick();
		assertEquals("称呼不能够为空!", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.name_view, "张先生");
		submit.performClick();
		assertEquals("联系方式不能够为空!", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.mobile_view, "13900000000");
		// Content made only of spaces counts as empty.
		type(activity, R.id.content_view, "  ");
		submit.performClick();
		assertEquals("内容不能够为空!", ShadowToast.getTextOfLatestToast());
		// No failed submission reaches the server.
		assertEquals(0, server.store.feedbacks.size());
	}

	@Test
	public void helpAndAboutPagesShowTheirTexts() {
		Activity help = Robolectric.buildActivity(ZhifuHelpActivity.class).setup().get();
		assertEquals("支付帮助", text(help, R.id.title_view));
		help.findViewById(R.id.back_view).performClick();
		// The back view finishes the activity.
		assertTrue(help.isFinishing());

		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("关于我们", text(about, R.id.title_view));
		assertEquals("公司地址：北京市海淀区示例路1号", text(about, R.id.address));
		assertEquals("客服电话：400-000-0000", text(about, R.id.phone_number));
		about.findViewById(R.id.back_view).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void applicationStartsTheMapEngineAndShowsTheRefusedKey() {
		YcssApplication app = (YcssApplication) RuntimeEnvironment.getApplication();
		// getInstance returns the very object Robolectric created as the application.
		assertTrue(app == YcssApplication.getInstance());
		assertNotNull(app.mBMapManager);
		// The map manager exists even though its start reports the same error toast seen in
		// MainActivityTest.
		assertEquals("BMapManager  初始化错误!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void picturesAreDownloadedAndKeptAsThumbnails() throws Exception {
		String url = PropertyField.IMAGE_SERVER_URI + "team1.png";
		AtomicReference<Drawable> drawable = new AtomicReference<>();
		// downloadPic hands the callback a full-size Drawable, 64 pixels wide for this picture.
		GetPicTask.getInstance().downloadPic(url, drawable::set);
		waitFor(() -> drawable.get() != null);
		assertEquals(64, drawable.get().getIntrinsicWidth());

		AtomicReference<Bitmap> bitmap = new AtomicReference<>();
		// savePic scales the picture to the requested 32 by 24 and keeps it in the file named by
		// kept(url).
		GetPicTask.getInstance().savePic(url, bitmap::set, 32, 24);
		waitFor(() -> bitmap.get() != null);
		assertEquals(32, bitmap.get().getWidth());
		assertEquals(24, bitmap.get().getHeight());
		assertTrue(kept(url).isFile());

		// kept: answered at once from the file
		bitmap.set(null);
		// With the file already kept, the answer comes before savePic returns, already at the new
		// size of 16 by 12, so no wait is needed.
		GetPicTask.getInstance().savePic(url, bitmap::set, 16, 12);
		assertEquals(16, bitmap.get().getWidth());
	}

	@Test
	public void missingPictureGivesNoBitmapAndKeepsNoFile() throws Exception {
		String url = PropertyField.IMAGE_SERVER_URI + "none.png";
		AtomicReference<String> answer = new AtomicReference<>();
		// String.valueOf turns a null bitmap into "null", so a set value shows that the callback
		// ran with no picture.
		GetPicTask.getInstance().savePic(url, bm -> answer.set(String.valueOf(bm)), 32, 24);
		waitFor(() -> answer.get() != null);
		assertEquals("null", answer.get());
		// A failed fetch leaves no file in the picture folder.
		assertFalse(kept(url).exists());

		answer.set(null);
		GetPicTask.getInstance().downloadPic(url, d -> answer.set(String.valueOf(d)));
		waitFor(() -> answer.get() != null);
		assertEquals("null", answer.get());
	}

	@Test
	public void brokenDownloadKeepsNoFile() throws Exception {
		// a picture host that drops the connection after the first piece
		ServerSocket host = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = host.accept()) {
				s.getInputStream().read(new byte[4096]);
				// The reply announces a chunked body and sends one ten-byte chunk ("a" in hex). It
				// then closes without the final zero-length chunk, so the body ends early.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
			} catch (IOException e) {
			}
		}).start();
		String url = "http://127.0.0.1:" + host.getLocalPort() + "/broken.png";
		AtomicReference<String> answer = new AtomicReference<>();
		GetPicTask.getInstance().savePic(url, bm -> answer.set(String.valueOf(bm)), 32, 24);
		waitFor(() -> answer.get() != null);
		// The listening socket is closed only after the answer arrives.
		host.close();
		assertEquals("null", answer.get());
		// A cut-off download must be reported as null and must leave no partial file behind.
		assertFalse(kept(url).exists());
	}
}
