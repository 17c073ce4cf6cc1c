package com.velbetec.lms;

public final class R {

	public static final class string{
		public static final int analytics_tracking_id=0x7f050000;
	}
}
