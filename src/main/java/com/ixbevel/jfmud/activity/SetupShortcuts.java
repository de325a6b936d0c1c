/*
 * Lets the user list, add, edit, rename and delete command shortcuts. Each shortcut is stored in
 * the default shared preferences as one string: the key is a fixed prefix plus the shortcut name,
 * and the value is the command to send. onCreate fills the list adapter from the preference keys,
 * and a tap or the Edit context item opens the edit dialog. The dialog's confirm button passes the
 * original and edited fields to saveShortcut, which keeps the adapter and the preferences in step.
 * An empty original name marks a new shortcut.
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

public class SetupShortcuts extends BaseActivity {
    /**
     * Variável para receber as preferências do sistema
     */
    private SharedPreferences prefs;
    private ArrayAdapter adapter;

    /**
     * Esse método deve gerar o nome de um shortcut a partir do seu título
     * @param name O nome do shortcut
     * @return String com a chave em que deve ser salvo essa preferência
     */
    public static String shortcutKey(String name) {
        // The prefix has no underscore before its last character, so the name is everything after
        // the key's first underscore: 'go_north' gives a key ending in 'shortcut_go_north', which
        // onCreate maps back to 'go_north'.
        return "com.ixbevel.jfmud.shortcut_" + name;
    }

    private void showShortcutDialog(final String name) {
        View v = getLayoutInflater().inflate(R.layout.act_eshortcut, null);

        final EditText nameField = (EditText) v.findViewById(R.id.etName);
        final EditText actionField = (EditText) v.findViewById(R.id.etAction);

        // An empty name means the Add button opened the dialog, so the fields stay blank.
        if (!name.isEmpty()) {
            String value = prefs.getString(shortcutKey(name), "");
            nameField.setText(name);
            actionField.setText(value);
        }

        new AlertDialog.Builder(this)
            .setTitle(R.string.lbSetupShortcut)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // name is the name the dialog opened with, which lets saveShortcut tell a
                    // rename from a plain edit.
                    saveShortcut(name, nameField.getText().toString(), actionField.getText().toString());
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .setView(v)
            .show();
    }

    private void deleteShortcut(String name) {
        SharedPreferences.Editor editor = prefs.edit();

        // Putting null removes the key from the preferences.
        editor.putString(shortcutKey(name), null);
        editor.commit();
        adapter.remove(name);
    }

    public void saveShortcut(String originalName, String name, String action) {
        // If either field is empty, both the list and the preferences stay unchanged.
        if (name.isEmpty() || action.isEmpty()) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Renaming 'n' to 'north' drops the old key and list entry before the new key is written
        // below.
        if (!originalName.isEmpty() && !originalName.equals(name)) {
            // Nome foi alterado
            editor.putString(shortcutKey(originalName), null);
            adapter.remove(originalName);
        }

        // An edit without a rename adds nothing; a new or renamed shortcut is listed only if that
        // name is absent, so saving over an existing name just replaces its command.
        if (!originalName.equals(name) && adapter.getPosition(name) < 0) adapter.add(name);
        editor.putString(shortcutKey(name), action);
        editor.commit();
    }

    public void clickAddShortcut(View v) {
        showShortcutDialog("");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch(item.getItemId()){
            case R.id.iEdit:
                showShortcutDialog((String) adapter.getItem(menuInfo.position));
                return true;
            case R.id.iDelete:
                deleteShortcut((String) adapter.getItem(menuInfo.position));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.act_shortcuts);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        ArrayList<String> list=new ArrayList<String>();
        adapter=new ArrayAdapter(this, android.R.layout.simple_list_item_1, list);
        ListView lv=(ListView) findViewById(R.id.ltShortcuts);
        lv.setAdapter(adapter);
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // Every key with the shortcut prefix becomes one list entry, in whatever order getAll
        // returns them.
        for(String key : prefs.getAll().keySet()) {
            if (key.startsWith("com.ixbevel.jfmud.shortcut_")) {
                adapter.add(key.substring(key.indexOf("_")+1));
            }
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getItemAtPosition(position);
                showShortcutDialog(item);
            }
        });
        registerForContextMenu(lv);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu,v,menuInfo);
        switch(v.getId()) {
            case R.id.ltShortcuts:
                this.getMenuInflater().inflate(R.menu.popup_shortcut_options,menu);
                break;
        }
    }
}
