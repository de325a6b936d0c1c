/*
 * Lists saved MUD characters, lets the user add, edit and delete them, and opens Main with the
 * chosen character's connection settings. Each character is stored in the default
 * SharedPreferences as a base key from characterKey holding the host, plus sibling keys ending in
 * /port, /loginCommands, /sounds and /tts. onCreate rebuilds the visible list from the base keys,
 * and the dialog, saveCharacter and removeCharacter keep the adapter in step with those keys. The
 * menu also exports the whole preference map to a serialized file in Downloads and imports one
 * back through a file chooser whose result returns to onActivityResult under request code 1.
 */
package com.ixbevel.jfmud.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ixbevel.jfmud.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements OnCheckedChangeListener so the sounds checkbox in the character dialog can call
 * onCheckedChanged on this activity.
 */
public class SetupCharacters extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Class names the import stream may resolve: the map and set containers plus the value types a
	 * preference map can hold; Number is listed because reading a boxed Integer, Long or Float
	 * also resolves its superclass descriptor.
	 */
	private static final Set<String> PREFERENCE_CLASSES = new HashSet<String>(Arrays.asList(
		"java.util.HashMap",
		"java.util.HashSet",
		"java.lang.String",
		"java.lang.Boolean",
		"java.lang.Number",
		"java.lang.Integer",
		"java.lang.Long",
		"java.lang.Float"
	));

	/**
	 * Reads an exported preferences file. resolveClass is checked for every class descriptor, so a
	 * file that names a class outside PREFERENCE_CLASSES fails with InvalidClassException before
	 * that class is loaded.
	 */
	static class PreferencesInputStream extends ObjectInputStream {

		PreferencesInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			if (!PREFERENCE_CLASSES.contains(desc.getName())) {
				throw new InvalidClassException(desc.getName(), "Unexpected class in preferences file");
			}
			return super.resolveClass(desc);
		}

		@Override
		protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
			// A dynamic proxy has no class name that could match the list, so any proxy descriptor
			// ends the import.
			throw new InvalidClassException("Unexpected proxy class in preferences file");
		}
	}

	/**
	 * The default SharedPreferences, set in onCreate and read or written by every character
	 * operation.
	 */
	private SharedPreferences preferences;
	/**
	 * Holds the character names shown in the list; it must stay in step with the base keys in
	 * preferences.
	 */
	private ArrayAdapter adapter;


	private void removeCharacter(String name) {
		SharedPreferences.Editor editor = preferences.edit();

		// On the Android editor, putString with null removes the key, so these lines and the
		// remove calls clear all five keys of the character in one commit.
		editor.putString(characterKey(name), null);
		editor.putString(characterKey(name) + "/port", null);
		editor.putString(characterKey(name) + "/loginCommands", null);
		editor.remove(characterKey(name) + "/sounds");
		editor.remove(characterKey(name) + "/tts");
		editor.commit();

		// The list entry goes only after the commit, so the list never shows a name whose keys are
		// still being removed.
		adapter.remove(name);
	}

	private void showCharacterDialog (String name) {
		View content = getLayoutInflater().inflate(R.layout.act_echaracter, null);

		final EditText nameView = (EditText) content.findViewById(R.id.etName);
		final EditText hostView = (EditText) content.findViewById(R.id.etHost);
		final EditText portView = (EditText) content.findViewById(R.id.etPort);
		final EditText  loginCommandsView = (EditText) content.findViewById(R.id.etLoginCommands);
		final CheckBox soundView = (CheckBox) content.findViewById(R.id.cbSounds);
		soundView.setOnCheckedChangeListener(this);
		final CheckBox ttsView = (CheckBox) content.findViewById(R.id.cbTTS);

		// An empty name means a new character, so the fields keep their blank defaults; otherwise
		// they are filled from the stored keys.
		if (!name.isEmpty()) {
			String host = preferences.getString(characterKey(name), "");
			String port = preferences.getString(characterKey(name) + "/port", "");
			String loginCommands = preferences.getString(characterKey(name) + "/loginCommands", "");
			boolean playSounds = preferences.getBoolean(characterKey(name) + "/sounds", false);
			boolean useTTS = preferences.getBoolean(characterKey(name) + "/tts", false);

			nameView.setText(name);
			hostView.setText(host);
			portView.setText(port);
			loginCommandsView.setText(loginCommands);
			soundView.setChecked(playSounds);
			ttsView.setChecked(useTTS);
		}

		new AlertDialog.Builder(this)
			.setTitle(R.string.lbSetupCharacter)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					saveCharacter(
						name,
						nameView.getText().toString(),
						hostView.getText().toString(),
						portView.getText().toString(),
						loginCommandsView.getText().toString(),
						soundView.isChecked(),
						ttsView.isChecked()
					);
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.setView(content)
			.show();
	}

	/**
	 * Builds the base key; for example "Bob" gives "com.ixbevel.jfmud.character_Bob", and the
	 * other settings append a suffix such as "/port" to it.
	 */
	public static String characterKey(String name) {
		return "com.ixbevel.jfmud.character_" + name;
	}

	private boolean importPreferences(InputStream in) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		ObjectInputStream input = null;

		try {
            // Each class descriptor in the file passes the allowlist check before anything is
            // built from it.
            input = new PreferencesInputStream(in);

            // noinspection unchecked
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            SharedPreferences.Editor editor = preferences.edit();
            // Only String values are written; entries of other types are skipped, and existing
            // keys that are not in the file are left as they were.
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
            	Object v = entry.getValue();
            	if (v instanceof String) {
                	editor.putString(entry.getKey(), (String) v);
            	}
            }

            // The result of the commit is returned; a read error, a disallowed class or a root
            // object that is not a Map all end in false instead.
            return editor.commit();
        } catch (IOException e) {
        	return false;
        } catch (ClassNotFoundException e) {
        	return false;
        } catch (ClassCastException e) {
        	return false;
        } finally {
            // Both the object stream and the stream from the content resolver are closed here, and
            // any error while closing is ignored.
            try {
                if (input != null) {
                    input.close();
                }
                in.close();
            } catch (Exception e) {
            }
        }
    }


	/**
	 * Ignored when the name or host is empty. On a rename the old entry is removed first, and the
	 * new name is added to the list only when it differs from previousName. An edit that keeps the
	 * same name only overwrites the keys, so the list gets no duplicate. A new name that already
	 * exists overwrites that character and is not listed twice.
	 */
	public void saveCharacter(
		String previousName,
		String name,
		String host,
		String port,
		String loginCommands,
		boolean playSound,
		boolean useTTS
	) {
		if ( name.isEmpty() || host.isEmpty() )
			return;

		if ( !previousName.isEmpty() && !previousName.equals(name) ) {
			removeCharacter(previousName);
		}

		SharedPreferences.Editor editor = preferences.edit();

		// For an edit the name is already listed; for a new or renamed character it is added only
		// when absent, so saving over an existing name leaves one entry.
		if ( !previousName.equals(name) && adapter.getPosition(name) < 0 ) {
			adapter.add(name);
		}

		editor.putString(characterKey(name), host);
		editor.putString(characterKey(name) + "/port", port);
		editor.putString(characterKey(name) + "/loginCommands", loginCommands);
		editor.putBoolean(characterKey(name) + "/sounds", playSound);
		editor.putBoolean(characterKey(name) + "/tts", useTTS);

		editor.commit();
	}

	public void clickAddCharacter(View v) {
		showCharacterDialog("");
	}

	public void clickExport(MenuItem item) {
		askStoragePermission();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	    // The file name is fixed, so each export replaces the previous one.
	    File file = new File(path, "preferencias-jf-cliente-mud.thp");

	    FileOutputStream output = null;
	    String message = null;

	    try {
            output = new FileOutputStream(file);
        	ObjectOutputStream out = new ObjectOutputStream(output);
        	// The whole preference map, characters and all other settings, is written as one
        	// object, the same shape importPreferences reads back.
        	out.writeObject(preferences.getAll());
			// The success text is set before close, so if close throws, the catch replaces it with
			// the failure text.
			message = "Suas configurações foram exportadas para a pasta Downloads.";
            out.close();
        } catch (IOException e) {
        	message = "Não consegui exportar as configurações";
        } finally {
            try {
                if (output != null) {
                	output.close();
                }
            } catch (Exception e) {
            }
        }

	    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
	    toast.show();
	}

	public void clickImport(MenuItem item) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	    intent.addCategory(Intent.CATEGORY_OPENABLE);
	    intent.setType("*/*");

	    Intent choose = Intent.createChooser(intent, "Escolha o arquivo de onde as preferências serão importadas");

	    // Request code 1 is the value onActivityResult checks before treating the result as an
	    // import file.
	    startActivityForResult(choose, 1);
	}

	public void clickSetupTimers(MenuItem item) {
		Intent intent = new Intent(this, SetupTimers.class);
		startActivity(intent);
	}

	public void clickSetupShortcuts(MenuItem item) {
		Intent intent = new Intent(this, SetupShortcuts.class);
		startActivity(intent);
	}

	public void clickSetupTriggers(MenuItem item) {
		Intent intent = new Intent(this, SetupTriggers.class);
		startActivity(intent);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a chooser result that the user confirmed is handled; a cancel or any other request
        // code does nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
        	InputStream in = null;

        	try {
				in = getContentResolver().openInputStream(data.getData());
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), "Não consegui abrir o arquivo para importar", Toast.LENGTH_SHORT).show();
				return;
			}

        	// importPreferences closes the stream itself, on both success and failure.
        	String message = importPreferences(in)
        		? "As configurações foram importadas"
        		: "As configurações não puderam ser importadas."
        	;

        	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }

    }

	public void onCheckedChanged(CompoundButton v, boolean checked) {
		// The only listener is on the sounds checkbox, so checking it asks for storage permission
		// when the inherited permissionGranted flag is false.
		if (checked && !permissionGranted)
			askStoragePermission();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// info.position is the index of the long-pressed row, and it indexes the adapter directly
		// because the list shows exactly the adapter's items.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.iEdit:
			String name = (String) adapter.getItem(info.position);
			showCharacterDialog(name);
			return true;

		case R.id.iDelete:
			String deleteName = (String) adapter.getItem(info.position);
			removeCharacter(deleteName);
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With readAgain false, the XML defaults are applied only once, so later starts do not
		// overwrite values the user changed.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		setContentView(R.layout.act_characters);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		ArrayList list = new ArrayList();
		adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, list);

		ListView characters = (ListView) findViewById(R.id.ltCharacters);
		characters.setAdapter(adapter);
		// Normal transcript mode scrolls to a newly added name only when the list is already at
		// its bottom.
		characters.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

		// A key counts as a character only when it has the prefix and no "/", which skips the
		// suffixed setting keys; the name is the text after the first underscore, since the prefix
		// itself has none before its last character.
		for ( String name : preferences.getAll().keySet() ) {
			if ( name.startsWith("com.ixbevel.jfmud.character_") && name.indexOf("/") == -1 )
				adapter.add(name.substring(name.indexOf("_") + 1));
		}

		characters.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// A tap connects at once: the stored settings go to Main as extras instead of
				// opening the edit dialog.
				String name = (String) parent.getItemAtPosition(position);

				String host = preferences.getString(characterKey(name), "");
				String port = preferences.getString(characterKey(name) + "/port", "");
				String loginCommands = preferences.getString(characterKey(name) + "/loginCommands", "");
				boolean playSounds = preferences.getBoolean(characterKey(name) + "/sounds", false);
				boolean useTTS = preferences.getBoolean(characterKey(name) + "/tts", false);

				Intent intent = new Intent(SetupCharacters.this, Main.class);
				intent.putExtra("com.ixbevel.jfmud.server", host);
				intent.putExtra("com.ixbevel.jfmud.loginCommands", loginCommands);
				try {
					// new Integer turns the stored port text into a number; "4000" becomes 4000,
					// while "" or "abc" throw and leave the extra unset.
					intent.putExtra("com.ixbevel.jfmud.port", new Integer(port));
				} catch (NumberFormatException e) {
					// An empty or non-numeric port leaves Main on its default port, 4000.
				}
				intent.putExtra("com.ixbevel.jfmud.tts", useTTS);
				intent.putExtra("com.ixbevel.jfmud.playSounds", playSounds);

				startActivity(intent);
			}
		});

		this.registerForContextMenu(characters);
	}

	@Override
	public void onCreateContextMenu(ContextMenu mnu, View v, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(mnu, v, info);
		// The character options menu is added only for the character list view.
		if (v.getId() == R.id.ltCharacters)
			getMenuInflater().inflate(R.menu.popup_character_options, mnu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);

		return true;
	}

}
