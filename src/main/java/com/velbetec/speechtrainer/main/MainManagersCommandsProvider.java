/*
 * Builds the fixed list of main-menu commands once, in the constructor. Each TargetManagerCommand
 * pairs an activity class with a view id. The order is speak, listen, progress, then settings.
 * Subclasses can replace the whole list or single creators.
 */
package com.velbetec.speechtrainer.main;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.ui.ContentCatalogUiActivity;
import com.velbetec.speechtrainer.ui.ProgressUiActivity;
import com.velbetec.speechtrainer.ui.SettingsUiActivity;

import java.util.ArrayList;

public class MainManagersCommandsProvider {
	private final TargetManagerCommand[] mManagers;
	
	public MainManagersCommandsProvider() {
		mManagers = createManagersArray();
	}
	
	/**
	 * Called from the constructor, so an override runs before any field of the subclass is
	 * initialized.
	 */
	protected TargetManagerCommand[] createManagersArray() {
		ArrayList<TargetManagerCommand> list = new ArrayList<TargetManagerCommand>();
		
		list.add(createSpeakActivity());
		list.add(createListenActivity());
		list.add(new TargetManagerCommand(ProgressUiActivity.class, R.id.main_command_progress));
		list.add(createSettingsActivity());
		
		return list.toArray(new TargetManagerCommand[0]);
	}

	protected TargetManagerCommand createSettingsActivity() {
		return new TargetManagerCommand(SettingsUiActivity.class, R.id.main_command_settings);
	}

	public TargetManagerCommand[] getAllManagersCommands() {
		// Returns the same array on every call, so all callers share it.
		return mManagers;
	}
	
	protected static TargetManagerCommand createSpeakActivity() {
		final TargetManagerCommand commandSpeak = new TargetManagerCommand(ContentCatalogUiActivity.class, R.id.main_command_speaking);
		// The speak and listen commands open the same ContentCatalogUiActivity. They differ only
		// in view id and in these three extras: filter type, title string and progress drawable.
		commandSpeak.getIntent().putExtra("filter_type", "Speaking");
		commandSpeak.getIntent().putExtra("form_title_id", R.string.speaking_title);
        commandSpeak.getIntent().putExtra("KEY_PROGRESS_ID", R.drawable.progress_speak_select);

		return commandSpeak;
	}

	protected static TargetManagerCommand createListenActivity() {
		final TargetManagerCommand commandListen = new TargetManagerCommand(ContentCatalogUiActivity.class, R.id.main_command_listening);
		commandListen.getIntent().putExtra("filter_type", "Listening");
		commandListen.getIntent().putExtra("form_title_id", R.string.listen_title);
        commandListen.getIntent().putExtra("KEY_PROGRESS_ID", R.drawable.progress_listen_select);

		return commandListen;
	}

}
