/*
 * Points the shared plankton WebView at the configured LMS server's register page.
 */
package com.velbetec.speechtrainer.ui.plankton;

import com.velbetec.speechtrainer.TrainerApplication;

public class RegisterPlanktonUiActivity extends PlanktonUiActivity {

	@Override
	protected String getWebUrl() {
		return TrainerApplication.getConfig().getLmsServerAddress() + "/plankton/register";
	}
}
