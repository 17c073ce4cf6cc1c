/*
 * Builds the EDO-S main menu as six commands in a fixed order: listen, grammar, idioms, speaking,
 * progress and settings. Grammar and idioms both open the content catalog and differ only in their
 * filter_type and title extras. Speaking opens EdosSPMainActivity instead of the catalog.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import com.velbetec.speechtrainer.main.MainManagersCommandsProvider;
import com.velbetec.speechtrainer.main.TargetManagerCommand;
import com.velbetec.speechtrainer.ui.ContentCatalogUiActivity;
import com.velbetec.speechtrainer.ui.ProgressUiActivity;
import com.velbetec.speechtrainer.ui.SettingsUiActivity;

import java.util.ArrayList;

public class EdosMainMenuCommands extends MainManagersCommandsProvider {

	@Override
	protected TargetManagerCommand[] createManagersArray() {
		ArrayList<TargetManagerCommand> list = new ArrayList<TargetManagerCommand>();

		list.add(createListenActivity());
		list.add(createGrammarActivity());
		list.add(createIdiomsActivity());
		list.add(createVelbeTecEntryActivity());
		list.add(new TargetManagerCommand(ProgressUiActivity.class,
				R.id.main_command_progress));
		list.add(new TargetManagerCommand(SettingsUiActivity.class,
				R.id.main_command_settings));

		// Passing an empty array lets toArray allocate a correctly typed array of the list's size.
		return list.toArray(new TargetManagerCommand[0]);

	}

	/**
	 * The wink drawables travel on this intent. EdosSPMainActivity copies all of its extras into
	 * the catalog intent it starts, so they reach the speaking catalog.
	 */
	private static TargetManagerCommand createVelbeTecEntryActivity() {
		TargetManagerCommand cmd = new TargetManagerCommand(
				EdosSPMainActivity.class,

				R.id.main_command_speaking);
		cmd.getIntent().putExtra(
				"KEY_PROGRESS_WINK_NORMAL_ID",
				R.drawable.sp_top_icon);
		cmd.getIntent().putExtra(
				"KEY_PROGRESS_WINK_WINK_ID",
				R.drawable.sp_top_icon_winking);
		return cmd;
	}

	private static TargetManagerCommand createIdiomsActivity() {
		TargetManagerCommand cmd = new TargetManagerCommand(
				ContentCatalogUiActivity.class,
				R.id.main_command_idioms);
		// "Idioms" must match the key registered in EdosBranding.registerUnitBuilders, just as
		// "Grammar" does below.
		cmd.getIntent().putExtra ("filter_type", "Idioms");
		cmd.getIntent().putExtra ("form_title_id", R.string.idioms_title);
		return cmd;
	}

	private static TargetManagerCommand createGrammarActivity() {
		TargetManagerCommand cmd = new TargetManagerCommand(
				ContentCatalogUiActivity.class,
				R.id.main_command_grammar);
		cmd.getIntent ().putExtra ("filter_type", "Grammar");
		cmd.getIntent ().putExtra ("form_title_id", R.string.grammar_title);
		return cmd;
	}

}
