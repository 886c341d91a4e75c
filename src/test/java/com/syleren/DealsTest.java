/*
 * Walks the deals feature through its screens against the backend State and its Deals model. Each
 * test logs Ann in, reaches the deals hub or a deal screen by intent, and acts as a user would
 * through the shared helpers. It then checks both the screens and what server.deals recorded.
 * Before each test two users are added, the device is placed where deals are nearby, and the
 * payment manager's user and listeners are reset. Most steps wait with until, since the app's
 * answers arrive on its own threads.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syleren.activity.deal.CheckoutActivity;
import com.syleren.activity.deal.ChomponUserCreationActivity;
import com.syleren.activity.deal.CouponDetailActivity;
import com.syleren.activity.deal.CreditCardDetailActivity;
import com.syleren.activity.deal.CreditCardListActivity;
import com.syleren.activity.deal.DealCityListActivity;
import com.syleren.activity.deal.DealDetailActivity;
import com.syleren.activity.deal.DealReactivateActivity;
import com.syleren.activity.deal.DealRequestActivity;
import com.syleren.activity.deal.DealRequestFinishActivity;
import com.syleren.activity.deal.DealSaveUDealRequestFinishActivity;
import com.syleren.activity.deal.DealShareActivity;
import com.syleren.activity.deal.PlaceWithDealActivity;
import com.syleren.activity.deal.PurchaseSuccessActivity;
import com.syleren.activity.utils.SelectionDialogTemplateActivity;
import com.syleren.chompon.ChomponManager;
import com.syleren.data.deal.LptDeal;
import com.syleren.service.CoreServices;

import backend.Deals;
import backend.State;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The deals jobs through the app's screens, with the replacement servers running. */
@Config(qualifiers = "h2000dp")
public class DealsTest extends AppTest {
	static final String HUB = "android.intent.action.loopt.deal.tab";

	/**
	 * Ann is the acting user in every test; Bob only owns the account holding the shared e-mail
	 * address.
	 */
	State.User ann, bob;

	@Before
	public void users() throws Exception {
		ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		bob = server.addUser("bob@mail.example", "", "secret2", "Bob", "Ray", 315532800000L);
		// A location with nearby deals, which the hub tests expect;
		// areaWithoutDealsTakesAWishForDeals moves the device elsewhere before opening the hub.
		driver.setDeviceLocation(37.5, -122.25);
		// The payment manager is a process-wide singleton: each test is a new process for the app.
		ChomponManager.getInstance().resetChomponUser();
		// Listeners registered by an earlier test, such as the one createDealWithAnEmailInUseFails
		// adds, would otherwise still receive this test's replies. The field is reached by
		// reflection with its access forced open.
		Field listeners = ChomponManager.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		((List<?>) listeners.get(ChomponManager.getInstance())).clear();
	}

	/** Logs Ann in and opens the deals hub from the main menu's Deals button, as a user would. */
	private TabActivity hub() {
		MainMenuTest.logIn(driver).findViewById(R.id.get_started_home_button).performClick();
		driver.follow().findViewById(R.id.home_btn_deal).performClick();
		TabActivity hub = (TabActivity) driver.follow();
		// The hub counts as ready in one of three cases: its current tab has no list, its list has
		// rows, or the unsupported-area header shows. The last case covers a location without
		// deals, where the list stays empty.
		until(() -> list(tab(hub)) == null || list(tab(hub)).getCount() > 0 || tab(hub).findViewById(R.id.place_header_layout_unsupported).isShown());
		return hub;
	}

	/**
	 * The hub hosts each tab as a local activity; this returns the one currently on screen.
	 */
	private static Activity tab(TabActivity hub) {
		return hub.getLocalActivityManager().getCurrentActivity();
	}

	private static ListView list(Activity screen) {
		return screen.findViewById(android.R.id.list);
	}

	private void until(BooleanSupplier condition) {
		driver.waitFor(condition);
	}

	/**
	 * Uses the row's on-screen child when it is laid out; the child index is the row minus the
	 * first visible position, so row 5 with row 2 first visible is child 3. Otherwise it builds a
	 * view from the adapter. It then returns the screen the click led to.
	 */
	private Activity tapRow(ListView list, int row) {
		View view = list.getChildAt(row - list.getFirstVisiblePosition());
		list.performItemClick(view != null ? view : list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		return driver.follow();
	}

	private Activity click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return driver.follow();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Joins every text in the latest dialog with "|", or returns an empty string when no dialog is
	 * showing, so contains checks simply fail until one appears.
	 */
	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? String.join("|", AppDriver.texts(dialog.getWindow().getDecorView())) : "";
	}

	/**
	 * Opens Ann's payment account on the server with one card ending in 1111, so checkout can
	 * confirm without adding a card first.
	 */
	private Deals.Account annAccountWithCard() {
		Deals.Account account = server.deals.openAccount(ann, "ann@mail.example");
		Deals.Card card = new Deals.Card();
		card.token = "T1";
		card.number = "4111111111111111";
		card.name = "Ann Lee";
		card.street = "1 Main St";
		card.city = "Belmont";
		card.state = "CA";
		card.zip = "94002";
		card.type = "visa";
		card.expiration = "2030-06-30";
		account.cards.add(card);
		return account;
	}

	/** Opens the n-th nearby deal, once the backend has answered with it. */
	private Activity deal(TabActivity hub, int row) {
		Activity detail = tapRow(list(tab(hub)), row);
		assertTrue(detail instanceof DealDetailActivity);
		// Waits until the buy button gets a label, which the tests take to mean the deal's details
		// have arrived.
		until(() -> text(detail, R.id.makedealButton).length() > 0);
		return detail;
	}

	/** Opens the n-th nearby deal, then Buy and Continue: the checkout for that deal. */
	private CheckoutActivity checkout(TabActivity hub, int row) {
		Activity detail = deal(hub, row);
		Activity email = click(detail, R.id.makedealButton);
		assertTrue(email instanceof ChomponUserCreationActivity);
		// The payment e-mail screen comes prefilled with the logged-in user's address.
		assertEquals("ann@mail.example", text(email, R.id.email_edit));
		click(email, R.id.continue_button);
		until(() -> driver.top() instanceof CheckoutActivity);
		CheckoutActivity checkout = (CheckoutActivity) driver.top();
		// Confirm becomes enabled only once a card is known. With no card on the account, the wait
		// ends on the empty card list instead.
		until(() -> checkout.findViewById(R.id.confirm_button).isEnabled() || server.deals.accountOf(ann).cards.isEmpty());
		return checkout;
	}

	/** The hub's nearby tab lists the city's deals nearest first; a picked city lists its deals. */
	@Test
	public void hubListsNearbyDealsAndDealsOfAPickedCity() {
		TabActivity hub = hub();
		// Three tabs: nearby deals (0), Make A Deal (1) and the wallet (2), the way the other
		// tests select them.
		assertEquals(3, hub.getTabWidget().getTabCount());
		List<String> shown = AppDriver.texts(tab(hub));
		assertTrue(shown.contains("Two coffees and two pastries"));
		// Harbor Bean Cafe's deal is listed above Olive Grove Trattoria's, following the
		// nearest-first order the device location gives.
		assertTrue(shown.indexOf("@ Harbor Bean Cafe") < shown.indexOf("@ Olive Grove Trattoria"));
		assertEquals(4, list(tab(hub)).getCount());

		Activity cities = click(tab(hub), R.id.place_header_layout);
		assertTrue(cities instanceof DealCityListActivity);
		until(() -> list(cities).getCount() == 2);
		assertTrue(AppDriver.texts(cities).containsAll(List.of("Around Me", "Belmont")));
		// Picking Belmont (row 1, after Around Me) closes the city list and returns to the same
		// hub object.
		assertTrue(tapRow(list(cities), 1) == hub);
		until(() -> "Belmont".equals(text(tab(hub), R.id.location_name)));
		// The picked city lists the same four deals the nearby tab showed.
		assertEquals(4, list(tab(hub)).getCount());
	}

	private ShadowNotificationManager notifications() {
		return Shadows.shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Outside every deal city: nearby says so, and the Make A Deal tab takes a wish for deals there. */
	@Test
	public void areaWithoutDealsTakesAWishForDeals() {
		// Moved outside every deal city before the hub opens, so the very first load already finds
		// no deals.
		driver.setDeviceLocation(40.0, -100.0);
		TabActivity hub = hub();
		until(() -> tab(hub).findViewById(R.id.place_header_layout_unsupported).isShown());
		assertTrue(dialogText().contains("Deals are not offered in this area yet."));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

		// The area dialog is dismissed first; tab 1 then shows its not-supported form, which takes
		// the wish.
		hub.getTabHost().setCurrentTab(1);
		until(() -> tab(hub).findViewById(R.id.search_result_area_not_supported).isShown());
		type(tab(hub), R.id.av_edt_deal_place_wish_city_input, "Springfield");
		type(tab(hub), R.id.av_edt_deal_place_wish_email_input, "ann@mail.example");
		click(tab(hub), R.id.button_send);
		until(() -> driver.top() instanceof DealSaveUDealRequestFinishActivity);
		// Each stored wish is an array whose first element is the city that was typed.
		assertEquals("Springfield", server.deals.wishes.get(0)[0]);
	}

	/** A deal push opens the deal by id; the User Info tab shows who asked for it (fresh reply, no cache). */
	@Test
	public void dealPushOpensTheDealWithItsRequester() {
		// Ann is logged in, then the main screen is finished, so only the push brings up the deal.
		MainMenuTest.logIn(driver).finish();
		Deals.Deal coffee = server.deals.deals.get(0);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(driver.app.getPackageName());
		// The push carries the deal's two ids, joined by ";", in a single extra.
		push.putExtra("type", "2048").putExtra("id", coffee.id + ";" + coffee.did).putExtra("message", "A deal near you");
		driver.app.sendBroadcast(push);
		until(() -> !notifications().getAllNotifications().isEmpty());
		List<Notification> shown = notifications().getAllNotifications();
		// Sending the notification's content intent stands for the user tapping it; a cancelled
		// intent fails the test.
		try {
			shown.get(shown.size() - 1).contentIntent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		until(() -> driver.top() instanceof DealDetailActivity && "Two coffees and two pastries".equals(text(driver.top(), R.id.coupon_info)));
		Activity detail = driver.top();
		// The requester's name fills in after the deal's text, so it has a wait of its own.
		until(() -> "Dana O.".equals(text(detail, R.id.requester_name)));
		assertEquals("Buy", text(detail, R.id.makedealButton));
		until(() -> "Harbor Bean Cafe".equals(text(detail, R.id.store_name)));
		assertEquals(DealDetailActivity.TAB_TERM, ((TabActivity) detail).getTabHost().getCurrentTabTag());
	}

	/** The payment e-mail, a new card, checkout; the stand-in declines the purchase. */
	@Test
	public void purchaseWithANewCardIsDeclined() {
		TabActivity hub = hub();
		CheckoutActivity checkout = checkout(hub, 0);
		// Ann has no card yet, so confirm stays disabled, even though the e-mail step has already
		// opened her payment account.
		assertFalse(checkout.findViewById(R.id.confirm_button).isEnabled());
		assertNotNull(server.deals.accountOf(ann));

		Activity cards = click(checkout, R.id.credit_card);
		assertTrue(cards instanceof CreditCardListActivity);
		Activity form = click(cards, R.id.right_button);
		assertTrue(form instanceof CreditCardDetailActivity);
		fillCard(form, "4111111111111111", "Ann Lee", "CA");
		// Row 3 of the year picker sets an expiry year the save accepts; the month keeps the
		// form's default.
		pick(click(form, R.id.expire_year_laypout), 3);
		click(form, R.id.cc_save_btn);
		until(() -> driver.top() == checkout && checkout.findViewById(R.id.confirm_button).isEnabled());
		// The server keeps the full number; its last four digits, from index 12, are 1111, which
		// matches the masked text on checkout.
		assertEquals("1111", server.deals.accountOf(ann).cards.get(0).number.substring(12));
		assertTrue(text(checkout, R.id.credit_card).endsWith("xxxx-xxxx-xxxx-1111"));

		click(checkout, R.id.confirm_button);
		until(() -> dialogText().contains("The payment was declined."));
		assertTrue(server.deals.coupons.isEmpty());
		// A declined purchase issues no coupon and leaves the deal's buy count at 14.
		assertEquals(14, server.deals.deals.get(0).buyCount);
	}

	private void fillCard(Activity form, String number, String name, String state) {
		type(form, R.id.card_number_edit, number);
		type(form, R.id.card_cvv_edit, "123");
		type(form, R.id.card_name_edit, name);
		type(form, R.id.billing_address_edit, "1 Main St");
		type(form, R.id.billing_city_edit, "Belmont");
		type(form, R.id.billing_state_edit, state);
		type(form, R.id.billing_zipcode_edit, "94002");
	}

	private Activity pick(Activity dialog, int row) {
		assertTrue(dialog instanceof SelectionDialogTemplateActivity);
		return tapRow(list(dialog), row);
	}

	/** Paid (test-only switch): two coupons issued into the wallet with the credit shown, one marked used. */
	@Test
	public void paidPurchaseIssuesCouponsThatCanBeMarkedUsed() {
		annAccountWithCard();
		// With paid set, the server completes the purchase instead of declining it.
		server.deals.paid = true;
		TabActivity hub = hub();
		CheckoutActivity checkout = checkout(hub, 0);
		// Row 1 of the quantity picker is 2. At $8 each, the subtotal is $16, and the buy count
		// moves from 14 to 16.
		pick(click(checkout, R.id.purchase_quantity_layout), 1);
		assertEquals("$16", text(checkout, R.id.sub_total));
		click(checkout, R.id.confirm_button);
		until(() -> driver.top() instanceof PurchaseSuccessActivity);
		assertEquals(2, server.deals.coupons.size());
		assertEquals(16, server.deals.deals.get(0).buyCount);

		// The wallet tab's screen, as the hub starts it, with the credit balance above the list.
		server.deals.accountOf(ann).credits.add(new long[] { 5, 0, System.currentTimeMillis() });
		Activity wallet = driver.start(new Intent("android.intent.action.loopt.deal.wallet"));
		// With two coupons the wallet counts four rows, so the first coupon sits at row 2; with
		// one coupon, couponShownWhenItsVoucherCannotBeFetched counts three. The $5 credit added
		// above shows in the same list.
		until(() -> AppDriver.texts(wallet).contains("My coupons") && list(wallet).getCount() == 4);
		assertTrue(AppDriver.texts(wallet).contains("$5"));
		Activity coupon = tapRow(list(wallet), 2);
		assertTrue(coupon instanceof CouponDetailActivity);
		until(() -> text(coupon, R.id.coupon_id).length() > 0);
		assertEquals(server.deals.coupons.get(0).code, text(coupon, R.id.coupon_id));
		// Marking asks for confirmation. After the positive button, the server marks only the
		// first coupon (state 1), its button row hides and the second coupon stays at 0.
		click(coupon, R.id.mark_button);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		until(() -> server.deals.coupons.get(0).state == 1 && text(coupon, R.id.coupon_state).startsWith("Coupon marked as used."));
		assertFalse(coupon.findViewById(R.id.mark_button_layout).isShown());
		assertEquals(0, server.deals.coupons.get(1).state);
	}

	/** The client's card checks, the service's refusal with its reason, and removing a card. */
	@Test
	public void cardChecksAndRemoval() {
		annAccountWithCard();
		hub();
		// Waits until the payment user is valid, so the card screens started by intent act for
		// Ann's account.
		until(() -> ChomponManager.getInstance().getChomponUser().isValidChomponUser());
		Activity form = driver.start(new Intent("android.intent.action.loopt.deal.creditcard.detail"));
		Calendar now = Calendar.getInstance();
		fillCard(form, "4111111111111111", "Ann Lee", "CA");
		// In January the form's default month has not yet passed, so this check is skipped.
		if (now.get(Calendar.MONTH) > 0) {
			// January of this year, already past.
			click(form, R.id.cc_save_btn);
			assertEquals("This card has expired.", ShadowToast.getTextOfLatestToast());
		}
		pick(click(form, R.id.expire_year_laypout), 2);
		type(form, R.id.billing_state_edit, "Cal");
		click(form, R.id.cc_save_btn);
		assertEquals("Please enter the two-letter state.", ShadowToast.getTextOfLatestToast());
		type(form, R.id.billing_state_edit, "CA");
		type(form, R.id.card_name_edit, "Ann");
		click(form, R.id.cc_save_btn);
		assertEquals("Please enter the first and last name on the card.", ShadowToast.getTextOfLatestToast());
		type(form, R.id.card_name_edit, "Ann Lee");
		// A 12-digit number gets past the client's checks, but the service refuses it, so the
		// account still holds only the card added at the start.
		type(form, R.id.card_number_edit, "4111-1111-1111");
		click(form, R.id.cc_save_btn);
		until(() -> "Could not save the card.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.deals.accountOf(ann).cards.size());

		Activity cards = driver.start(new Intent("android.intent.action.loopt.deal.creditcards"));
		until(() -> list(cards).getCount() == 1);
		// Each card row has its own command view, which opens that card's details.
		Activity view = click(list(cards).getChildAt(0), R.id.card_command_view);
		assertTrue(view instanceof CreditCardDetailActivity);
		click(view, R.id.cc_remove_btn);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Removal is confirmed in a dialog; the card then leaves the server and the details screen
		// finishes.
		until(() -> server.deals.accountOf(ann).cards.isEmpty() && view.isFinishing());
	}

	/** A holder name typed with a leading space is still one name, and no card is sent. */
	@Test
	public void holderNameWithALeadingSpaceIsOneName() {
		annAccountWithCard();
		hub();
		until(() -> ChomponManager.getInstance().getChomponUser().isValidChomponUser());
		Activity form = driver.start(new Intent("android.intent.action.loopt.deal.creditcard.detail"));
		// " Ann" contains a space but only one word. It is refused just like "Ann", and the
		// account keeps only its first card.
		fillCard(form, "4111111111111111", " Ann", "CA");
		pick(click(form, R.id.expire_year_laypout), 2);
		click(form, R.id.cc_save_btn);
		assertEquals("Please enter the first and last name on the card.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.deals.accountOf(ann).cards.size());
	}

	/** A coupon whose voucher the backend no longer finds is shown as the wallet listed it. */
	@Test
	public void couponShownWhenItsVoucherCannotBeFetched() {
		Deals.Coupon coupon = new Deals.Coupon();
		coupon.cid = "C1";
		coupon.code = "CODE1234";
		coupon.deal = server.deals.deals.get(0);
		coupon.owner = annAccountWithCard();
		server.deals.coupons.add(coupon);
		hub();
		until(() -> ChomponManager.getInstance().getChomponUser().isValidChomponUser());
		Activity wallet = driver.start(new Intent("android.intent.action.loopt.deal.wallet"));
		until(() -> list(wallet).getCount() == 3);
		// The wallet has already listed the coupon. Clearing the server's list makes the later
		// voucher fetch find nothing, so the detail must fall back on the listed data.
		server.deals.coupons.clear();
		Activity shown;
		// The backend answers only once the screen shows.
		synchronized (server) {
			shown = tapRow(list(wallet), 2);
		}
		assertTrue(shown instanceof CouponDetailActivity);
		until(() -> "Show this code at Harbor Bean Cafe.".equals(text(shown, R.id.coupon_instruction)) && shown.findViewById(R.id.main_layout).isShown());
		assertEquals("CODE1234", text(shown, R.id.coupon_id));
	}

	/**
	 * Works like click(Activity, int), but finds the view inside a list row.
	 */
	private Activity click(View row, int id) {
		row.findViewById(id).performClick();
		return driver.follow();
	}

	/** Quantity limits (per user; stock left; no stock limit), subtotal and the credit applied. */
	@Test
	public void quantityLimitsAndCredit() {
		// Ann's account gets a $12 credit in addition to her card.
		annAccountWithCard().credits.add(new long[] { 12, 0, System.currentTimeMillis() });
		TabActivity hub = hub();
		CheckoutActivity checkout = checkout(hub, 0);
		// The wait accepts either $12 or $8 as the first credit shown; the test pins the value
		// only after a quantity is picked.
		until(() -> "$12".equals(text(checkout, R.id.currency_balance)) || "$8".equals(text(checkout, R.id.currency_balance)));
		Activity quantities = click(checkout, R.id.purchase_quantity_layout);
		// Options arrive as strings in the picker intent's "deal_dialog_options" extra; the coffee
		// deal allows up to three.
		assertEquals(List.of("1", "2", "3"), quantities.getIntent().getStringArrayListExtra("deal_dialog_options"));
		pick(quantities, 1);
		assertEquals("$16", text(checkout, R.id.sub_total));
		assertEquals("$12", text(checkout, R.id.currency_balance));
		// Total is subtotal minus credit: $16 - $12 = $4.
		assertEquals("$4", text(checkout, R.id.total_balance));

		// Dinner: four a user, no stock limit.
		LptDeal dinner = CoreServices.getDealManager().getAllDeals().get(1);
		// The second deal in the manager's list, opened directly in checkout through the
		// "lpt_deal" extra. With no stock limit, its four options come from the per-user limit
		// alone.
		Activity reserve = driver.start(new Intent("android.intent.action.loopt.deal.checkout").putExtra("lpt_deal", dinner));
		assertEquals(List.of("1", "2", "3", "4"), click(reserve, R.id.purchase_quantity_layout).getIntent().getStringArrayListExtra("deal_dialog_options"));
	}

	/** A deal asked for at a place without one shows in the wallet in progress. */
	@Test
	public void dealRequestShowsInTheWallet() {
		TabActivity hub = hub();
		hub.getTabHost().setCurrentTab(1);
		// More than five rows means the Make A Deal tab's place list has loaded.
		until(() -> list(tab(hub)) != null && list(tab(hub)).getCount() > 5);
		Activity place = tapRow(list(tab(hub)), 1);
		assertTrue(place instanceof PlaceWithDealActivity);
		until(() -> AppDriver.texts(place).contains("Buy one, get one"));
		Activity request = click(place, R.id.make_a_deal_button);
		assertTrue(request instanceof DealRequestActivity);
		type(request, R.id.deal_description_edit, "Two drinks for one");
		click(request, R.id.confirm_button);
		until(() -> driver.top() instanceof DealRequestFinishActivity);
		// The request is appended as the server's newest deal, tied to the place and to Ann.
		Deals.Deal asked = server.deals.deals.get(server.deals.deals.size() - 1);
		assertEquals("The Copper Tap", asked.place.name);
		assertEquals(ann, asked.requestedBy);

		// The finish screen's return button leads back to a hub; its tab 2 is the wallet, where
		// the request shows as in progress.
		TabActivity back = (TabActivity) click(driver.top(), R.id.deal_finish_return_button);
		back.getTabHost().setCurrentTab(2);
		until(() -> AppDriver.texts(tab(back)).contains("@ The Copper Tap"));
		assertTrue(AppDriver.texts(tab(back)).contains("In progress"));
	}

	/** The e-mail rule: asking again for an expired deal with an e-mail another account uses is refused. */
	@Test
	public void reactivationWithAnEmailInUseShowsSo() {
		server.deals.openAccount(bob, "shared@mail.example");
		TabActivity hub = hub();
		// Row 3 of the nearby list is an expired deal, so its button reads Ask again.
		Activity detail = deal(hub, 3);
		assertEquals("Ask again", text(detail, R.id.makedealButton));
		Activity again = click(detail, R.id.makedealButton);
		assertTrue(again instanceof DealReactivateActivity);
		type(again, R.id.deal_description_edit, "Please bring it back");
		type(again, R.id.deal_requester_email_edit, "shared@mail.example");
		click(again, R.id.reactivate_button);
		until(() -> dialogText().contains("already used by another account"));
		// Counted after the refusal, so the assertions below prove the retry adds exactly one
		// deal, stored at index before.
		int before = server.deals.deals.size();

		type(again, R.id.deal_requester_email_edit, "ann@mail.example");
		click(again, R.id.reactivate_button);
		until(() -> driver.top() instanceof DealRequestFinishActivity);
		assertEquals(before + 1, server.deals.deals.size());
		assertEquals(1, server.deals.deals.get(before).state);
	}

	/** The create-deal reply: an e-mail used by another account reaches the listeners as such. */
	@Test
	public void createDealWithAnEmailInUseFails() {
		server.deals.openAccount(bob, "shared@mail.example");
		MainMenuTest.logIn(driver).finish();
		List<Object> failures = new ArrayList<>();
		// Collects the data of every reply with message code 11. The listener is never removed
		// here; users() clears the list before the next test.
		CoreServices.getDealManager().addListener((service, message, data) -> {
			if (message == 11) {
				failures.add(data);
			}
			return null;
		});
		// The packet needs the place's Guid, built from The Copper Tap's id in the server state.
		State.Place tap = server.places.values().stream().filter(p -> p.name.equals("The Copper Tap")).findFirst().get();
		CoreServices.getDealManager().createDeal(new com.syleren.network.packets.deals.CreateDealPacket("The Copper Tap", "Two drinks",
				new com.syleren.data.Guid(tap.id), 1, false, "", "", "shared@mail.example"));
		until(() -> !failures.isEmpty());
		assertEquals(Boolean.TRUE, failures.get(0));
	}

	/** Sharing a deal by e-mail checks the address and sends the share. */
	@Test
	public void dealSharedByEmail() {
		TabActivity hub = hub();
		Activity detail = deal(hub, 0);
		Activity share = click(detail, R.id.share_email);
		assertTrue(share instanceof DealShareActivity);
		type(share, R.id.av_edt_deal_share_input, "bob");
		click(share, R.id.av_btn_share_a_deal);
		// "bob" is not a valid address, so the screen shows its inline error and stays open.
		assertEquals("Please enter a valid e-mail address.", text(share, R.id.av_txt_invalid_input));
		assertTrue(share.findViewById(R.id.av_txt_invalid_input).isShown());
		type(share, R.id.av_edt_deal_share_input, "bob@mail.example");
		click(share, R.id.av_btn_share_a_deal);
		until(() -> !server.deals.shares.isEmpty());
		assertEquals("bob@mail.example", server.deals.shares.get(0).recipients);
		assertEquals(3, server.deals.shares.get(0).via);
	}

	/** Logging out forgets the payment account, so the next user starts without one. */
	@Test
	public void logoutForgetsThePaymentAccount() {
		annAccountWithCard();
		TabActivity hub = hub();
		until(() -> ChomponManager.getInstance().getChomponUser().isValidChomponUser());
		// Logs out directly through the settings manager, using the hub as context, then follows
		// to the screen that opens.
		CoreServices.getMeSettingsManager().doLogout(hub);
		driver.follow();
		// The payment user is no longer valid, so the next login starts with no payment account.
		assertFalse(ChomponManager.getInstance().getChomponUser().isValidChomponUser());
		assertTrue(driver.top() instanceof com.syleren.activity.login.LoginActivity);
	}
}
