/*
 * Lets the user list, add, edit, rename and delete triggers. Each trigger is stored in the default
 * shared preferences as five strings: the trigger key itself holds the command, and keys with the
 * suffixes /message, /start, /middle and /end hold the rest. Main.loadTriggers reads the same keys
 * to build its TextRule list. onCreate lists only the suffix-free keys, and a tap or the Edit
 * context item opens the dialog, whose confirm button passes the original name and all fields to
 * saveTrigger. An empty original name marks a new trigger.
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

public class SetupTriggers extends BaseActivity {
    /**
     * Variável para receber as preferências do sistema
     */
    private SharedPreferences prefs;
    private ArrayAdapter adapter;

    /**
     * Esse método deve gerar o nome de um trigger a partir do seu título
     * @param name O nome do trigger
     * @return String com a chave em que deve ser salvo essa preferência
     */
    public static String triggerKey(String name) {
        // The suffixed keys are built by appending to this key, so all five share the name: 'hp'
        // gives a command key ending in 'trigger_hp' and a message key ending in
        // 'trigger_hp/message'.
        return "com.ixbevel.jfmud.trigger_" + name;
    }

    private void showTriggerDialog(final String name) {
        View v = getLayoutInflater().inflate(R.layout.act_etrigger, null);

        final EditText nameField = (EditText) v.findViewById(R.id.etName);
        final EditText actionField = (EditText) v.findViewById(R.id.etAction);
        final EditText messageField = (EditText) v.findViewById(R.id.etMessage);
        final EditText startField = (EditText) v.findViewById(R.id.etStart);
        final EditText middleField = (EditText) v.findViewById(R.id.etMiddle);
        final EditText endField = (EditText) v.findViewById(R.id.etEnd);

        // For an existing trigger every field is loaded, with an empty string for any missing key.
        if (!name.isEmpty()) {
            String command = prefs.getString(triggerKey(name), "");
            String message = prefs.getString(triggerKey(name) + "/message", "");
            String start = prefs.getString(triggerKey(name) + "/start", "");
            String middle = prefs.getString(triggerKey(name) + "/middle", "");
            String finish = prefs.getString(triggerKey(name) + "/end", "");
            nameField.setText(name);
            actionField.setText(command);
            messageField.setText(message);
            startField.setText(start);
            middleField.setText(middle);
            endField.setText(finish);
        }

        new AlertDialog.Builder(this)
            .setTitle(R.string.lbSetupTrigger)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // name is the name the dialog opened with, which lets saveTrigger tell a
                    // rename from a plain edit.
                    saveTrigger(name, nameField.getText().toString(), actionField.getText().toString(),
                    messageField.getText().toString(), startField.getText().toString(),
                    middleField.getText().toString(), endField.getText().toString());
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .setView(v)
            .show();
    }

    private void deleteTrigger(String name) {
        SharedPreferences.Editor editor = prefs.edit();

        // Null removes each key, so all five entries go before the name leaves the list.
        editor.putString(triggerKey(name), null);
        editor.putString(triggerKey(name) + "/message", null);
        editor.putString(triggerKey(name) + "/start", null);
        editor.putString(triggerKey(name) + "/middle", null);
        editor.putString(triggerKey(name) + "/end", null);
        editor.commit();
        adapter.remove(name);
    }

    public void saveTrigger(String originalName, String name, String action, String message, String start, String middle,
                            String finish) {
        // Only the name and the command are required; the message, start, middle and end fields
        // may be empty.
        if (name.isEmpty() || action.isEmpty()){
            return;
        }
        // On a rename, deleteTrigger commits the removal of all five old keys and the old list
        // entry before the new ones are written, so no suffixed key is left under the old name.
        if (!originalName.isEmpty() && !originalName.equals(name)) {
            deleteTrigger(originalName);
        }

        SharedPreferences.Editor editor = prefs.edit();
        // As with shortcuts, a new or renamed trigger is added to the list once, and an unchanged
        // name leaves the list as it is.
        if (!originalName.equals(name) && adapter.getPosition(name) < 0) adapter.add(name);
        editor.putString(triggerKey(name), action);
        editor.putString(triggerKey(name) + "/message", message);
        editor.putString(triggerKey(name) + "/start", start);
        editor.putString(triggerKey(name) + "/middle", middle);
        editor.putString(triggerKey(name) + "/end", finish);
        editor.commit();
    }

    public void clickAddTrigger(View v) {
        showTriggerDialog("");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch(item.getItemId()){
            case R.id.iEdit:
                showTriggerDialog((String) adapter.getItem(menuInfo.position));
                return true;
            case R.id.iDelete:
                deleteTrigger((String) adapter.getItem(menuInfo.position));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.act_triggers);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        ArrayList<String> list=new ArrayList<String>();
        adapter=new ArrayAdapter(this, android.R.layout.simple_list_item_1, list);
        ListView lv=(ListView) findViewById(R.id.ltTriggers);
        lv.setAdapter(adapter);
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // getAll holds all five keys of each trigger. Skipping keys with a slash lists each
        // trigger once, and the first underscore ends the prefix, so the rest of the key is the
        // name.
        for(String key : prefs.getAll().keySet()) {
            if (key.startsWith("com.ixbevel.jfmud.trigger_")) {
                if (key.indexOf("/") == -1) {
                    adapter.add(key.substring(key.indexOf("_") + 1));
                }
            }
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getItemAtPosition(position);
                showTriggerDialog(item);
            }
        });
        // Registering the list makes a long press call onCreateContextMenu, whose Edit and Delete
        // items reach onContextItemSelected.
        registerForContextMenu(lv);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu,v,menuInfo);
        switch(v.getId()) {
            case R.id.ltTriggers:
                this.getMenuInflater().inflate(R.menu.popup_trigger_options,menu);
                break;
        }
    }
}
