package com.ixbevel.jfmud.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.ixbevel.jfmud.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * Tela que aceita os dados do usuário para o login.
 *
 */
public class Login extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	private EditText hostField, portField, loginCommandsField;
	private CheckBox soundsCheckBox, ttsCheckBox;
	private SharedPreferences prefs;	
	
	/** Configura a activity para rodar */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // define os valores padrão das preferências que ainda não foram definidas
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);		
		
		setContentView(R.layout.act_login);
		
        // pega os controles
		hostField = (EditText) findViewById(R.id.etHost);
		portField = (EditText) findViewById(R.id.etPort);
		loginCommandsField = (EditText) findViewById(R.id.etLoginCommands);
		ttsCheckBox = (CheckBox) findViewById(R.id.cbTTS);
		soundsCheckBox = (CheckBox) findViewById(R.id.cbSounds);
		// The listener is attached before the saved state is restored, so the setChecked below
		// reaches onCheckedChanged.
		soundsCheckBox.setOnCheckedChangeListener(this);
		
        // abre as preferências desta activity
        prefs = getPreferences(Context.MODE_PRIVATE);

        // recupera os dados preenchido da última vez
        hostField.setText( prefs.getString("com.ixbevel.jfmud.prefs.host", ""));
        // These keys live in this activity's own preferences, not in the default shared
        // preferences that export and import use.
        loginCommandsField.setText( prefs.getString("com.ixbevel.jfmud.prefs.loginCommands", ""));
        portField.setText( prefs.getString("com.ixbevel.jfmud.prefs.port", ""));
        boolean tts = prefs.getBoolean("com.ixbevel.jfmud.prefs.tts", false);
    	if (tts) ttsCheckBox.setChecked(true);
        boolean sounds = prefs.getBoolean("com.ixbevel.jfmud.prefs.sounds", false);
        // Because the listener is already attached, a saved sounds option can ask for storage
        // permission as soon as the screen opens.
        if (sounds) soundsCheckBox.setChecked(true);
	}
	
	/** Inclui os items no menu de opções da activity */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }
	
	/**
	 * Salva as opções iniciadas para essa conexão e as transporta para a activity
	 * principal onde o cliente de verdade é executado!
	 */
	public void clickLogin(View v) {		
		
		// The Downloads/sons folder is checked only when sounds are enabled.
		File externalFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File soundsFolder = new File(externalFolder, "sons");		
		AlertDialog.Builder errorDialog = null;
		
		// checa se tem permissão para mexer na pasta de sons, quando a configuração tá
		// ligada
		if (soundsCheckBox.isChecked() && !permissionGranted) {
			// Without permission the dialog only informs: nothing is saved and no connection
			// starts.
			errorDialog = new AlertDialog.Builder(this)
	    		.setTitle("Sem permissão para acessar os sons")
	    		.setMessage("Você ativou a opção de tocar sons, mas o JF Cliente MUD não tem permissão para lê-los do cartão de memória. Para usar essa opção, primeiro conceda essa permissão ao JF Cliente MUD.")
	    		.setPositiveButton(android.R.string.yes, null);

		// checa se a pasta de sons existe, quando a configuração tá ligada
		} else if (soundsCheckBox.isChecked() && (!soundsFolder.exists() || !soundsFolder.isDirectory())) {
			// OK turns sounds off, then saves and connects. Cancel changes nothing and does not
			// connect.
			errorDialog = new AlertDialog.Builder(this)
            	.setTitle("Pasta de sons não encontrada")
            	.setMessage("A pasta de sons dentro da sua pasta de downloads não foi encontrada. Os sons serão desativados. " +
            		" Pressione OK para entrar com a configuração de sons desativada ou cancelar para cancelar o processo de conexão." +
            		soundsFolder.toString())
            	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int whichButton) {
            			// toggle() turns sounds off, because this branch runs only while the box
            			// is checked.
            			soundsCheckBox.toggle();
            			saveSettings();
            		}
            	})
            	.setNegativeButton(android.R.string.no, null);
		} else {
			saveSettings();
		}
		
		// In the else branch saveSettings has already run and started the main activity.
		if (errorDialog != null) {
			errorDialog.show();
		}		
	}
	
	/** Tenta gravar as configurações do aplicativo e conectar no MUD */
	public void saveSettings() {
		// salva as preferências
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("com.ixbevel.jfmud.prefs.host", hostField.getText().toString());
        ed.putString("com.ixbevel.jfmud.prefs.port", portField.getText().toString());
        ed.putString("com.ixbevel.jfmud.prefs.loginCommands", loginCommandsField.getText().toString());
        ed.putBoolean("com.ixbevel.jfmud.prefs.tts", ttsCheckBox.isChecked());
        ed.putBoolean("com.ixbevel.jfmud.prefs.sounds", soundsCheckBox.isChecked());
        // apply() writes in the background, but the values are readable from prefs right away.
        ed.apply();
        
		// conecta no mud
        Intent mainActivity = new Intent(this, Main.class);
        mainActivity.putExtra("com.ixbevel.jfmud.server", hostField.getText().toString());
        mainActivity.putExtra("com.ixbevel.jfmud.loginCommands", loginCommandsField.getText().toString());
        try {
            // An empty or non-numeric port leaves the extra out.
            mainActivity.putExtra("com.ixbevel.jfmud.port", new Integer(portField.getText().toString()));
        } catch (NumberFormatException e) {
            // porta vazia ou inválida: a Main usa a porta padrão 4000
        }
        mainActivity.putExtra("com.ixbevel.jfmud.tts", ttsCheckBox.isChecked());
        mainActivity.putExtra("com.ixbevel.jfmud.playSounds", soundsCheckBox.isChecked());
        
		startActivity(mainActivity);
	}
	
	/** Abre o setup de shortcuts */
	public void clickSetupShortcuts(MenuItem item) {
		Intent shortcuts = new Intent(this, SetupShortcuts.class);
		startActivity(shortcuts);
	}
	
	/** Abre o setup de triggers */
	public void clickSetupTriggers(MenuItem item) {
		Intent triggers = new Intent(this, SetupTriggers.class);
		startActivity(triggers);
	}
	
	private static final int IMPORT_FILE_INTENT = 1;
	
	/**
	 * Exporta as configurações do aplicativo para um arquivo na pasta Downloads
	 * usando a serialização de objetos.
	 */
	public void clickExport(MenuItem item) {
		String finalMessage = null;
		
		askStoragePermission();
		
		// pega as preferências todas
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Login.this);
        
        // guarda em uma pasta de downloads
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file name is fixed, so each export overwrites the previous one.
        File exportFile = new File(downloadsFolder, "preferencias-jf-cliente-mud.thp");
        FileOutputStream fos = null;
       
        try {
        	// escreve um objeto serializável com todas as configurações
        	fos = new FileOutputStream(exportFile);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			// Writes every value type in the default preferences, but an import restores only the
			// String values.
			out.writeObject(prefs.getAll());
			finalMessage = "Suas configurações foram exportadas para a pasta Downloads.";
			out.close();
		} catch (IOException e) {
			finalMessage = "Não consegui exportar as configurações";
		} finally {
			try {
				// fos is null when the constructor threw, and that exception is swallowed as well.
				// After out.close(), closing fos again has no effect.
				fos.close();
			} catch (Exception e) {
				// esse cara que feche silenciosamente
			}
		}
        
        Toast.makeText(getApplicationContext(), finalMessage, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Abre o seletor para escolher o arquivo de onde as preferências serão importadas
	 */
	public void clickImport(MenuItem item) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	    intent.addCategory(Intent.CATEGORY_OPENABLE);
	    // Any type is accepted because the export file has its own extension; the content is
	    // checked when it is read.
	    intent.setType("*/*");
	    startActivityForResult(
			Intent.createChooser(intent, "Escolha o arquivo de onde as preferências serão importadas"),
			IMPORT_FILE_INTENT
		);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		InputStream in;

		// se ele selecionou um arquivo para importar
		if (requestCode == IMPORT_FILE_INTENT && resultCode == RESULT_OK) {
		    Uri uri = data.getData();
		    try {
				in = getContentResolver().openInputStream(uri);
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), "Não consegui abrir o arquivo para importar", Toast.LENGTH_SHORT).show();
				return;
			}
	        
		    // importPreferences closes the stream on every path.
		    String finalMessage = importPreferences(in) ? "As configurações foram importadas" : "As configurações não puderam ser importadas.";
		    Toast.makeText(getApplicationContext(), finalMessage, Toast.LENGTH_SHORT).show();		    
		}
	}

	/**
	 * Importa as configurações a partir de um stream de entrada. Só as
	 * preferências do tipo string são colocadas.
	 */
	private boolean importPreferences(InputStream is) {
		Map<String, ?> map;
		ObjectInputStream in = null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Login.this);

		try {
			// pega o Object Stream a partir dos dados lidos, recusando classes fora das de preferências
			in = new SetupCharacters.PreferencesInputStream(is);
			// The cast only checks for a Map; value types are filtered further down.
			@SuppressWarnings("unchecked")
			Map<String, ?> m = (Map<String, ?>) in.readObject();
			map = m;
		} catch (IOException e) {
			return false;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (ClassCastException e) {
			return false;
		} finally {
			try {
				if (in != null) in.close();
				// Closes the content stream even when the wrapping stream could not be created.
				is.close();
			} catch (Exception e) {
				// esse cara é silencioso
			}
		}

		// coloca as preferências que são strings
		SharedPreferences.Editor editor = prefs.edit();
		// Non-String values are skipped, and keys missing from the file keep their current values.
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			if (entry.getValue() instanceof String) {
				editor.putString(entry.getKey(), (String) entry.getValue());
			}
		}
		
		// commit() is synchronous, so the returned value shows whether the write succeeded.
		return editor.commit();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only switching sounds on asks for permission; switching off does nothing.
		if (isChecked && !permissionGranted) {
			askStoragePermission();
		}
		
	}
}
