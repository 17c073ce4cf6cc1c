/*
 * Opens the plankton page on the configured LMS server and adds the stored user's sign-in values
 * when a username exists.
 */
package com.velbetec.speechtrainer.ui.plankton;

import android.net.Uri;
import android.text.TextUtils;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.userdata.UserDataManager;

public class MainPlanktonUiActivity extends PlanktonUiActivity {

	@Override
	protected String getWebUrl() {
		UserDataManager u = TrainerApplication.getLmsConnector().getUserData();
		String url = TrainerApplication.getConfig().getLmsServerAddress() + "/plankton/plankton";
		String username = u.getUsername();
		String password = u.getPassword();
		// With no username the bare address is used; otherwise both values are URI-encoded into
		// the query string.
		if (!TextUtils.isEmpty(username)) {
			url += "?user_name=" + Uri.encode(username) + "&password=" + Uri.encode(password);
		}
		return url;
	}
}
