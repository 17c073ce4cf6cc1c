package com.velbetec.payments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.MarketBillingService;
import com.bluevia.android.rest.payment.client.BlueviaPaymentClient;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.ralvetro.turkcellsdk.listener.TurkcellIdListener;
import com.ralvetro.turkcellsdk.manager.TurkcellIdManager;
import com.samsungapps.plasma.Plasma;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.amazon.AmazonBillingServiceProvider;
import com.velbetec.payments.bluevia.BlueViaPurchaseActivity;
import com.velbetec.payments.bluevia.BlueViaUtils;
import com.velbetec.payments.market.MarketBuyingActivity;
import com.velbetec.payments.market.MarketUtils;
import com.velbetec.payments.paypal.PayPalUtils;
import com.velbetec.payments.samsung.PlasmaBillingServiceProvider;
import com.velbetec.payments.turkcell.TurkcellBillingServiceProvider;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.edusoft.edos.AppHost;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.ui.LicenseInfoUiActivity;
import com.velbetec.speechtrainer.ui.ProductDescriptionUiActivity;
import com.velbetec.speechtrainer.ui.helpers.UiTools;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import standin.LmsPurchases;
import standin.TurkcellProxyStandIn;

/**
 * The billing provider table, the product screen and each provider's buy path, against
 * the LMS stand-in (which never grants a licence) and the store stand-ins (unpaid unless a test
 * says otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
	/**
	 * Exact dialog titles that awaitPopup compares against the shown AlertDialog's title; a popup
	 * with any other title does not match.
	 */
	private static final String CANCELED = "Purchase canceled";
	private static final String NOT_REGISTERED = "Purchase not registered";

	private final LmsPurchases mLms = LmsPurchases.of(AppHost.lms());
	private final TurkcellProxyStandIn mProxy = TurkcellProxyStandIn.get();
	private String mUser;

	@Before
	public void signIn() throws Exception {
		// As the app signs in: registered with the LMS, then a session from Authenticate.
		mUser = "buyer" + System.nanoTime();
		LmsConnector lms = TrainerApplication.getLmsConnector();
		lms.registerNewUser(mUser, "secret1", null, false);
		// The session must exist before any buy path runs, because buttonOf reads the session id
		// and user name from the connector's user data.
		assertTrue(lms.authenticateForLmsSessionId());
	}

	/**
	 * The setPaidForTests switches are static, so a test that left one set to true would make the
	 * next test's store answer paid.
	 */
	@After
	public void unpaid() {
		MarketBillingService.setPaidForTests(false);
		PayPal.setPaidForTests(false);
		BlueviaPaymentClient.setPaidForTests(false);
		Plasma.setPaidForTests(false);
		PurchasingManager.setPaidForTests(false);
		mProxy.paid = false;
		mLms.confirm = false;
	}

	@Test
	public void billingTableLoadsEachProviderUnderItsId() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		TypedArray table = res.obtainTypedArray(R.array.billing_service_mapping);
		// The table holds six rows. Each row is a pair of a provider id and a class name, and the
		// provider registered under that id must be of exactly that class.
		assertEquals(6, table.length());
		for (int i = 0; i < table.length(); i++) {
			CharSequence[] entry = table.getTextArray(i);
			assertEquals(entry[1].toString(), BillingServiceProvider.get(entry[0].toString()).getClass().getName());
		}
		// The branding's billing id resolves to the market singleton, so a plan row's own buy
		// button goes through the market, as buy() expects.
		assertEquals(MarketUtils.getInstance(), BillingServiceProvider.get(res.getString(R.string.billing_service_id)));
	}

	@Test
	public void productScreenListsPlansCheapestFirstAndBuysThroughTheMarket() {
		marketStore();
		ProductDescriptionUiActivity products = openProducts();
		assertEquals(Arrays.asList("One month", "Every unit for a month.", "4.99USD", "Six months", "Every unit for six months.",
				"17.99USD", "One year", "Every unit for a year.", "29.99USD"), AppHost.texts(products.getListView()));
		Intent buy = buy(products, 0);
		assertEquals("edos.month", ((PurchasePlan) buy.getSerializableExtra(MarketUtils.PURCHASE_PLAN_KEY)).BillerPlanId);
		assertEquals(mUser, buy.getStringExtra(MarketUtils.USER_NAME_KEY));
		MarketBuyingActivity market = Robolectric.buildActivity(MarketBuyingActivity.class, buy).setup().get();
		awaitPopup(CANCELED);
		assertTrue(market.isFinishing());
	}

	@Test
	public void marketPurchaseIsReportedAndTheLicenceAskedForAgain() {
		marketStore();
		MarketBillingService.setPaidForTests(true);
		mLms.confirm = true;
		ProductDescriptionUiActivity products = openProducts();
		int mark = AppHost.lms().calls.size();
		Robolectric.buildActivity(MarketBuyingActivity.class, buy(products, 2)).setup();
		// The LMS takes the purchase but still grants no licence.
		AlertDialog notRegistered = awaitPopup(NOT_REGISTERED);
		assertEquals(Arrays.asList("AndroidMarketInAppPurchaseDone 1 " + mUser), reports());
		// After reporting the purchase, the app authenticates again and asks for the licence. The
		// refusal of that licence request is what produces the not-registered popup.
		assertEquals(Arrays.asList("AndroidMarketInAppPurchaseDone", "Authenticate", "UserLicense"), callsSince(mark));
		Intent mail = mailReport(notRegistered, products);
		assertArrayEquals(new String[] { "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The mail body carries the error code that the not-registered popup reports.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("(error 3)"));
	}

	@Test
	public void marketOrderTheLmsRefusedIsReportedAgainWhenTransactionsAreRestored() {
		marketStore();
		MarketBillingService.setPaidForTests(true);
		ProductDescriptionUiActivity products = openProducts();
		// LMS confirm is still false here, so this first paid order is reported but refused, and
		// it ends on the not-registered popup.
		MarketBuyingActivity first = Robolectric.buildActivity(MarketBuyingActivity.class, buy(products, 0)).setup().get();
		mailReport(awaitPopup(NOT_REGISTERED), products);
		assertTrue(first.isFinishing());
		// A new install restores the store's orders while the user buys another plan; the LMS now
		// confirms the order for its own plan.
		first.getPreferences(Activity.MODE_PRIVATE).edit().clear().commit();
		// Clearing that screen's preferences just above makes the next market screen behave as on
		// a new install. The store stops answering paid, so only the restored order reaches the
		// LMS.
		MarketBillingService.setPaidForTests(false);
		mLms.confirm = true;
		int mark = AppHost.lms().calls.size();
		Robolectric.buildActivity(MarketBuyingActivity.class, buy(products, 2)).setup();
		awaitPopup(NOT_REGISTERED);
		// Two reports exist for this user: the refused first order and the same order sent again
		// when the transactions are restored. Both carry the same text.
		assertEquals(Arrays.asList("AndroidMarketInAppPurchaseDone 2 " + mUser, "AndroidMarketInAppPurchaseDone 2 " + mUser), reports());
		// Only one purchase-done call follows the mark, so the first of the two reports was made
		// before it.
		assertEquals(Arrays.asList("AndroidMarketInAppPurchaseDone", "Authenticate", "UserLicense"), callsSince(mark));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void planWithoutOneBuyOptionShowsTheBillerDialog() throws Exception {
		// The branding's biller is Turkcell, which doesn't sell the six-month plan: no buy option.
		Field table = BillingServiceProvider.class.getDeclaredField("mIdToProvider");
		table.setAccessible(true);
		// The provider map is a private static field, so the test reads it by reflection and swaps
		// in the Turkcell provider under the branding's id.
		Map<String, BillingServiceProvider> providers = (Map<String, BillingServiceProvider>) table.get(null);
		String billerId = RuntimeEnvironment.getApplication().getString(R.string.billing_service_id);
		BillingServiceProvider market = providers.put(billerId, TurkcellBillingServiceProvider.getInstance());
		try {
			ProductDescriptionUiActivity products = openProducts();
			// Row 1 is the six-month plan, given the cheapest-first order checked in the
			// product-screen test.
			products.getListView().getChildAt(1).findViewById(R.id.plan_buy).performClick();
			String title = products.getString(R.string.buy_biller_selection_dialog_title);
			assertTrue(AppHost.idleUntil(() -> AppHost.showingDialog() != null
					&& AppHost.describe(AppHost.showingDialog()).contains(title), 10000));
		} finally {
			// Puts the market provider back even if the assertion fails, because the map is static
			// and later tests depend on it.
			providers.put(billerId, market);
		}
	}

	@Test
	public void unitPlansComeFirstAndAUnitWithoutPlansAddsNone() {
		LicenseInfoUiActivity opener = Robolectric.buildActivity(LicenseInfoUiActivity.class).setup().get();
		// Unit 101 opens the product screen with a plans extra. That extra holds the unit's own
		// plan first and the general plans after it.
		UiTools.showProductActivity(opener, 101L);
		Object[] plans = (Object[]) next(opener).getSerializableExtra("plans");
		PurchasePlan unitPlan = (PurchasePlan) plans[0];
		assertEquals("4 edos.unit101 This unit 1.99 USD This unit for good.", unitPlan.PlanId + " " + unitPlan.BillerPlanId + " "
				+ unitPlan.PlanName + " " + unitPlan.PlanPrice + " " + unitPlan.PlanPriceCurrency + " " + unitPlan.PlanDescription);
		// The plans extra does not follow the screen's cheapest-first order. Here the 29.99 plan
		// comes second, after the unit plan.
		assertEquals(new BigDecimal("29.99"), ((PurchasePlan) plans[1]).PlanPrice);
		// Four plans here: the unit plan plus three general plans.
		assertEquals(4, plans.length);
		UiTools.showProductActivity(opener, 7L);
		// Unit 7 has no plan of its own, so only the three general plans remain.
		assertEquals(3, ((Object[]) next(opener).getSerializableExtra("plans")).length);
		// A velbetec://PurchasePlan link for that unit finds no plans at all.
		UiTools.showProductActivity(opener, Map.of("scope", "unit", "unit_id", "7"));
		// The link form of the same request, using scope and unit_id, finds no plans and shows the
		// "Coming soon" popup instead of the product screen.
		awaitPopup("Coming soon");
	}

	@Test
	public void payPalCheckoutCancelled() {
		payPal(openProducts());
		awaitPopup(CANCELED);
	}

	@Test
	public void blueViaPaymentNotPaid() {
		blueVia(openProducts());
		awaitPopup(CANCELED);
	}

	@Test
	public void samsungPurchaseNotPaid() {
		samsung(openProducts());
		awaitPopup(CANCELED);
	}

	@Test
	public void amazonUserIdAtStartAndPurchaseFailed() {
		ProductDescriptionUiActivity products = openProducts();
		AmazonBillingServiceProvider amazon = AmazonBillingServiceProvider.getInstance();
		// As the splash does: initialize, then wait for the user id off the UI thread.
		assertTrue(amazon.initProvider(products));
		// waitInitialize blocks, so it runs off the main thread while idleUntil keeps idling the
		// main looper. The checked timeout is rethrown unchecked because the Runnable cannot throw
		// it.
		Thread waiter = new Thread(() -> {
			try {
				amazon.waitInitialize();
			} catch (java.net.SocketTimeoutException e) {
				throw new IllegalStateException(e);
			}
		});
		waiter.start();
		// The waiter thread must end within 6 s; the user id is checked only after that.
		assertTrue(AppHost.idleUntil(() -> !waiter.isAlive(), 6000));
		assertNotNull(amazon.getUserId());
		amazon(products);
		awaitPopup(CANCELED);
	}

	@Test
	public void turkcellPurchaseRefusedByTheProxy() {
		turkcell(openProducts());
		awaitPopup(CANCELED);
		// The proxy's last call is the buy request. It carries the month plan's asset id and the
		// captcha that turkcell() typed.
		assertTrue(mProxy.calls.get(mProxy.calls.size() - 1).startsWith("InAppPurchase/BuyAsset assetGuid=edos.month&captcha="));
	}

	@Test
	public void turkcellIdLoginOpensTheProxysPageAndReportsCancel() {
		Activity activity = Robolectric.buildActivity(LicenseInfoUiActivity.class).setup().get();
		boolean[] cancelled = { false };
		new TurkcellIdManager().login(activity, "edos", new TurkcellIdListener() {
			public void error(String description) {
			}

			public void cancel() {
				cancelled[0] = true;
			}
		});
		Dialog dialog = AppHost.showingDialog();
		// The login page is a WebView somewhere in the dialog's view tree, so find searches the
		// tree for it.
		WebView page = (WebView) find(dialog.getWindow().getDecorView(), WebView.class);
		assertEquals(mProxy.address() + "/TurkcellSDKProxyServer1/TurkcellID/login?sender_client=android&app_id=edos&client_version_num=2.0",
				page.getUrl());
		// Pressing back on the dialog cancels the login. The listener's cancel sets the flag;
		// idleUntil's result is ignored because the next assertion checks the flag.
		dialog.onBackPressed();
		AppHost.idleUntil(() -> cancelled[0], 2000);
		assertTrue(cancelled[0]);
	}

	@Test
	public void paidStoreAnswerIsReportedAndTheLmsAnswerDecides() {
		Plasma.setPaidForTests(true);
		PurchasingManager.setPaidForTests(true);
		BlueviaPaymentClient.setPaidForTests(true);
		mProxy.paid = true;
		ProductDescriptionUiActivity products = openProducts();
		// The providers run in the order Samsung, Amazon, BlueVia, Turkcell. The report list
		// asserted below follows the same order, so the two "Payment" reports are Turkcell's.
		List<Consumer<ProductDescriptionUiActivity>> providers = Arrays.asList(this::samsung, this::amazon, this::blueVia, this::turkcell);
		for (Consumer<ProductDescriptionUiActivity> provider : providers) {
			for (boolean confirm : new boolean[] { false, true }) {
				// Refused: server-failed, no licence asked for; confirmed: success, the licence is
				// asked for again (and refused).
				mLms.confirm = confirm;
				// Both rounds end on the not-registered popup. A refused report gets no licence
				// request, and a confirmed one gets a licence request that is itself refused.
				int mark = AppHost.lms().calls.size();
				provider.accept(products);
				// The popup is dismissed through its mail action so that it is not still showing
				// when the next round waits for its own popup.
				mailReport(awaitPopup(NOT_REGISTERED), products);
				assertEquals(confirm, callsSince(mark).contains("UserLicense"));
			}
		}
		// Amazon's second purchase of the plan answers ALREADY_ENTITLED: no new report.
		assertEquals(Arrays.asList("SamsungInAppPurchaseDone", "SamsungInAppPurchaseDone", "AmazonAppstoreInAppPurchaseDone",
				"BlueViaInAppPurchaseDone", "BlueViaInAppPurchaseDone", "Payment", "Payment"),
				reports().stream().map(r -> r.split(" ")[0]).collect(Collectors.toList()));
	}

	@Test
	public void payPalPaymentVerifiedByTheLms() {
		PayPal.setPaidForTests(true);
		mLms.confirm = true;
		ProductDescriptionUiActivity products = openProducts();
		int mark = AppHost.lms().calls.size();
		payPal(products);
		awaitPopup(NOT_REGISTERED);
		// One VerifyPayPalPayment report, followed by a fresh authentication and a licence
		// request, just as with the market.
		assertEquals(Arrays.asList("VerifyPayPalPayment 2 " + mUser), reports());
		assertEquals(Arrays.asList("VerifyPayPalPayment", "Authenticate", "UserLicense"), callsSince(mark));
	}

	// Each provider's buy path, as the product screen starts it: the provider's button for the
	// cheapest plan, then what the store shows.

	private void payPal(ProductDescriptionUiActivity products) {
		buttonOf(PayPalUtils.getInstance(), products).performClick();
		Robolectric.buildActivity(PayPalActivity.class, next(products)).setup();
	}

	private void blueVia(ProductDescriptionUiActivity products) {
		buttonOf(BlueViaUtils.getInstance(), products).performClick();
		BlueViaPurchaseActivity blueVia = Robolectric.buildActivity(BlueViaPurchaseActivity.class, next(products)).setup().get();
		WebView page = blueVia.findViewById(R.id.web_view);
		// The activity sets its page URL asynchronously, so the test waits for it before finishing
		// the load by hand.
		assertTrue(AppHost.idleUntil(() -> page.getUrl() != null, 5000));
		// The verification page finishes loading (Robolectric's WebView loads nothing itself).
		shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
	}

	private void samsung(ProductDescriptionUiActivity products) {
		buttonOf(PlasmaBillingServiceProvider.getInstance(), products).performClick();
	}

	private void amazon(ProductDescriptionUiActivity products) {
		// The product screen initializes the active provider when it starts.
		AmazonBillingServiceProvider.getInstance().initProvider(products);
		// The provider was initialized just above with the product screen, as the screen itself
		// does on start. The button needs that initialization.
		buttonOf(AmazonBillingServiceProvider.getInstance(), products).performClick();
	}

	private void turkcell(ProductDescriptionUiActivity products) {
		buttonOf(TurkcellBillingServiceProvider.getInstance(), products).performClick();
		// Turkcell's own purchase dialog, with its Turkish title. The test checks the plan name
		// and price it shows, then types the proxy's captcha into the dialog's input.
		AlertDialog purchase = awaitPopup("Satın Alma İşlemi");
		assertTrue(AppHost.texts(purchase.getWindow().getDecorView()).containsAll(Arrays.asList("EDOS one month", "Fiyat: 9.90 TL")));
		((EditText) purchase.findViewById(1008)).setText(mProxy.captcha);
		// The neutral button submits the captcha, and the proxy then answers the purchase.
		purchase.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
	}

	/** The provider's buy button, built as Branding.getBuyOptions builds it: off the UI thread. */
	private static View buttonOf(BillingServiceProvider provider, ProductDescriptionUiActivity products) {
		// The first entry of the screen's plans extra is the plan every provider's button is built
		// for.
		PurchasePlan plan = (PurchasePlan) ((Object[]) products.getIntent().getSerializableExtra("plans"))[0];
		UserDataManager user = TrainerApplication.getLmsConnector().getUserData();
		View[] button = { null };
		// createPurchaseButton runs on its own thread while the main looper is idled, so any work
		// it posts to the UI thread can run. The layout params are MATCH_PARENT wide and
		// WRAP_CONTENT high.
		Thread builder = new Thread(() -> button[0] = provider.createPurchaseButton(products, plan, products,
				user.getCurrentLmsSessionId(), user.getUsername(), new LinearLayout.LayoutParams(-1, -2)));
		builder.start();
		assertTrue(AppHost.idleUntil(() -> !builder.isAlive(), 10000));
		// The button is read only after the builder thread has ended; the assertion above fails
		// first if it hasn't.
		return button[0];
	}

	/** The product screen as the licence screen's buy button opens it. */
	private static ProductDescriptionUiActivity openProducts() {
		LicenseInfoUiActivity info = Robolectric.buildActivity(LicenseInfoUiActivity.class).setup().get();
		info.findViewById(R.id.buy_license_button).performClick();
		// The product screen is built from the intent the licence screen started, so it receives
		// the plans extra that buttonOf reads.
		return Robolectric.buildActivity(ProductDescriptionUiActivity.class, next(info)).setup().get();
	}

	/** Taps the buy button of a plan row; the active provider (market) starts its screen. */
	private static Intent buy(ProductDescriptionUiActivity products, int row) {
		// getChildAt counts the list's laid-out children, so a row index means a visible row.
		products.getListView().getChildAt(row).findViewById(R.id.plan_buy).performClick();
		return next(products);
	}

	/** The Android Market's billing service, bound when the app binds to its action. */
	private static void marketStore() {
		Application app = RuntimeEnvironment.getApplication();
		// Binds the market service's component to the binder of a service Robolectric has set up,
		// so the app's bindService reaches MarketBillingService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MarketBillingService.class),
				Robolectric.setupService(MarketBillingService.class).onBind(null));
	}

	private static Intent next(Activity activity) {
		Intent[] next = { null };
		// getNextStartedActivity consumes the intent, so each call to next() returns a newer
		// start. The assignment inside the lambda keeps the intent that ended the wait.
		assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
		return next[0];
	}

	private static AlertDialog awaitPopup(String title) {
		AlertDialog[] popup = { null };
		boolean shown = AppHost.idleUntil(() -> {
			Dialog dialog = AppHost.showingDialog();
			popup[0] = dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
			// Only the latest dialog counts, and only while it is still showing. A different popup
			// on top causes a timeout, and the failure message then describes that popup.
			return popup[0] != null && title.equals(String.valueOf(shadowOf(popup[0]).getTitle()));
		}, 15000);
		assertTrue("no popup " + title + ", showing " + (popup[0] == null ? "none" : AppHost.describe(popup[0])), shown);
		return popup[0];
	}

	/** Presses OK on the "not registered" popup; the screen then starts a mail to support. */
	private static Intent mailReport(AlertDialog notRegistered, Activity products) {
		notRegistered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return next(products);
	}

	private List<String> reports() {
		return mLms.reports.stream().filter(r -> r.endsWith(" " + mUser)).collect(Collectors.toList());
	}

	private static List<String> callsSince(int mark) {
		synchronized (AppHost.lms()) {
			return new ArrayList<>(AppHost.lms().calls.subList(mark, AppHost.lms().calls.size()));
		}
	}

	/**
	 * A depth-first search that returns the first match in child order. It returns null when no
	 * view in the tree is of the type.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
