/*
 * Lists timers, each a name tied to an action string and an interval in seconds, and lets the user
 * add, edit and delete them. A timer is stored in the default SharedPreferences as a base key from
 * timerKey holding the action, plus a sibling /seconds int key. onCreate rebuilds the list from
 * the base keys, and showTimerDialog, saveTimer and removeTimer keep the adapter and the stored
 * keys in step. Tapping a row or choosing Edit from its context menu reopens the same dialog with
 * the stored values.
 */
package com.ixbevel.jfmud.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.ixbevel.jfmud.R;

import java.util.ArrayList;

public class SetupTimers extends BaseActivity {

	private SharedPreferences preferences;
	/**
	 * Holds the timer names shown in the list and must match the base keys in preferences.
	 */
	private ArrayAdapter adapter;


	private void removeTimer(String name) {
		SharedPreferences.Editor editor = preferences.edit();

		// Passing null to putString removes the key on the Android editor, so both keys of the
		// timer go in one commit before the list entry is removed.
		editor.putString(timerKey(name), null);
		editor.putString(timerKey(name) + "/seconds", null);
		editor.commit();

		adapter.remove(name);
	}

	private void showTimerDialog (String name) {
		View content = getLayoutInflater().inflate(R.layout.act_etimer, null);

		final EditText nameView = (EditText) content.findViewById(R.id.etName);
		final EditText actionView = (EditText) content.findViewById(R.id.etAction);
		final EditText secondsView = (EditText) content.findViewById(R.id.etSeconds);

		// An empty name means a new timer with blank fields; otherwise the dialog shows the stored
		// action and interval.
		if (!name.isEmpty()) {
			String action = preferences.getString(timerKey(name), "");
			// A missing interval reads as 0, which the field then shows as "0".
			int interval = preferences.getInt(timerKey(name) + "/seconds", 0);

			nameView.setText(name);
			actionView.setText(action);
			secondsView.setText(new Integer(interval).toString());
		}

		new AlertDialog.Builder(this)
			.setTitle(R.string.lbSetupTimer)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						// Unparsable input such as "", "abc" or a value beyond the int range
						// throws NumberFormatException, and the catch saves the timer with 0
						// seconds instead.
						Integer seconds = new Integer(secondsView.getText().toString());
						saveTimer(
							name,
							nameView.getText().toString(),
							actionView.getText().toString(),
							seconds
						);
					} catch (NumberFormatException e) {
						saveTimer(
							name,
							nameView.getText().toString(),
							actionView.getText().toString(),
							0
						);
					}
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.setView(content)
			.show();
	}

	/**
	 * For example "tick" gives "com.ixbevel.jfmud.timer_tick"; the interval lives under that key
	 * plus "/seconds".
	 */
	public static String timerKey(String name) {
		return "com.ixbevel.jfmud.timer_" + name;
	}


	/**
	 * Ignored when the name or action is empty. On a rename the old keys are removed first, and a
	 * name is added to the list only when it differs from previousName and is not listed yet.
	 */
	public void saveTimer(
		String previousName,
		String name,
		String action,
		int seconds
	) {
		if ( name.isEmpty() || action.isEmpty() )
			return;

		if ( !previousName.isEmpty() && !previousName.equals(name) ) {
			removeTimer(previousName);
		}

		SharedPreferences.Editor editor = preferences.edit();

		if ( !previousName.equals(name) && adapter.getPosition(name) < 0 ) {
			adapter.add(name);
		}

		// The action and interval are written through one editor and stored together by a single
		// commit.
		editor.putString(timerKey(name), action);
		editor.putInt(timerKey(name) + "/seconds", seconds);

		editor.commit();
	}

	public void clickAddTimer(View v) {
		showTimerDialog("");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.iEdit:
			String name = (String) adapter.getItem(info.position);
			showTimerDialog(name);
			return true;

		case R.id.iDelete:
			String deleteName = (String) adapter.getItem(info.position);
			removeTimer(deleteName);
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		setContentView(R.layout.act_timers);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		ArrayList list = new ArrayList();
		adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, list);

		ListView timers = (ListView) findViewById(R.id.ltTimers);
		timers.setAdapter(adapter);
		timers.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

		// Only base keys count: the prefix must match and the key must have no "/", which skips
		// the /seconds keys; the name is the text after the first underscore, which ends the
		// prefix.
		for ( String name : preferences.getAll().keySet() ) {
			if ( name.startsWith("com.ixbevel.jfmud.timer_") && name.indexOf("/") == -1 )
				adapter.add(name.substring(name.indexOf("_") + 1));
		}

		timers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				String name = (String) parent.getItemAtPosition(position);
				// Unlike the character list, a tap opens the edit dialog rather than starting
				// anything.
				showTimerDialog(name);
			}
		});

		this.registerForContextMenu(timers);
	}

	@Override
	public void onCreateContextMenu(ContextMenu mnu, View v, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(mnu, v, info);
		// The timer options menu is added only for the timer list view.
		if (v.getId() == R.id.ltTimers)
			getMenuInflater().inflate(R.menu.popup_timer_options, mnu);
	}

}
