package com.velbetec.payments;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int billing_service_amazon=0x7f060004;
        public static final int billing_service_bluevia=0x7f060002;
        public static final int billing_service_mapping=0x7f060006;
        public static final int billing_service_market=0x7f060001;
        public static final int billing_service_paypal=0x7f060000;
        public static final int billing_service_samsung=0x7f060003;
        public static final int billing_service_turkcell=0x7f060005;
    }
    public static final class bool {
        public static final int sandbox_use_default=0x7f070000;
    }
    public static final class drawable {
        public static final int market_item_details_background=0x7f0200e2;
    }
    public static final class id {
        public static final int message=0x7f0b000f;
        public static final int web_view=0x7f0b0010;
    }
    public static final class layout {
        public static final int billing_not_supported=0x7f030002;
        public static final int bluevia_purchase_activity=0x7f030003;
    }
    public static final class string {
        public static final int analytics_tracking_id=0x7f050000;
        public static final int billing_amazon_class=0x7f050008;
        public static final int billing_bluevia_class=0x7f050006;
        public static final int billing_instance_getter=0x7f05000a;
        public static final int billing_market_class=0x7f050004;
        public static final int billing_paypal_class=0x7f050005;
        public static final int billing_samsung_class=0x7f050007;
        public static final int billing_service_id=0x7f05000b;
        public static final int billing_service_id_amazon=0x7f050010;
        public static final int billing_service_id_bluevia=0x7f05000e;
        public static final int billing_service_id_market=0x7f05000d;
        public static final int billing_service_id_paypal=0x7f05000c;
        public static final int billing_service_id_samsung=0x7f05000f;
        public static final int billing_service_id_turkcell=0x7f050011;
        public static final int billing_turkcell_class=0x7f050009;
        public static final int blue_via_buy_button_text=0x7f05002f;
        public static final int bluevia_app_id=0x7f050003;
        public static final int bluevia_testing_key=0x7f050001;
        public static final int bluevia_testing_secret=0x7f050002;
        public static final int buy_requires_creds_message=0x7f05001b;
        public static final int buy_requires_creds_title=0x7f05001a;
        public static final int could_not_get_approval_from_lms_title=0x7f050021;
        public static final int market_billing_not_supported_message=0x7f05002b;
        public static final int market_billing_not_supported_title=0x7f05002a;
        public static final int market_buy_plan=0x7f050026;
        public static final int market_cancel_buy_plan=0x7f050027;
        public static final int market_cannot_connect_message=0x7f050029;
        public static final int market_cannot_connect_title=0x7f050028;
        public static final int market_help_url=0x7f05002d;
        public static final int market_item_to_buy_name=0x7f050024;
        public static final int market_item_to_buy_price=0x7f050025;
        public static final int market_item_to_buy_sub_title=0x7f050023;
        public static final int market_item_to_buy_title=0x7f050022;
        public static final int market_learn_more_button=0x7f05002c;
        public static final int paypal_buy_app_id=0x7f050015;
        public static final int paypal_buy_recipient=0x7f050014;
        public static final int paypal_buy_sandbox_app_id=0x7f050013;
        public static final int paypal_buy_sandbox_recipient=0x7f050012;
        public static final int paypal_loading=0x7f05001e;
        public static final int paypal_merchant_name=0x7f050016;
        public static final int paypal_payment_approval_wait_message=0x7f050020;
        public static final int paypal_payment_approval_wait_title=0x7f05001f;
        public static final int paypal_payment_description=0x7f050017;
        public static final int paypal_payment_form_title=0x7f05001c;
        public static final int purchase_spinner_text=0x7f050030;
        public static final int samsung_item_group_id=0x7f050018;
        public static final int samsung_transaction_id_key=0x7f050019;
        public static final int sandbox_use_key=0x7f05002e;
        public static final int select_plan_to_buy=0x7f05001d;
        public static final int turkcell_application_id=0x7f050031;
    }
}
