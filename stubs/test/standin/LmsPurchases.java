/*
 * The LMS stand-in's purchase calls. PurchasePlan answers the plans this LMS sells, from its own
 * list, for the application (scope=application) or one unit (scope=unit, unit_id; 10 when it sells
 * nothing for that unit). The reports of a store purchase (AndroidMarketInAppPurchaseDone,
 * BlueViaInAppPurchaseDone, AmazonAppstoreInAppPurchaseDone, SamsungInAppPurchaseDone, Payment,
 * VerifyPayPalPayment) are recorded and answered unpaid (104, payment not verified), unless a test
 * sets `confirm`. A confirmed purchase grants no licence here: UserLicense still refuses.
 */
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LmsPurchases {
	private static final String[] REPORTS = { "AndroidMarketInAppPurchaseDone", "BlueViaInAppPurchaseDone",
			"AmazonAppstoreInAppPurchaseDone", "SamsungInAppPurchaseDone", "Payment", "VerifyPayPalPayment" };
	private static final Map<LmsStandIn, LmsPurchases> INSTALLED = new ConcurrentHashMap<>();

	/** A plan on sale: for the application when unitId is 0, else for that unit. */
	public static class Plan {
		public final long id;
		public final long unitId;
		public final String billerPlanId;
		public final String title;
		public final String price;
		public final String currency;
		public final String description;

		public Plan(long id, long unitId, String billerPlanId, String title, String price, String currency, String description) {
			this.id = id;
			this.unitId = unitId;
			this.billerPlanId = billerPlanId;
			this.title = title;
			this.price = price;
			this.currency = currency;
			this.description = description;
		}
	}

	public final List<Plan> plans = new CopyOnWriteArrayList<>(List.of(
			new Plan(1, 0, "edos.year", "One year", "29.99", "USD", "Every unit for a year."),
			new Plan(2, 0, "edos.month", "One month", "4.99", "USD", "Every unit for a month."),
			new Plan(3, 0, "edos.halfyear", "Six months", "17.99", "USD", "Every unit for six months."),
			new Plan(4, 101, "edos.unit101", "This unit", "1.99", "USD", "This unit for good.")));
	/** The purchase reports received, as "Method plan_id user", in order. */
	public final List<String> reports = new CopyOnWriteArrayList<>();
	/** For tests only: purchase reports are confirmed (0) instead of answered unpaid. */
	public volatile boolean confirm;

	private final LmsStandIn mLms;

	private LmsPurchases(LmsStandIn lms) {
		mLms = lms;
	}

	public static void install(LmsStandIn lms) {
		LmsPurchases purchases = new LmsPurchases(lms);
		INSTALLED.put(lms, purchases);
		lms.methods.put("PurchasePlan", (put, p) -> purchases.plans(p));
		for (String report : REPORTS) {
			lms.methods.put(report, (put, p) -> purchases.report(report, p));
		}
	}

	public static LmsPurchases of(LmsStandIn lms) {
		return INSTALLED.get(lms);
	}

	private String plans(Map<String, String> p) {
		if (mLms.sessionUser(p.get("session_id")) == null) {
			return LmsStandIn.response(12, "");
		}
		long unitId = "unit".equals(p.get("scope")) ? Long.parseLong(LmsStandIn.nz(p.get("unit_id"))) : 0;
		StringBuilder xml = new StringBuilder("<Plans>");
		int count = 0;
		for (Plan plan : plans) {
			if (plan.unitId == unitId) {
				xml.append("<Plan id=\"").append(plan.id).append("\" billerPlanId=\"").append(LmsStandIn.escape(plan.billerPlanId))
						.append("\" title=\"").append(LmsStandIn.escape(plan.title)).append("\" price=\"").append(plan.price)
						.append("\" priceCurrency=\"").append(plan.currency).append("\">")
						.append(LmsStandIn.escape(plan.description)).append("</Plan>");
				count++;
			}
		}
		return LmsStandIn.response(count == 0 && unitId != 0 ? 10 : 0, xml.append("</Plans>").toString());
	}

	private String report(String method, Map<String, String> p) {
		String user = mLms.sessionUser(p.get("session_id"));
		if (user == null) {
			return LmsStandIn.response(12, "");
		}
		String planId = p.containsKey("plan_id") ? p.get("plan_id") : p.get("planId");
		if (plans.stream().noneMatch(plan -> Long.toString(plan.id).equals(planId))) {
			return LmsStandIn.response(103, "");
		}
		reports.add(method + " " + planId + " " + user);
		return LmsStandIn.response(confirm ? 0 : 104, "");
	}
}
