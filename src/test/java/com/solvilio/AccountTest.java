/*
 * Robolectric tests that drive the account screens and the 我的 tab against the server provided by
 * AppTest. Each test seeds records into server.store and marks a user as logged in through the
 * same Utils calls the app uses. It then starts activities and checks views, toasts, started
 * intents, saved preferences and the server's stored records. Server replies arrive
 * asynchronously, so any check that depends on one waits through waitFor.
 */
package com.solvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvilio.activity.*;
import com.solvilio.bean.UserBean;
import com.solvilio.util.Utils;

import apiserver.Store;

/** The account screens and the 我的 tab against the replacement server. */
public class AccountTest extends AppTest {

	private Context context() {
		// Uses the application context, so preferences written here are the ones every activity
		// reads.
		return RuntimeEnvironment.getApplication();
	}

	private JsonObject user(int id) {
		// The tests change the returned record in place, as with the password edits below, and
		// expect the server to see the change.
		return Store.find(server.store.users, "id", String.valueOf(id));
	}

	/** Logs the seed user in, as LoginActivity saves it. */
	private void logIn(int id) {
		// Only the username and mobile are set, so the other saved user fields read back empty.
		JsonObject u = user(id);
		UserBean bean = new UserBean();
		bean.setUsername(u.get("username").getAsString());
		bean.setMobile(u.get("mobile").getAsString());
		Utils.saveID(context(), String.valueOf(id));
		Utils.saveKey(context(), Store.userkey(u));
		Utils.saveUserInfo(context(), bean);
		Utils.saveLoginFlag(context(), true);
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume; a null intent starts the
		// activity with a plain intent.
		return Robolectric.buildActivity(cls, intent == null ? new Intent(context(), cls) : intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks and waits for the toast. */
	private static void clickFor(Activity a, int id, String toast) {
		// Clearing old toasts first stops an earlier toast with the same text from ending the wait
		// at once.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static Intent next(Activity a, Class<?> cls) {
		// Each call takes the next started intent off the queue, so consecutive calls check
		// successive clicks.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void add(com.google.gson.JsonArray records, String json) {
		records.add(JsonParser.parseString(json));
	}

	@Test
	public void mineWithoutLoginOffersLogin() {
		MineActivity a = start(MineActivity.class, null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.mine_no_login).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.mine_has_login).getVisibility());
		a.findViewById(R.id.login_now).performClick();
		next(a, LoginActivity.class);
	}

	@Test
	public void mineShowsNameAndCountsRefreshedOnResume() {
		// User 1 owns o1 (unpay) and o2 (pay); o3 belongs to user 2 and must not be counted.
		add(server.store.orders, "{\"id\":\"o1\",\"userid\":1,\"teamid\":1,\"state\":\"unpay\"}");
		add(server.store.orders, "{\"id\":\"o2\",\"userid\":1,\"teamid\":2,\"state\":\"pay\"}");
		add(server.store.orders, "{\"id\":\"o3\",\"userid\":2,\"teamid\":2,\"state\":\"unpay\"}");
		// User 1 has one unused coupon (N) and two used ones (Y), so the unused count should be 1
		// and the used count 2.
		add(server.store.coupons, "{\"id\":\"c1\",\"userid\":1,\"orderid\":\"o2\",\"consume\":\"N\"}");
		add(server.store.coupons, "{\"id\":\"c2\",\"userid\":1,\"orderid\":\"o2\",\"consume\":\"Y\"}");
		add(server.store.coupons, "{\"id\":\"c3\",\"userid\":1,\"orderid\":\"o2\",\"consume\":\"Y\"}");
		// Only the first collect belongs to user 1, so collect_num should read 1.
		add(server.store.collects, "{\"id\":1,\"userid\":1,\"teamid\":1}");
		add(server.store.collects, "{\"id\":2,\"userid\":2,\"teamid\":1}");
		logIn(1);
		ActivityController<MineActivity> c = Robolectric.buildActivity(MineActivity.class).setup();
		MineActivity a = c.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.mine_has_login).getVisibility());
		assertEquals("buyer", text(a, R.id.user_name));
		// The counts arrive from the server after setup, so the test waits before making the exact
		// checks.
		waitFor(() -> "1".equals(text(a, R.id.collect_num)) && "2".equals(text(a, R.id.yxfCountView)));
		assertEquals("1", text(a, R.id.wfkCountView));
		assertEquals("1", text(a, R.id.yfkCountView));
		assertEquals("1", text(a, R.id.wxfCountView));

		// A fourth unpaid order for user 1 should raise the unpaid count to 2 after pause and
		// resume, which shows the counts reload on resume.
		add(server.store.orders, "{\"id\":\"o4\",\"userid\":1,\"teamid\":3,\"state\":\"unpay\"}");
		c.pause().resume();
		waitFor(() -> "2".equals(text(a, R.id.wfkCountView)));
	}

	@Test
	public void mineEntriesOpenTheirScreens() {
		// Each entry must start its own screen; paid orders and refunds share PayYesActivity, told
		// apart by CODE 0 and 1, and the two ticket lists are told apart by ISUSED N and Y.
		logIn(1);
		MineActivity a = start(MineActivity.class, null);
		a.findViewById(R.id.user_money).performClick();
		next(a, MineDetailActivity.class);
		a.findViewById(R.id.mine_collect_layout).performClick();
		next(a, MyCollectActivity.class);
		a.findViewById(R.id.mine_no_pay_layout).performClick();
		next(a, PayNoActivity.class);
		a.findViewById(R.id.mine_has_pay_layout).performClick();
		assertEquals(0, next(a, PayYesActivity.class).getIntExtra("CODE", -1));
		a.findViewById(R.id.mine_draw_back_layout).performClick();
		assertEquals(1, next(a, PayYesActivity.class).getIntExtra("CODE", -1));
		a.findViewById(R.id.mine_ticket_layout).performClick();
		next(a, MyTicketActivity1.class);
		a.findViewById(R.id.no_xiaofei_layout).performClick();
		assertEquals("N", next(a, MyTicketActivity.class).getStringExtra("ISUSED"));
		a.findViewById(R.id.had_xiaofei_layout).performClick();
		assertEquals("Y", next(a, MyTicketActivity.class).getStringExtra("ISUSED"));
	}

	@Test
	public void loginSavesTheUser() {
		// A correct email and password should close the screen with RESULT_OK and save id 1, the
		// user's key and the mobile.
		LoginActivity a = start(LoginActivity.class, null);
		type(a, R.id.user_name, "buyer@example.com");
		type(a, R.id.passw, "secret1");
		a.findViewById(R.id.login_but).performClick();
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(Utils.getLoginFlag(a));
		assertEquals("1", Utils.getID(a));
		assertEquals(Store.userkey(user(1)), Utils.getKey(a));
		assertEquals("13800138000", Utils.getUserInfo(a).getMobile());
	}

	@Test
	public void loginRefusesEmptyMalformedOrWrong() {
		// The checks run in order: empty name, empty password, email format, and only then the
		// server, whose refusal must not save a login.
		LoginActivity a = start(LoginActivity.class, null);
		clickFor(a, R.id.login_but, "用户名不能为空");
		type(a, R.id.user_name, "buyer");
		clickFor(a, R.id.login_but, "密码不能为空");
		type(a, R.id.passw, "secret1");
		clickFor(a, R.id.login_but, "登录邮箱格式错误");
		type(a, R.id.user_name, "buyer@example.com");
		type(a, R.id.passw, "secret2");
		clickFor(a, R.id.login_but, "登录失败");
		assertFalse(a.isFinishing());
		assertFalse(Utils.getLoginFlag(a));
	}

	@Test
	public void loginOpensRegist() {
		LoginActivity a = start(LoginActivity.class, null);
		a.findViewById(R.id.regist_but).performClick();
		next(a, RegistActivity.class);
	}

	@Test
	public void registLogsInOpensBindPhoneAndClosesLogin() {
		// LoginActivity is started first so the test can check that a successful registration also
		// closes it.
		LoginActivity login = start(LoginActivity.class, null);
		RegistActivity a = start(RegistActivity.class, null);
		type(a, R.id.email, "new@example.com");
		type(a, R.id.passw, "pw3");
		a.findViewById(R.id.regist).performClick();
		waitFor(a::isFinishing);
		JsonObject u = Store.find(server.store.users, "email", "new@example.com");
		// The saved id and key must match the record the server created for that email.
		assertEquals(u.get("id").getAsString(), Utils.getID(a));
		assertEquals(Store.userkey(u), Utils.getKey(a));
		assertTrue(Utils.getLoginFlag(a));
		// CODE 0 opens phone binding in its after-registration form.
		assertEquals(0, next(a, BindPhoneActivity.class).getIntExtra("CODE", -1));
		waitFor(login::isFinishing);
	}

	@Test
	public void registRefusesEmptyMalformedOrTakenEmail() {
		// buyer@example has no dot in its domain, but the empty password is reported first; the
		// format error appears only once a password is typed.
		RegistActivity a = start(RegistActivity.class, null);
		clickFor(a, R.id.regist, "邮箱不能为空");
		type(a, R.id.email, "buyer@example");
		clickFor(a, R.id.regist, "密码不能为空");
		type(a, R.id.passw, "pw");
		clickFor(a, R.id.regist, "邮箱格式有误");
		type(a, R.id.email, "buyer@example.com");
		// An email already in the store is refused, and the store keeps its two seed users.
		clickFor(a, R.id.regist, "注册失败");
		assertEquals(2, server.store.users.size());
		assertFalse(Utils.getLoginFlag(a));
	}

	private Intent bindIntent(int code) {
		return new Intent(context(), BindPhoneActivity.class).putExtra("CODE", code);
	}

	@Test
	public void bindPhoneBindsTheMobile() {
		logIn(2);
		// CODE 1 hides temp_view, the view whose click skips binding when CODE is 0.
		BindPhoneActivity a = start(BindPhoneActivity.class, bindIntent(1));
		assertEquals(View.GONE, a.findViewById(R.id.temp_view).getVisibility());
		type(a, R.id.phone_number, "13900139000");
		clickFor(a, R.id.get_code, "验证码已发出，请注意查收");
		// The code the server stored for user 2 after the send request is typed back in.
		type(a, R.id.code, user(2).get("smscode").getAsString());
		a.findViewById(R.id.regist).performClick();
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("13900139000", user(2).get("mobile").getAsString());
		assertEquals("13900139000", Utils.getUserInfo(a).getMobile());
	}

	@Test
	public void bindPhoneAfterRegistCanBeSkipped() {
		logIn(2);
		BindPhoneActivity a = start(BindPhoneActivity.class, bindIntent(0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.temp_view).getVisibility());
		a.findViewById(R.id.temp_view).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void bindPhoneRefusesBadMobileWrongCodeAndOldKey() {
		logIn(2);
		BindPhoneActivity a = start(BindPhoneActivity.class, bindIntent(1));
		// Ten digits, one fewer than the accepted number below, so sending a code is refused.
		type(a, R.id.phone_number, "1390013900");
		clickFor(a, R.id.get_code, "手机号码格式错误");
		// Submitting before any code has been sent is refused with its own message.
		clickFor(a, R.id.regist, "请先获取验证码");
		type(a, R.id.phone_number, "13900139000");
		clickFor(a, R.id.get_code, "验证码已发出，请注意查收");
		String code = user(2).get("smscode").getAsString();
		// Picks whichever of 000000 and 000001 differs from the real code, so the typed code is
		// always wrong.
		type(a, R.id.code, code.equals("000000") ? "000001" : "000000");
		clickFor(a, R.id.regist, "短信验证码错误");
		assertEquals("", user(2).get("mobile").getAsString());

		// the password changed elsewhere: the saved key is old
		user(2).addProperty("password", "changed");
		// With the correct code but a key made stale by the password change, the refusal must log
		// the user out and open LoginActivity.
		type(a, R.id.code, code);
		clickFor(a, R.id.regist, "密码已修改过，请重新登录");
		assertEquals("", user(2).get("mobile").getAsString());
		assertFalse(Utils.getLoginFlag(a));
		next(a, LoginActivity.class);
	}

	@Test
	public void mineDetailShowsAccountAndMoney() {
		logIn(1);
		MineDetailActivity a = start(MineDetailActivity.class, null);
		// Waits for both the saved name and the money fetched from the server.
		waitFor(() -> "buyer".equals(text(a, R.id.user_name)) && !text(a, R.id.user_money).isEmpty());
		assertEquals("buyer", text(a, R.id.user_name1));
		// The mobile is masked as its first three digits, four stars and its last four, so
		// 13800138000 shows as 138****8000.
		assertEquals("已绑定：138****8000", text(a, R.id.phone_number));
		assertEquals("余额：500.00元", text(a, R.id.user_money));
	}

	@Test
	public void mineDetailEntriesShowTheirResults() {
		logIn(1);
		MineDetailActivity a = start(MineDetailActivity.class, null);
		waitFor(() -> "buyer".equals(text(a, R.id.user_name)));

		// The child screens are not run: the test writes new values to preferences itself,
		// delivers RESULT_OK and checks that the page redraws from them.
		a.findViewById(R.id.edit_name).performClick();
		Intent name = next(a, EditNameActivity.class);
		UserBean bean = Utils.getUserInfo(a);
		bean.setUsername("buyer2");
		Utils.saveUserInfo(a, bean);
		shadowOf(a).receiveResult(name, Activity.RESULT_OK, new Intent());
		assertEquals("buyer2", text(a, R.id.user_name1));

		a.findViewById(R.id.edit_passw).performClick();
		next(a, EditPasswActivity.class);

		a.findViewById(R.id.modify_mobile_but).performClick();
		Intent bind = next(a, BindPhoneActivity.class);
		assertEquals(1, bind.getIntExtra("CODE", -1));
		bean.setMobile("13900139000");
		Utils.saveUserInfo(a, bean);
		shadowOf(a).receiveResult(bind, Activity.RESULT_OK, new Intent());
		assertEquals("已绑定：139****9000", text(a, R.id.phone_number));

		a.findViewById(R.id.edit_address).performClick();
		Intent address = next(a, AddressManageActivity.class);
		bean.setAddress("上海市1号");
		// The address screen returns its bean in the USER_BEAN extra, and the next visit must pass
		// that updated bean on.
		shadowOf(a).receiveResult(address, Activity.RESULT_OK, new Intent().putExtra("USER_BEAN", bean));
		a.findViewById(R.id.edit_address).performClick();
		assertEquals("上海市1号", ((UserBean) next(a, AddressManageActivity.class)
				.getSerializableExtra("USER_BEAN")).getAddress());
	}

	@Test
	public void mineDetailLogsOutThroughItsDialog() {
		logIn(1);
		MineDetailActivity a = start(MineDetailActivity.class, null);
		// Confirming the dialog should finish the page, clear the login flag and empty the saved
		// key.
		a.findViewById(R.id.exit_but).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
		assertFalse(Utils.getLoginFlag(a));
		assertEquals("", Utils.getKey(a));
	}

	@Test
	public void editNameChangesTheName() {
		logIn(1);
		EditNameActivity a = start(EditNameActivity.class, null);
		assertEquals("buyer", text(a, R.id.user_name));
		type(a, R.id.user_name, "buyer2");
		// The rename must reach both the server record and the saved user info.
		clickFor(a, R.id.sure_but, "修改用户名成功");
		assertTrue(a.isFinishing());
		assertEquals("buyer2", user(1).get("username").getAsString());
		assertEquals("buyer2", Utils.getUserInfo(a).getUsername());
	}

	@Test
	public void editNameRefusesEmptyOrTakenName() {
		logIn(1);
		EditNameActivity a = start(EditNameActivity.class, null);
		// A single space counts as empty, and newbie is a name the store already holds.
		type(a, R.id.user_name, " ");
		clickFor(a, R.id.sure_but, "用户名不能为空");
		type(a, R.id.user_name, "newbie");
		clickFor(a, R.id.sure_but, "用户名已存在");
		assertEquals("buyer", user(1).get("username").getAsString());
	}

	@Test
	public void oldKeyLogsOutAndClosesMineDetail() {
		logIn(1);
		// MineDetailActivity stays open while another screen meets the stale key, and the test
		// expects it to finish as well.
		MineDetailActivity detail = start(MineDetailActivity.class, null);
		user(1).addProperty("password", "changed");
		EditNameActivity a = start(EditNameActivity.class, null);
		type(a, R.id.user_name, "buyer2");
		clickFor(a, R.id.sure_but, "密码已修改过，请重新登录");
		waitFor(detail::isFinishing);
		assertFalse(Utils.getLoginFlag(a));
		next(a, LoginActivity.class);
		// The stale key also keeps the rename from being stored.
		assertEquals("buyer", user(1).get("username").getAsString());
	}

	@Test
	public void editPasswChangesPasswordAndKey() {
		logIn(1);
		// The old key is kept to prove that changing the password also replaces the saved key.
		String oldKey = Utils.getKey(context());
		EditPasswActivity a = start(EditPasswActivity.class, null);
		type(a, R.id.passw_now, "secret1");
		type(a, R.id.passw_new, "secret9");
		type(a, R.id.passw_confirm, "secret9");
		clickFor(a, R.id.sure_but, "修改密码成功");
		assertTrue(a.isFinishing());
		assertEquals("secret9", user(1).get("password").getAsString());
		assertEquals(Store.userkey(user(1)), Utils.getKey(a));
		assertNotEquals(oldKey, Utils.getKey(a));
	}

	@Test
	public void editPasswRefusesBadInputAndWrongCurrentPassword() {
		logIn(1);
		EditPasswActivity a = start(EditPasswActivity.class, null);
		// Validation order: missing current password, missing confirmation, mismatched new
		// entries, a new password equal to the old one, and last a wrong current password.
		clickFor(a, R.id.sure_but, "请输入当前密码");
		type(a, R.id.passw_now, "secret1");
		type(a, R.id.passw_new, "secret9");
		clickFor(a, R.id.sure_but, "请确认新密码");
		type(a, R.id.passw_confirm, "secret8");
		clickFor(a, R.id.sure_but, "2次新密码不一致");
		type(a, R.id.passw_new, "secret1");
		type(a, R.id.passw_confirm, "secret1");
		clickFor(a, R.id.sure_but, "新密码与原密码一致，无需修改");
		type(a, R.id.passw_now, "wrong");
		clickFor(a, R.id.sure_but, "原密码有误");
		assertEquals("secret1", user(1).get("password").getAsString());
	}

	@Test
	public void addressManageSavesTheAddress() {
		logIn(1);
		UserBean bean = new UserBean();
		bean.setRealname("张三");
		bean.setAddress("北京市海淀区中关村大街1号");
		bean.setZipcode("100080");
		bean.setMobile("13800138000");
		Intent intent = new Intent(context(), AddressManageActivity.class).putExtra("USER_BEAN", bean);
		AddressManageActivity a = start(AddressManageActivity.class, intent);
		// The zip code from the passed bean appears in the code field.
		assertEquals("100080", text(a, R.id.code));
		type(a, R.id.address, "");
		clickFor(a, R.id.save_but, "收货地址不能为空");
		type(a, R.id.address, "上海市1号");
		type(a, R.id.name, "李四");
		clickFor(a, R.id.save_but, "保存成功");
		assertEquals("上海市1号", user(1).get("address").getAsString());
		assertEquals("李四", user(1).get("realname").getAsString());
		// The saved address also comes back to the caller in the result's USER_BEAN.
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("上海市1号", ((UserBean) result.getSerializableExtra("USER_BEAN")).getAddress());

		// the server is out of reach: the save is said to fail and the screen stays
		server.stop();
		a = start(AddressManageActivity.class, intent);
		clickFor(a, R.id.save_but, "保存失败");
		assertFalse(a.isFinishing());
	}
}
