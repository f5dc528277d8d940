/*
 * Drives the deals activities under Robolectric against the replacement server, the way a user
 * would. Helpers start an activity with setup(), count and read list rows past any header, click
 * rows, take the next started intent and the latest popup, and fake pull gestures with touch
 * events; tests then waitFor the rows the server's replies produce. The chained activities never
 * really return, so tests hand each result intent back with receiveResult, child first. login
 * writes the user's id, key, info and flag through Utils so screens behave as after a real login,
 * and two tests hold the server store's monitor to hold back replies and test choices made while a
 * load is pending.
 */
package com.solvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solvilio.activity.LoginActivity;
import com.solvilio.activity.OrderActivity;
import com.solvilio.activity.SerchActivity;
import com.solvilio.activity.TeamMapActivity;
import com.solvilio.activity.TuanGoActivity;
import com.solvilio.activity.TuanGoClassActivity;
import com.solvilio.activity.TuanGoDetailActivity;
import com.solvilio.activity.TuanGoSubClassActivity;
import com.solvilio.activity.TuanGoWebActivity;
import com.solvilio.activity.ZhouBianActivity;
import com.solvilio.bean.CategoryBean;
import com.solvilio.bean.TeamBean;
import com.solvilio.bean.UserBean;
import com.solvilio.ui.Gesture;
import com.solvilio.ui.GestureListView;
import com.solvilio.ui.UGallery;
import com.solvilio.util.PropertyField;
import com.solvilio.util.Utils;

import apiserver.ApiServer;
import apiserver.Store;

/**
 * The deals screens, driven as a user would, against the replacement server.
 */
public class DealsTest extends AppTest {
	// 海淀, beside deal 1; deals 12 (not begun) and 13 (ended) are not on sale
	static final int LAT = 39983000, LNG = 116315000;

	/**
	 * The intent is retargeted to cls on the application context, so callers may pass bare extras
	 * or an intent captured from another screen. setup() carries the activity to resumed and
	 * visible, so its first request has already gone out when this returns.
	 */
	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup()
				.get();
	}

	static TuanGoActivity tuanGo() {
		// The position extras are ints in millionths of a degree, as the list API takes them.
		TuanGoActivity a = start(TuanGoActivity.class, new Intent().putExtra("LAT", LAT).putExtra("LNG", LNG));
		waitFor(() -> rows(a) > 0);
		return a;
	}

	/** The deal rows of a list, without its header. */
	static int rows(Activity a) {
		ListView list = a.findViewById(R.id.list_view);
		// Zero while the adapter is unset or the list is hidden, so waits keep looping while a
		// progress or empty view stands in for it. With the ad gallery as header, an adapter count
		// of 11 gives 10 rows.
		return list.getAdapter() == null || !list.isShown() ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	static TeamBean row(Activity a, int i) {
		ListView list = a.findViewById(R.id.list_view);
		// i counts deals only; adding the header count makes 0 the first deal, not the gallery.
		return (TeamBean) list.getAdapter().getItem(i + list.getHeaderViewsCount());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void clickRow(Activity a, int i) {
		ListView list = a.findViewById(R.id.list_view);
		int position = i + list.getHeaderViewsCount();
		// A freshly built row view is passed, with the position doubling as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static Intent next(Activity a) {
		// Robolectric removes the intent it returns, so each call yields the next started
		// activity, or null when none was started since.
		return shadowOf(a).getNextStartedActivity();
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Pulls the list of the pull-to-refresh view down (dy > 0) or up, and waits out its delay. */
	static void pull(Activity a, int dy) {
		// One drag on the pull-to-refresh view: down at y 200, a move by dy, and up at the same
		// place. A negative dy after scrollToEnd asks for the next page; a positive one at the top
		// reloads.
		View view = a.findViewById(R.id.main_pull_refresh_view);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200 + dy, 0));
		// One second of looper time lets the view's delayed refresh messages run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void scrollToEnd(Activity a) {
		ListView list = a.findViewById(R.id.list_view);
		// The last adapter position, header included, so the list rests on its final deal before a
		// pull up.
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void login(int id) {
		// The user comes from the server's own store, and the key is made with Store.userkey, so
		// calls made as this user pass the server's key check without going through LoginActivity.
		JsonObject user = Store.find(server.store.users, "id", "" + id);
		UserBean bean = new Gson().fromJson(user, UserBean.class);
		Context context = RuntimeEnvironment.getApplication();
		Utils.saveID(context, "" + id);
		Utils.saveKey(context, Store.userkey(user));
		Utils.saveUserInfo(context, bean);
		Utils.saveLoginFlag(context, true);
	}

	@Test
	public void listShowsTheNearestCityAndItsFirstPage() {
		TuanGoActivity a = tuanGo();
		assertEquals("北京", text(a, R.id.place));
		// Ten rows are one page of the eleven city-1 deals on sale.
		assertEquals(10, rows(a));
		assertEquals("老码头火锅双人餐店", row(a, 0).getPartnerTitle());
		ListView list = a.findViewById(R.id.list_view);
		// Child 0 is the ad gallery header, so child 1 is the first deal's row.
		View first = list.getChildAt(1);
		assertEquals("98.0", ((TextView) first.findViewById(R.id.price_now)).getText().toString());
		assertEquals("120人已购买", ((TextView) first.findViewById(R.id.person_num)).getText().toString());
	}

	static String adShown(UGallery gallery) {
		ImageView ad = (ImageView) gallery.getAdapter().getView(0, null, gallery);
		// Robolectric's bitmap description names where the bitmap came from, which tells a loaded
		// ad (a path with /xzcj/ad/) from the ad_image placeholder.
		return shadowOf(((BitmapDrawable) ad.getDrawable()).getBitmap()).getDescription();
	}

	@Test
	public void adsShowThePlaceholderUntilLoadedAndOpenTheirUrl() {
		TuanGoActivity a = tuanGo();
		ListView list = a.findViewById(R.id.list_view);
		UGallery gallery = (UGallery) list.getChildAt(0);
		waitFor(() -> gallery.getAdapter() != null && adShown(gallery).contains("/xzcj/ad/"));
		assertEquals(2, gallery.getAdapter().getCount());
		// After clear, remove on a key that is absent must not fail.
		AdPicManager.getInstance().clear(); // fetched anew: the placeholder shows meanwhile
		AdPicManager.getInstance().remove("none"); // nothing to drop once cleared
		assertTrue(adShown(gallery).contains("drawable/ad_image"));
		waitFor(() -> adShown(gallery).contains("/xzcj/ad/"));
		// Tapping an ad opens its URL as an ACTION_VIEW intent.
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		Intent browse = next(a);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.example.com/promo/spring", browse.getDataString());
	}

	@Test
	public void gestureListViewTakesTheGivenGesture() {
		Context context = RuntimeEnvironment.getApplication();
		GestureListView list = new GestureListView(context);
		AtomicBoolean down = new AtomicBoolean();
		// Only onDown is overridden, so the flag shows the list's onTouchEvent reached the gesture
		// it was given.
		list.setGesture(new Gesture(context) {
			@Override
			public boolean onDown(MotionEvent e) {
				down.set(true);
				return true;
			}
		});
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(down.get());
	}

	@Test
	public void pullingUpAtTheEndAddsThePageAndPullingDownReloads() {
		TuanGoActivity a = tuanGo();
		scrollToEnd(a);
		pull(a, -200);
		// The pull up fetched offset 10 and appended deal 11 as the eleventh row.
		waitFor(() -> rows(a) == 11);
		assertEquals("精致洗车店", row(a, 10).getPartnerTitle());
		ListView list = a.findViewById(R.id.list_view);
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		pull(a, 200);
		// The pull down replaces the rows with the first page again instead of appending to them.
		waitFor(() -> rows(a) == 10);
	}

	@Test
	public void sortPopupReordersByPrice() {
		TuanGoActivity a = tuanGo();
		a.findViewById(R.id.select_sort).performClick();
		popup().getContentView().findViewById(R.id.sort2_text_view).performClick();
		// The label changes at once, before the reordered list arrives.
		assertEquals("价格最低", text(a, R.id.sort_txt));
		waitFor(() -> rows(a) > 0);
		assertEquals("精致洗车店", row(a, 0).getPartnerTitle()); // 19.9
		// Row 0 at 19.9 and row 1 at 29.0 show the list is cheapest first.
		assertEquals(29.0, row(a, 1).getTeam_price(), 0);
	}

	@Test
	public void regionPopupListsAllCityFirstAndFilters() throws Exception {
		TuanGoActivity a = tuanGo();
		server.stop(); // the first fetch of the regions fails
		a.findViewById(R.id.select_place).performClick();
		CountDownLatch fetched = new CountDownLatch(1);
		// AsyncTask.SERIAL_EXECUTOR runs its tasks one by one in order, so the test relies on the
		// latch task running only after the failed region fetch queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
		assertTrue(fetched.await(10, TimeUnit.SECONDS));
		// The new server goes into the field so the @After teardown stops this one.
		server = ApiServer.start();
		popup().dismiss(); // a tap on the bar closes it
		a.findViewById(R.id.select_place).performClick();
		a.findViewById(R.id.select_place).performClick();
		// Read after the second tap, so these are the regions fetched from the restarted server.
		ListView places = popup().getContentView().findViewById(R.id.list_place_view);
		waitFor(() -> places.getAdapter() != null);
		assertEquals("全城", ((CategoryBean) places.getAdapter().getItem(0)).getName());
		// The "all city" entry plus four regions.
		assertEquals(5, places.getAdapter().getCount());
		places.getAdapter().getView(3, null, places).findViewById(R.id.text).performClick(); // 黄浦区
		assertEquals("黄浦区", text(a, R.id.place_txt));
		waitFor(() -> rows(a) > 0);
		// Only deal 14 lies in this region, so the region filter overrides the city the list was
		// loaded for.
		assertEquals(1, rows(a));
		assertEquals(14, (int) row(a, 0).getId());
	}

	@Test
	public void categoryAndSubCategoryFilterTheList() {
		TuanGoActivity a = tuanGo();
		a.findViewById(R.id.select_class).performClick();
		Intent toClass = next(a);
		// The class screen gets the nearest city's id, so its counts are for city 1 only.
		assertEquals("1", toClass.getStringExtra("CITY_ID"));
		TuanGoClassActivity classes = start(TuanGoClassActivity.class, toClass);
		waitFor(() -> rows(classes) > 0);
		ListView list = classes.findViewById(R.id.list_view);
		View all = list.getAdapter().getView(0, null, list);
		assertEquals("全部分类", ((TextView) all.findViewById(R.id.name)).getText().toString());
		// 11 matches the city's on-sale deals, as in the server test.
		assertEquals("11", ((TextView) all.findViewById(R.id.number)).getText().toString());
		clickRow(classes, 1); // 美食
		Intent toSub = next(classes);
		TuanGoSubClassActivity subs = start(TuanGoSubClassActivity.class, toSub);
		waitFor(() -> rows(subs) > 0);
		ListView subList = subs.findViewById(R.id.list_view);
		View hotpot = subList.getAdapter().getView(1, null, subList);
		assertEquals("正餐", ((TextView) hotpot.findViewById(R.id.name)).getText().toString());
		// 2 here against 3 in the server test, which counted over all cities.
		assertEquals("2", ((TextView) hotpot.findViewById(R.id.number)).getText().toString());
		clickRow(subs, 1);
		// Choosing a subcategory finishes the screen; its result goes to the class screen, and the
		// class screen's result goes to the list screen, in that order.
		assertTrue(subs.isFinishing());
		shadowOf(classes).receiveResult(toSub, Activity.RESULT_OK, shadowOf(subs).getResultIntent());
		shadowOf(a).receiveResult(toClass, Activity.RESULT_OK, shadowOf(classes).getResultIntent());
		assertEquals("正餐", text(a, R.id.class_txt));
		waitFor(() -> rows(a) == 2);
		// Two rows remain, the second being deal 4.
		assertEquals(4, (int) row(a, 1).getId());
	}

	@Test
	public void mapSearchAndRowsOpenTheirScreens() {
		TuanGoActivity a = tuanGo();
		a.findViewById(R.id.map_view).performClick();
		Intent map = next(a);
		assertEquals(TeamMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("1", map.getStringExtra("CITY_ID"));
		a.findViewById(R.id.serch_but).performClick();
		Intent serch = next(a);
		assertEquals(SerchActivity.class.getName(), serch.getComponent().getClassName());
		assertEquals("1", serch.getStringExtra("CITY_ID"));
		clickRow(a, 1);
		Intent detail = next(a);
		assertEquals(TuanGoDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The list's row 1 is deal 2, and its id goes as a string extra.
		assertEquals("2", detail.getStringExtra("ID"));
	}

	@Test
	public void listImagesLoadAndFailedOnesShowLoadFail() {
		// The second seeded deal gets an image the server cannot serve, before the list first
		// loads.
		server.store.teams.get(1).getAsJsonObject().addProperty("image", "missing.png");
		TuanGoActivity a = tuanGo();
		ListView list = a.findViewById(R.id.list_view);
		waitFor(() -> {
			int first = shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.image)).getDrawable())
					.getCreatedFromResId();
			// The first row's image has left the loading drawable.
			return first != R.drawable.loading;
		});
		waitFor(() -> shadowOf(((ImageView) list.getChildAt(2).findViewById(R.id.image)).getDrawable())
				.getCreatedFromResId() == R.drawable.load_fail);
		// A loaded bitmap is not made from a resource, so its resource id reads -1, unlike
		// load_fail.
		assertEquals(-1, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.image)).getDrawable())
				.getCreatedFromResId());
	}

	@Test
	public void nearbyListsNearestFirstWithKmAndFiltersPagesRefreshes() {
		ZhouBianActivity z = start(ZhouBianActivity.class, new Intent().putExtra("LAT", LAT).putExtra("LNG", LNG));
		waitFor(() -> rows(z) > 0);
		assertEquals(10, rows(z));
		assertEquals(1, (int) row(z, 0).getId());
		// This screen has no header, so child 0 is deal 1, and person_num shows its distance.
		assertEquals(10, (int) row(z, 1).getId()); // 0.3 km
		ListView list = z.findViewById(R.id.list_view);
		assertEquals("0.00km", ((TextView) list.getChildAt(0).findViewById(R.id.person_num)).getText().toString());
		scrollToEnd(z);
		pull(z, -200);
		// The pull up adds the last two of the twelve deals on sale, ending with the farthest.
		waitFor(() -> rows(z) == 12);
		assertEquals(14, (int) row(z, 11).getId()); // 上海, farthest
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		pull(z, 200);
		waitFor(() -> rows(z) == 10);

		z.findViewById(R.id.back_view).performClick();
		Intent toClass = next(z);
		assertEquals(TuanGoClassActivity.class.getName(), toClass.getComponent().getClassName());
		// A TYPE 0 result chooses a top category, here 4; the list reloads with three rows.
		shadowOf(z).receiveResult(toClass, Activity.RESULT_OK, new Intent().putExtra("CODE", 1).putExtra("TYPE", 0)
				.putExtra("ID", 4).putExtra("class_name", "购物"));
		waitFor(() -> rows(z) == 3);
		assertEquals(10, (int) row(z, 0).getId());
		z.findViewById(R.id.map_view).performClick();
		Intent map = next(z);
		assertEquals(TeamMapActivity.class.getName(), map.getComponent().getClassName());
		// The map opens with the chosen category id.
		assertEquals(4, map.getIntExtra("group_id", 0));

		z.findViewById(R.id.back_view).performClick();
		// A TYPE 1 result chooses a subcategory, here 13.
		shadowOf(z).receiveResult(next(z), Activity.RESULT_OK, new Intent().putExtra("CODE", 1).putExtra("TYPE", 1)
				.putExtra("ID", 13).putExtra("class_name", "饮品甜点"));
		waitFor(() -> rows(z) == 1); // 13 has ended
		z.findViewById(R.id.map_view).performClick();
		// The map screen is started with the captured intent, so it shows the same subcategory
		// filter: deal 3 only.
		TeamMapActivity m = start(TeamMapActivity.class, next(z));
		waitFor(() -> rows(m) > 0);
		assertEquals(1, rows(m));
		assertEquals(3, (int) row(m, 0).getId());
	}

	@Test
	public void aFilterChosenWhileTheListLoadsShowsOnlyItsRows() {
		ZhouBianActivity z;
		// Both the unfiltered first request and the filtered one are sent while replies are held,
		// so they can come back in any order.
		synchronized (server.store) { // the server answers once let go
			z = start(ZhouBianActivity.class, new Intent().putExtra("LAT", LAT).putExtra("LNG", LNG));
			z.findViewById(R.id.back_view).performClick();
			shadowOf(z).receiveResult(next(z), Activity.RESULT_OK, new Intent().putExtra("CODE", 1).putExtra("TYPE", 0)
					.putExtra("ID", 4).putExtra("class_name", "购物"));
		}
		waitFor(() -> rows(z) > 0);
		// Three rows is the category's count, so the unfiltered reply did not overwrite it.
		assertEquals(3, rows(z));

		TuanGoActivity a = tuanGo();
		synchronized (server.store) {
			// A reload and then a price sort are both pending when replies resume.
			pull(a, 200);
			a.findViewById(R.id.select_sort).performClick();
			popup().getContentView().findViewById(R.id.sort2_text_view).performClick();
		}
		waitFor(() -> rows(a) > 0);
		assertEquals("精致洗车店", row(a, 0).getPartnerTitle());
		// The price order and a full first page show the sorted reply won.
		assertEquals(10, rows(a));
	}

	@Test
	public void searchFindsByTitleInTheCity() {
		SerchActivity s = start(SerchActivity.class, new Intent().putExtra("CITY_ID", "1"));
		((TextView) s.findViewById(R.id.serch_txt)).setText("火锅");
		s.findViewById(R.id.searchBtnView).performClick();
		waitFor(() -> rows(s) > 0);
		// Only one city-1 deal matches the title.
		assertEquals(1, rows(s));
		clickRow(s, 0);
		assertEquals("1", next(s).getStringExtra("ID"));
	}

	@Test
	public void searchWithNoHitsSaysSoAndAnEmptyOneIsNotSent() {
		SerchActivity s = start(SerchActivity.class, new Intent().putExtra("CITY_ID", "1"));
		s.findViewById(R.id.searchBtnView).performClick();
		// An empty query only shows a toast, and with the progress view still hidden no request
		// was sent.
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		assertFalse(s.findViewById(R.id.progress).isShown());
		((TextView) s.findViewById(R.id.serch_txt)).setText("小笼包"); // in 上海 only
		s.findViewById(R.id.searchBtnView).performClick();
		// A title found only in the other city gives the no-data view in city 1.
		waitFor(() -> s.findViewById(R.id.no_data_info).isShown());
		assertEquals("没有找到相关团购", text(s, R.id.error_info_id));
	}

	@Test
	public void mapListsTheDealsOfItsFilterWithShopAddresses() {
		TeamMapActivity m = start(TeamMapActivity.class, new Intent().putExtra("class_name", "休闲娱乐")
				.putExtra("CITY_ID", "1").putExtra("group_id", 2));
		// The title comes from the class_name extra.
		assertEquals("休闲娱乐", text(m, R.id.title_view));
		waitFor(() -> rows(m) > 0);
		// Deals 5 and 6 for category 2 in city 1, as in the server test.
		assertEquals(2, rows(m));
		ListView list = m.findViewById(R.id.list_view);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("北京市海淀区35号", ((TextView) first.findViewById(R.id.address)).getText().toString());
		clickRow(m, 1);
		assertEquals("6", next(m).getStringExtra("ID"));
	}

	static TuanGoDetailActivity detail(String id) {
		// The scroll view becomes visible once the deal has loaded.
		TuanGoDetailActivity d = start(TuanGoDetailActivity.class, new Intent().putExtra("ID", id));
		waitFor(() -> d.findViewById(R.id.scroll_view).isShown());
		return d;
	}

	@Test
	public void detailShowsTheDealAndItsImage() {
		TuanGoDetailActivity d = detail("2");
		assertEquals("四人自助烤肉，仅售168元", text(d, R.id.content));
		assertEquals("168.0元", text(d, R.id.price_now));
		assertEquals("56人已购买", text(d, R.id.person_num));
		assertEquals("炭火烤肉四人自助店", text(d, R.id.store_name));
		// The no-booking badge stays hidden for this deal.
		assertFalse(d.findViewById(R.id.image_no_yuyue).isShown()); // booking Y
		ImageView image = d.findViewById(R.id.detail_show_image);
		waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.loading);
		// The downloaded image ends as a bitmap, not a resource drawable.
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void buyNeedsLoginThenOpensTheOrderWithTheBoundMobile() {
		TuanGoDetailActivity d = detail("1");
		d.findViewById(R.id.buy_but).performClick();
		// Without a login the buy button opens LoginActivity.
		assertEquals(LoginActivity.class.getName(), next(d).getComponent().getClassName());
		login(1);
		d.findViewById(R.id.buy_but).performClick();
		Intent order = next(d);
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		TeamBean team = (TeamBean) order.getSerializableExtra(PropertyField.TEAM_INFO);
		assertEquals(1, (int) team.getId());
		// The order's deal carries the mobile number bound to user 1.
		assertEquals("13800138000", team.getBindMobile());
	}

	@Test
	public void collectNeedsLoginStoresTheRecordAndIsShownAfter() {
		TuanGoDetailActivity d = detail("5");
		d.findViewById(R.id.collect_view).performClick();
		assertEquals(LoginActivity.class.getName(), next(d).getComponent().getClassName());
		login(2);
		d.findViewById(R.id.collect_view).performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The record holds the logged-in user 2 and deal 5.
		JsonObject record = server.store.collects.get(0).getAsJsonObject();
		assertEquals(2, record.get("userid").getAsInt());
		assertEquals(5, record.get("teamid").getAsInt());
		TuanGoDetailActivity again = detail("5");
		// A fresh detail screen asks the server and shows the deal as already collected.
		waitFor(() -> "已收藏".equals(text(again, R.id.collect_view)));
	}

	@Test
	public void pageButtonsOpenTheHtmlPages() {
		TuanGoDetailActivity d = detail("1");
		int[] buttons = { R.id.order_detail_but, R.id.meal_info_but, R.id.company_info_but };
		for (int i = 0; i < 3; i++) {
			d.findViewById(buttons[i]).performClick();
			Intent web = next(d);
			assertEquals(TuanGoWebActivity.class.getName(), web.getComponent().getClassName());
			// The three buttons pass CODE 1 to 3 in that order, with the deal id as a string.
			assertEquals(i + 1, web.getIntExtra("CODE", 0));
			assertEquals("1", web.getStringExtra("TEAM_ID"));
		}
		TuanGoWebActivity w = start(TuanGoWebActivity.class, new Intent().putExtra("CODE", 3).putExtra("TEAM_ID", "1"));
		waitFor(() -> shadowOf((android.webkit.WebView) w.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL() != null);
		// CODE 3 loads the merchant page's HTML into the WebView and sets its title.
		assertEquals("<p>老码头火锅双人餐店：商家简介</p>",
				shadowOf((android.webkit.WebView) w.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data);
		assertEquals("商家简介", text(w, R.id.title_view));
	}

	@Test
	public void aDealWithoutAPageShowsItsEmptyText() {
		TuanGoWebActivity w = start(TuanGoWebActivity.class, new Intent().putExtra("CODE", 1).putExtra("TEAM_ID", "3"));
		waitFor(() -> w.findViewById(R.id.no_data_info).isShown());
		// CODE 1 for deal 3 gets an empty page from the server, so the empty text shows and the
		// WebView is never loaded.
		assertEquals("暂时没有订单详情", text(w, R.id.error_info_id));
		assertNull(shadowOf((android.webkit.WebView) w.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL());
	}
}
