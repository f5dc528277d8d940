/*
 * Drives the order, payment, ticket, refund, comment and collection screens under Robolectric
 * against the test server, whose in-memory store tests seed through login, order and pay or by
 * adding JSON records directly. Helpers build each activity with the extras its calling screen
 * would pass, then read views, click, and wait with waitFor for replies that arrive after the
 * click returns. Assertions check both what a screen shows or starts next and what the store holds
 * afterwards, so a screen that talks to the server differently fails here.
 */
package com.solvilio;

import static com.solvilio.OrdersServerTest.call;
import static com.solvilio.OrdersServerTest.login;
import static com.solvilio.OrdersServerTest.order;
import static com.solvilio.OrdersServerTest.pay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solvilio.activity.CommentActivity;
import com.solvilio.activity.MainActivity;
import com.solvilio.activity.MyCollectActivity;
import com.solvilio.activity.MyTicketActivity;
import com.solvilio.activity.MyTicketActivity1;
import com.solvilio.activity.OrderActivity;
import com.solvilio.activity.OrdersPayActivity;
import com.solvilio.activity.OrdersPayResultActivity;
import com.solvilio.activity.PayNoActivity;
import com.solvilio.activity.PayYesActivity;
import com.solvilio.activity.TuiKuanActivity;
import com.solvilio.bean.OrderBean;
import com.solvilio.bean.TeamBean;
import com.solvilio.util.PropertyField;

import apiserver.Store;

/**
 * The orders screens, driven as a user would.
 */
public class OrdersTest extends AppTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The row of the list, laid out on screen. */
	private static View row(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.list_view);
		// Waits until the adapter holds at least position + 1 items, since lists are filled from
		// an asynchronous reply.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		// Scrolls only when the row is off screen; setSelection moves it into view but children
		// are laid out later, hence the second wait.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
		}
		waitFor(() -> list.getChildCount() > position - list.getFirstVisiblePosition()
				&& position >= list.getFirstVisiblePosition());
		// ListView keeps children only for visible rows, so the child index is the position minus
		// the first visible position: position 12 with rows from 10 shown is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The items of the list, without its footer. */
	private static int count(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.list_view);
		// Gives -1 before an adapter is set, so a wait for 0 items cannot pass before the list
		// loads; footer views are taken off because the adapter's count includes them.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static Intent next(Activity a) {
		// The one-element array lets the lambda store the intent, as lambdas capture only
		// effectively final locals; getNextStartedActivity removes what it returns, so the intent
		// is kept from the call that finds it.
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(a).getNextStartedActivity()) != null);
		return intent[0];
	}

	private static void toast(String expected) {
		// Waits rather than reading once, because toasts raised from a server reply come after the
		// click returns.
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** OrderActivity as the deal's screen starts it. */
	private OrderActivity buy(int user, int team) {
		return buying(user, team).setup().get();
	}

	private ActivityController<OrderActivity> buying(int user, int team) {
		login(server, user);
		// Turns the seeded team record into the TeamBean the deal screen would pass, then sets the
		// bound mobile from the user record so the screen shows that user's number.
		TeamBean bean = new Gson().fromJson(Store.find(server.store.teams, "id", "" + team), TeamBean.class);
		bean.setBindMobile(OrdersServerTest.user(server, user).get("mobile").getAsString());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class);
		intent.putExtra(PropertyField.TEAM_INFO, bean);
		// Returned before setup so callers can drive the lifecycle themselves, as the destroy test
		// does.
		return Robolectric.buildActivity(OrderActivity.class, intent);
	}

	/** OrdersPayActivity as OrderActivity starts it, for a new order. */
	private OrdersPayActivity payScreen(int user, int team, int count) throws Exception {
		login(server, user);
		// Submits the order straight through the API, then copies orderZongJia and usermoney from
		// the reply into the bean, the two values the first test finds on the bean OrderActivity
		// hands over.
		JsonObject result = call(server, user, "OrderAction_submitOrder", "teamid", "" + team, "buyCount", "" + count)
				.getAsJsonObject("result");
		OrderBean bean = new Gson().fromJson(result.get("orderinfo"), OrderBean.class);
		bean.setOrderZongJia(result.get("orderZongJia").getAsFloat());
		bean.setUsermoney(result.get("usermoney").getAsFloat());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrdersPayActivity.class);
		intent.putExtra(PropertyField.ORDER_INFO, bean);
		return Robolectric.buildActivity(OrdersPayActivity.class, intent).setup().get();
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private <T extends Activity> T start(Class<T> cls, String name, Object value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		// A String goes in as a String extra and any other non-null value is cast to Integer, so
		// other types fail here; a null value adds no extra, which is how screens without extras
		// are started.
		if (value instanceof String) {
			intent.putExtra(name, (String) value);
		} else if (value != null) {
			intent.putExtra(name, (Integer) value);
		}
		return start(cls, intent);
	}

	@Test
	public void aCouponDealIsOrderedWithTheBoundMobile() {
		OrderActivity screen = buy(1, 1);
		assertEquals("13800138000", text(screen, R.id.mobile_number));
		assertEquals(View.GONE, screen.findViewById(R.id.shsmParentView).getVisibility());
		// Up, up, down leaves the count one above its start; 196.0 is two units at 98.0 each, the
		// same total payScreen gets for a count of 2.
		click(screen, R.id.add_but);
		click(screen, R.id.add_but);
		click(screen, R.id.sub_but);
		assertEquals("196.0元", text(screen, R.id.price_total));
		click(screen, R.id.submit_order_but);
		Intent intent = next(screen);
		assertEquals(OrdersPayActivity.class.getName(), intent.getComponent().getClassName());
		OrderBean bean = (OrderBean) intent.getSerializableExtra(PropertyField.ORDER_INFO);
		assertEquals("老码头火锅双人餐", bean.getProduct());
		assertEquals(196f, bean.getOrderZongJia(), 0.001);
		assertEquals(500f, bean.getUsermoney(), 0.001);
		// The order already exists unpaid on the server once the pay screen is started, with the
		// mobile the screen sent.
		JsonObject order = OrdersServerTest.order(server, bean.getId());
		assertEquals("unpay", order.get("state").getAsString());
		assertEquals("13800138000", order.get("mobile").getAsString());
	}

	@Test
	public void anExpressOrderTakesTheAddressTheTimeAndTheFare() {
		OrderActivity screen = buy(1, 8);
		// The address fields are filled in after setup, so the name is awaited before the other
		// fields are read.
		waitFor(() -> text(screen, R.id.name).equals("张三"));
		assertEquals(View.GONE, screen.findViewById(R.id.zitiParentView).getVisibility());
		assertEquals("10.0", text(screen, R.id.price_kuaidi));
		click(screen, R.id.add_but);
		// Raising the count by one takes the fare from 10.0 to 0.0.
		assertEquals("0.0", text(screen, R.id.price_kuaidi));
		String[] times = screen.getResources().getStringArray(R.array.shsj_arr);
		// Picks the third delivery time, so the stored express_xx must be the third entry of
		// shsj_arr.
		row(screen, 2).performClick();
		waitFor(() -> true);
		click(screen, R.id.submit_order_but);
		OrderBean bean = (OrderBean) next(screen).getSerializableExtra(PropertyField.ORDER_INFO);
		JsonObject order = OrdersServerTest.order(server, bean.getId());
		assertEquals(138.0, order.get("origin").getAsDouble(), 0.001);
		assertEquals(times[2], order.get("express_xx").getAsString());
		assertEquals("北京市海淀区中关村大街1号", order.get("address").getAsString());
		// An express order stores express_id 2, against 1 for pick-up in the next test.
		assertEquals("2", order.get("express_id").getAsString());
	}

	@Test
	public void thePickUpOfADealWithBothModes() {
		OrderActivity screen = buy(1, 9);
		// Choosing pick-up on a deal with both modes gives a 45.0 total and express_id 1.
		click(screen, R.id.select_ziti);
		click(screen, R.id.submit_order_but);
		OrderBean bean = (OrderBean) next(screen).getSerializableExtra(PropertyField.ORDER_INFO);
		assertEquals(45f, bean.getOrderZongJia(), 0.001);
		assertEquals("1", OrdersServerTest.order(server, bean.getId()).get("express_id").getAsString());
	}

	@Test
	public void theScreenTellsTheCountsAndTheServersRefusal() {
		OrderActivity screen = buy(1, 3);
		click(screen, R.id.submit_order_but);
		// The toast is read at once after the click, with no wait, so the minimum-count check runs
		// within the click itself.
		assertEquals("未达到最低购买数2", ShadowToast.getTextOfLatestToast());
		screen = buy(2, 1);
		((TextView) screen.findViewById(R.id.mobile_number)).setText("13900000000");
		click(screen, R.id.submit_order_but);
		toast("您还未绑定手机号,不能够购买,请在我的里边绑定手机后再购买!");
		assertEquals(0, server.store.orders.size());
	}

	@Test
	public void payingFromTheBalanceIssuesCouponsAndTellsTheLists() throws Exception {
		// Two units from a 500.0 balance: 196.0 is covered, so 0.0 is due and the balance ends at
		// 500 − 196 = 304.0.
		OrdersPayActivity screen = payScreen(1, 1, 2);
		assertEquals("老码头火锅双人餐", text(screen, R.id.set_meal_name));
		assertEquals("196.0元", text(screen, R.id.price_total));
		assertEquals("500.0元", text(screen, R.id.user_money));
		assertEquals("0.0元", text(screen, R.id.need_pay));
		click(screen, R.id.pay_but);
		Intent intent = next(screen);
		assertEquals(OrdersPayResultActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("老码头火锅双人餐", intent.getStringExtra("title"));
		// The pay screen broadcasts PAY_RESULT_ACTION with the order id, the broadcast
		// PayNoActivity reacts to in a later test by dropping the paid row.
		Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(PropertyField.PAY_RESULT_ACTION, broadcast.getAction());
		assertEquals("1", broadcast.getStringExtra(PropertyField.ORDER_ID));
		assertEquals("pay", OrdersServerTest.order(server, "1").get("state").getAsString());
		assertEquals(304.0, OrdersServerTest.user(server, 1).get("money").getAsDouble(), 0.001);
		// Two units give two coupons, both unused.
		assertEquals(2, server.store.coupons.size());
		assertEquals("N", server.store.coupons.get(0).getAsJsonObject().get("consume").getAsString());
		assertEquals("2030-01-01", server.store.coupons.get(0).getAsJsonObject().get("expire_time_str").getAsString());
	}

	@Test
	public void aShortBalanceIsRefused() throws Exception {
		// Six units cost 588.0 against a 500.0 balance, so 88.0 is still due; paying is refused
		// and neither the order nor the balance changes.
		OrdersPayActivity screen = payScreen(1, 1, 6);
		assertEquals("88.0元", text(screen, R.id.need_pay));
		click(screen, R.id.pay_but);
		toast("您的余额不足，请充值后再付款");
		assertEquals("unpay", OrdersServerTest.order(server, "1").get("state").getAsString());
		assertEquals(500.0, OrdersServerTest.user(server, 1).get("money").getAsDouble(), 0.001);
	}

	@Test
	public void theResultGoesBackToTheMainScreen() {
		OrdersPayResultActivity screen = start(OrdersPayResultActivity.class, "title", "老码头火锅双人餐");
		assertEquals("老码头火锅双人餐", text(screen, R.id.set_meal_name));
		click(screen, R.id.back_to_index);
		assertEquals(MainActivity.class.getName(), next(screen).getComponent().getClassName());
		// Going back both starts MainActivity and finishes the result screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anUnpaidOrderIsPaidAndLeavesTheList() throws Exception {
		login(server, 1);
		order(server, 1, 5, 1);
		// Two orders, teams 5 then 6; the list shows the later one first, so row 0 is the team 6
		// order.
		String id = order(server, 1, 6, 1);
		PayNoActivity screen = start(PayNoActivity.class, null, null);
		View first = row(screen, 0);
		assertEquals("KTV小包三小时", text(first, R.id.name));
		assertEquals("总价：88.0元", text(first, R.id.total_price));
		first.findViewById(R.id.pay_but).performClick();
		OrderBean bean = (OrderBean) next(screen).getSerializableExtra(PropertyField.ORDER_INFO);
		assertEquals(id, bean.getId());
		assertEquals(88f, bean.getOrderZongJia(), 0.001);
		// The broadcast is sent by hand, as the pay screen would after paying; the row with that
		// id leaves and the team 5 order remains.
		screen.sendBroadcast(new Intent(PropertyField.PAY_RESULT_ACTION).putExtra(PropertyField.ORDER_ID, id));
		waitFor(() -> count(screen) == 1);
		assertEquals("影城2D电影票两张", text(row(screen, 0), R.id.name));
	}

	@Test
	public void anUnpaidOrderIsDeleted() throws Exception {
		login(server, 1);
		order(server, 1, 5, 1);
		PayNoActivity screen = start(PayNoActivity.class, null, null);
		// Deleting goes through the server; the toast, the empty store and a list count of 0, not
		// the -1 of no adapter, all follow.
		row(screen, 0).findViewById(R.id.del_but).performClick();
		toast("删除订单成功");
		assertEquals(0, server.store.orders.size());
		assertEquals(0, count(screen));
	}

	@Test
	public void paidOrdersShowThePayIdAndTheCodes() throws Exception {
		login(server, 1);
		// One order of two units, paid, so the row lists two coupon codes.
		pay(server, 1, order(server, 1, 5, 2));
		// With CODE 0 the row hides pay_drawback, while the refund test starts the screen with
		// CODE 1 and clicks it.
		PayYesActivity screen = start(PayYesActivity.class, "CODE", 0);
		View first = row(screen, 0);
		String text = text(first, R.id.couponlist);
		// The row text is the failure message so a failed check prints all of it.
		assertTrue(text, text.startsWith("支付号：" + OrdersServerTest.order(server, "1").get("pay_id").getAsString()));
		for (int i = 0; i < 2; i++) {
			String code = server.store.coupons.get(i).getAsJsonObject().get("id").getAsString();
			assertTrue(text, text.contains("验证码：" + code + "  有效期至：2030-01-01"));
		}
		assertEquals(View.GONE, first.findViewById(R.id.pay_drawback).getVisibility());
	}

	@Test
	public void aRefundIsAskedForWithAReason() throws Exception {
		login(server, 1);
		pay(server, 1, order(server, 1, 5, 1));
		PayYesActivity screen = start(PayYesActivity.class, "CODE", 1);
		row(screen, 0).findViewById(R.id.pay_drawback).performClick();
		Intent intent = next(screen);
		// The refund screen is started from the intent PayYesActivity built, so it gets exactly
		// the order extras that screen passes.
		TuiKuanActivity refund = start(TuiKuanActivity.class, intent);
		// 59.0 is one unit of team 5, the whole order.
		assertEquals("退款金额：59.0元", text(refund, R.id.draw_back_much));
		click(refund, R.id.draw_back_but);
		// Submitting before any reason is picked is refused; row 1 then picks a reason.
		assertEquals("请您至少选择一个退款原因", ShadowToast.getTextOfLatestToast());
		row(refund, 1).performClick();
		click(refund, R.id.draw_back_to_before_layout);
		click(refund, R.id.draw_back_but);
		waitFor(refund::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(refund).getResultCode());
		// The reasons are stored each followed by |, here only the one from row 1; clicking
		// draw_back_to_before_layout gives rtype 1.
		assertEquals("计划有变，没时间消费|", OrdersServerTest.order(server, "1").get("rreason").getAsString());
		assertEquals("1", OrdersServerTest.order(server, "1").get("rtype").getAsString());
		// Robolectric does not return activity results on its own, so the result is delivered by
		// hand; the list reloads and, with its only order now asked for refund, shows the empty
		// state.
		shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
		waitFor(() -> screen.findViewById(R.id.no_data_info).getVisibility() == View.VISIBLE);
		assertEquals("暂时没有可申请退款的订单", text(screen, R.id.error_info_id));
	}

	@Test
	public void aUsedCouponOrderShowsItsCodesAndIsCommented() throws Exception {
		login(server, 1);
		pay(server, 1, order(server, 1, 6, 1));
		JsonObject coupon = server.store.coupons.get(0).getAsJsonObject();
		// The coupon is marked used in the store directly, so the order appears under ISUSED Y.
		coupon.addProperty("consume", "Y");
		MyTicketActivity screen = start(MyTicketActivity.class, "ISUSED", "Y");
		View first = row(screen, 0);
		assertEquals("88.0", text(first, R.id.price_now));
		first.findViewById(R.id.yanzhengma_view).performClick();
		// The codes popup is Robolectric's latest popup window, and its row is built with getView
		// rather than found on screen.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView codes = (ListView) popup.findViewById(R.id.listView);
		assertEquals("验证码：" + coupon.get("id").getAsString(),
				text(codes.getAdapter().getView(0, null, codes), R.id.yanzhengma_view));

		first.findViewById(R.id.pingjia_view).performClick();
		Intent intent = next(screen);
		CommentActivity comment = start(CommentActivity.class, intent);
		// Submitting with no content is refused with a toast; after yiban_view and no_view the
		// stored grade is none and wantmore is N.
		click(comment, R.id.ok_view);
		assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast());
		click(comment, R.id.yiban_view);
		click(comment, R.id.no_view);
		((TextView) comment.findViewById(R.id.content_view)).setText("味道一般");
		click(comment, R.id.ok_view);
		waitFor(comment::isFinishing);
		JsonObject order = OrdersServerTest.order(server, "1");
		assertEquals("none", order.get("comment_grade").getAsString());
		assertEquals("N", order.get("comment_wantmore").getAsString());
		assertEquals("味道一般", order.get("comment_content").getAsString());
		// The comment screen's result intent is passed back by hand, after which the ticket row
		// reads as commented.
		shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, shadowOf(comment).getResultIntent());
		waitFor(() -> text(row(screen, 0), R.id.pingjia_view).equals("已评价"));
	}

	@Test
	public void myCouponsAreListedByUse() throws Exception {
		login(server, 1);
		pay(server, 1, order(server, 1, 5, 1));
		pay(server, 1, order(server, 1, 6, 1));
		// Team 5's coupon is used and team 6's is not, so the N list holds only the second coupon.
		server.store.coupons.get(0).getAsJsonObject().addProperty("consume", "Y");
		JsonObject unused = server.store.coupons.get(1).getAsJsonObject();
		MyTicketActivity1 screen = start(MyTicketActivity1.class, "ISUSED", "N");
		assertEquals("未消费", text(screen, R.id.title_view));
		View first = row(screen, 0);
		assertEquals(unused.get("id").getAsString(), text(first, R.id.code));
		assertEquals("2030-01-01", text(first, R.id.value_date));
		assertEquals(1, count(screen));
		// With no ISUSED extra both coupons are listed.
		MyTicketActivity1 all = start(MyTicketActivity1.class, null, null);
		waitFor(() -> count(all) == 2);
	}

	@Test
	public void theCollectionPagesAndDeletes() {
		login(server, 1);
		// Eleven collections, so the first page holds ten and the eleventh comes only after
		// scrolling.
		for (int i = 1; i <= 11; i++) {
			JsonObject c = new JsonObject();
			c.addProperty("id", i);
			c.addProperty("userid", 1);
			c.addProperty("teamid", i);
			server.store.collects.add(c);
		}
		MyCollectActivity screen = start(MyCollectActivity.class, null, null);
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		assertEquals("精致洗车", text(row(screen, 0), R.id.content));
		assertEquals(10, count(screen));
		// Scrolling to position 10, past the ten loaded rows, makes the screen fetch the next
		// page.
		list.setSelection(10);
		waitFor(() -> count(screen) == 11);
		row(screen, 0).findViewById(R.id.dellView).performClick();
		toast("删除收藏成功");
		assertEquals(10, server.store.collects.size());
		// Row 0 was the collection for team 11, so the list puts the highest id first.
		assertNull(Store.find(server.store.collects, "teamid", "11"));
	}

	@Test
	public void leavingWhileARequestRunsClosesItsDialog() throws Exception {
		// Submit is clicked and the screen destroyed before the reply: destroy must close the
		// progress dialog, while the request still completes and stores the order.
		ActivityController<OrderActivity> buying = buying(1, 1).setup();
		click(buying.get(), R.id.submit_order_but);
		buying.destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> server.store.orders.size() == 1);

		// Built without extras, it lists the order the first part left.
		ActivityController<PayNoActivity> unpaid = Robolectric.buildActivity(PayNoActivity.class).setup();
		row(unpaid.get(), 0).findViewById(R.id.del_but).performClick();
		unpaid.destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> server.store.orders.isEmpty());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TuiKuanActivity.class);
		ActivityController<TuiKuanActivity> refund = Robolectric.buildActivity(TuiKuanActivity.class,
				intent.putExtra("BEAN", new OrderBean())).setup();
		row(refund.get(), 1).performClick();
		click(refund.get(), R.id.draw_back_but);
		refund.destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		toast("订单信息不存在或已删除");
	}

	private static int picture(View row) {
		// getCreatedFromResId is -1 when the drawable was not made from a resource, as with a
		// downloaded picture.
		return shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
	}

	/** The first row's view reused for the second row, whose deal has no picture, before the first picture comes. */
	private static void reusedRowKeepsItsOwnPicture(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.list_view);
		// Waits until row 0 shows a picture not made from a resource, that is its loaded image.
		waitFor(() -> picture(row(a, 0)) == -1);
		// Clearing the cache makes the next getView start a fresh load for row 0 instead of taking
		// the picture at once.
		DrawableManager.getInstance().clear();
		View reused = list.getAdapter().getView(0, null, list);
		// The same view is bound to row 1 while row 0's load is still running, as ListView does
		// with rows scrolled away.
		list.getAdapter().getView(1, reused, list);
		// Half a second for row 0's late picture to arrive; had it been written to the reused
		// view, the check below would fail.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(R.drawable.load_fail, picture(reused));
	}

	@Test
	public void aReusedRowKeepsItsOwnPicture() throws Exception {
		login(server, 1);
		// An empty image for team 5 gives its rows no picture to load.
		Store.find(server.store.teams, "id", "5").addProperty("image", "");
		pay(server, 1, order(server, 1, 5, 1));
		pay(server, 1, order(server, 1, 1, 1));
		for (int team : new int[] {5, 1}) {
			JsonObject c = new JsonObject();
			c.addProperty("id", team);
			c.addProperty("userid", 1);
			c.addProperty("teamid", team);
			server.store.collects.add(c);
		}
		// The same check runs on the unused tickets, the coupons and the collections, each seeded
		// above.
		reusedRowKeepsItsOwnPicture(start(MyTicketActivity.class, "ISUSED", "N"));
		reusedRowKeepsItsOwnPicture(start(MyTicketActivity1.class, "ISUSED", "N"));
		reusedRowKeepsItsOwnPicture(start(MyCollectActivity.class, null, null));
	}
}
