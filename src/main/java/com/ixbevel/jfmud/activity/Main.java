package com.ixbevel.jfmud.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevel.jfmud.R;
import com.ixbevel.jfmud.rule.TextRule;
import com.ixbevel.jfmud.service.ConnectionListener;
import com.ixbevel.jfmud.service.ConnectionService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Game screen. It sends typed commands through ConnectionService and shows incoming lines,
 * speaking them when text-to-speech is on. It plays lines starting with "!!" as sound commands
 * when sound is enabled, and runs the user's triggers on every line.
 */
public class Main extends BaseActivity implements ConnectionListener {
    /**
     * Variável para receber as preferências do sistema
     */
    private SharedPreferences prefs;

    /**
     * Nosso comando anterior
     */
    private String lastCommand;

    /**
     * Referência para a instância do serviço de conexão
     */
    private ConnectionService connection;

    /**
     * Armazena o servidor Text-To-Speech
     */
    private TextToSpeech tts;

    // Controles fixos da nossa UI
    /**
     * Este adaptador será responsável pelo histórico de mensagens
     */
    private ArrayAdapter historyAdapter;
    private EditText messageInput;

    /**
     * Este ArrayList armazenará todos os player para os sons carregados
     */
    private List<MediaPlayer> soundPlayers;
    private List<MediaPlayer> musicPlayers;
    private List<TextRule> triggers;

    private String host;
    private int port;

    /**
     * The listener is registered before connect() so that events raised while connecting already
     * reach this activity.
     */
    private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ConnectionService.ConnectionBinder binding=(ConnectionService.ConnectionBinder)service;
            connection=binding.getService();
            connection.addListener(Main.this);
            connection.connect(Main.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            appendHistory("desconectou");
            connection=null;
        }
    };

    /**
     * Esse método é responsável por falar a mensagem com o sintetizador de voz
     *
     * @param text A mensagem a ser falada
     */
    private void speak(String text) {
        // QUEUE_ADD puts the text after any speech in progress instead of interrupting it.
        if (tts != null) {
            // Se tivermos um servidor Text to Speech, usamos ele para falar a mensagem
            tts.speak(text, TextToSpeech.QUEUE_ADD, null);
        } else {
            // Caso contrário, anunciamos a mensagem para os leitores de tela, como TalkBack.
            messageInput.announceForAccessibility(text);
        }
    }

    /**
     * Toca um som ou música, ou para todos quando o nome for "off"
     * @param isMusic se o som deve ser guardado na lista de músicas
     * @param soundName nome do arquivo de som
     * @param loops número de repetições pedido
     * @param volume volume de 0 a 100
     */
    private void playSound(boolean isMusic, String soundName, int loops, int volume) {
        // Null lists mean sound is off for this session. onCreate creates both lists together, so
        // checking one covers both.
        if (soundPlayers == null) return;

        // Libera os players que já terminaram
        Iterator<MediaPlayer> iterator = soundPlayers.iterator();
        // Finished players are released and dropped on every call, so both lists only hold players
        // that are still playing.
        while (iterator.hasNext()) {
            MediaPlayer player = iterator.next();
            if (!player.isPlaying()) {
                player.release();
                iterator.remove();
            }
        }

        Iterator<MediaPlayer> iteratorMusic = musicPlayers.iterator();
        while (iteratorMusic.hasNext()) {
            MediaPlayer player = iteratorMusic.next();
            if (!player.isPlaying()) {
                player.release();
                iteratorMusic.remove();
            }
        }

        // The name "off", in any letter case, stops and releases every player instead of playing a
        // file. onDestroy relies on this to free them all.
        if (soundName.toLowerCase().equals("off")) {
            for(MediaPlayer player : soundPlayers) {
                if (player != null) {
                    player.stop();
                    player.release();
                }
            }
            soundPlayers.clear();

            for(MediaPlayer player : musicPlayers) {
                if (player != null) {
                    player.stop();
                    player.release();
                }
            }
            musicPlayers.clear();
            return;
        }

        File externalStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File sounds = new File(externalStorage, "sons");
        File soundFile = new File(sounds, soundName);
        String sound = soundFile.toString();
        // Canonical paths resolve ".." and links, so a name like "../x.mp3" that lands outside the
        // sons folder is refused.
        if (!isInsideFolder(sounds, soundFile)) {
            appendHistory("Erro na abertura do som " + sound);
            return;
        }
        MediaPlayer player = new MediaPlayer();
        // prepare() is synchronous. If it fails, the player is released here so it is not left
        // allocated.
        try {
            player.setDataSource(sound);
            player.prepare();

            //convert 0-100 volume to a 0-1 float
            float volumeFloat = volume / 100f;
            // Example: V=50 gives 0.5 on both channels.
            player.setVolume(volumeFloat, volumeFloat);
            player.start();
        } catch (IOException e) {
            player.release();
            appendHistory("Erro na abertura do som " + sound);
            return;
        }
        // Only players that started are kept, each in the list chosen by isMusic.
        if (isMusic) {
            musicPlayers.add(player);
        } else {
            soundPlayers.add(player);
        }
    }

    /**
     * Appending the separator makes the base folder itself, or a sibling such as "sons2", fail the
     * check. Any I/O error counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void appendHistory(String text) {
        historyAdapter.add(text);
    }

    private void sendCommand(String cmd) {
        if (connection != null) {
            connection.send(cmd);
        }
    }

    /**
     * Example: "!!MUSIC(theme.mp3 V=50 L=2)" plays theme.mp3 as music at volume 50 with loops 2.
     * "!!X(door.wav)" plays door.wav as a sound at volume 100.
     */
    private void handleMusicCommand(String cmd) {
        boolean isMusic;
        String soundName;
        int pos;
        int loops = 0;
        int volume = 100;

        isMusic = cmd.startsWith("!!MUSIC");
        int endCharPos = cmd.indexOf(")");
        // The name ends at the first space if that comes before ")", otherwise at ")". With no ")"
        // at all, pos becomes -1 and the line is dropped.
        pos = cmd.indexOf(" ") > -1 && cmd.indexOf(" ") < endCharPos ? cmd.indexOf(" ") : endCharPos;

        if (pos > -1) {
            soundName = cmd.substring(cmd.indexOf("(") + 1, pos);
        } else {
            //just need the ending parenthesis to be present.
            return;
        }

        // "!!MUSIC()" gives an empty name and plays nothing.
        if (soundName.isEmpty()) {
            return;
        }

        pos = cmd.indexOf(" ");
        // A space found after ")" does not start settings.
        if (pos > -1 && pos < endCharPos) {
            String[] settings = cmd.substring(pos + 1, cmd.indexOf(")")).split(" ");
            for (String setting : settings) {
                setting = setting.trim();
                String[] keyval = setting.split("=");
                // Tokens without "=" or with an empty value, such as "V=" or the blank left by a
                // double space, are skipped.
                if (keyval.length < 2) continue;
                String k = keyval[0];
                String v = keyval[1];
                try {
                    if (k.equals("V")) {
                        volume = Integer.parseInt(v);
                    } else if (k.equals("L")) {
                        loops = Integer.parseInt(v);
                    }
                } catch (NumberFormatException e) {
                    // valor inválido: fica o padrão
                }
            }
        }
        playSound(isMusic, soundName, loops, volume);
    }

    /**
     * Esse método deve retornar true se o usuário configurou algum atalho, e falso caso contrário.
     *
     * @return verdadeiro se o usuário configurou atalhos
     */
    private boolean hasShortcuts() {
        // Any key with the shortcut prefix counts, whatever its value.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("com.ixbevel.jfmud.shortcut_")) {
                return true;
            }
        }
        return false;
    }

    private List<TextRule> loadTriggers() {
        String command;
        String message;
        String start;
        String middle;
        String end;
        List<TextRule> result = new ArrayList<TextRule>();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("com.ixbevel.jfmud.trigger_")) {
                // Only the bare trigger key, which holds the command, starts a rule. Its
                // "/message", "/start", "/middle" and "/end" keys are read with it, and missing
                // parts become empty strings.
                if (key.indexOf("/") == -1) {
                    command = prefs.getString(key, "");
                    message = prefs.getString(key + "/message", "");
                    start = prefs.getString(key + "/start", "");
                    middle = prefs.getString(key + "/middle", "");
                    end = prefs.getString(key + "/end", "");
                    result.add(new TextRule(message, start, middle, end, command));
                }
            }
        }
        return result;
    }

    /**
     * Esse método fecha a conexão com o servidor, deixa de ouvir seus eventos e desfaz o vínculo com o serviço
     */
    private void disconnect() {
        // Expects connection to be non-null. Clearing it afterwards makes onBackPressed and
        // onDestroy treat the session as closed.
        connection.disconnect();
        connection.removeListener(this);
        unbindService(serviceConnection);
        connection = null;
    }

    // ******* Métodos do ConnectionListener ******* //

    /**
     * Esse método é chamado quando a conexão com o servidor previamente configurado for bem-sucedida.
     *
     * @param source A instância do ConnectionService utilizada para realizar a conexão.
     */
    @Override
    public void onConnected(ConnectionService source) {
        historyAdapter.add(getString(R.string.connected));
    }

    /**
     * Este método é chamado quando uma mensagem é recebida do servidor de internet.
     *
     * @param text A mensagem recebida
     * @param source A instância do ConnectionService que encaminhou essa chamada
     */
    @Override
    public void onMessage(String text, ConnectionService source) {
        //manipular texto
        if (text.startsWith("!!") && soundPlayers != null) {
            // Reached only when sound is enabled. With sound off, "!!" lines fall through to
            // history and speech.
            handleMusicCommand(text);
        } else {
            appendHistory(text);
            speak(text);
        }
        // Every trigger is tested against every line, sound commands included, and each match
        // sends its own command. A failed expansion is reported in the history and the loop goes
        // on to the next trigger.
        for(TextRule trigger : triggers) {
            if (trigger.matches(text)) {
                try {
                    String cmd = trigger.expand(text);
                    sendCommand(cmd);
                } catch (IndexOutOfBoundsException e) {
                    appendHistory("Erro ao substituir a mensagem no trigger " + e);
                }
            }
        }
    }

    /**
     * Esse método é chamado quando ocorre um erro na conexão.
     *
     * @param message A mensagem de erro contendo a descrição sobre o erro ocorrido
     * @param e A exception ocorrida
     */
    @Override
    public void onError(String message, Exception e) {
        appendHistory(message);
        appendHistory(e.toString());
    }

    @Override
    public void onDisconnected(ConnectionService source) {
        // The session is closed before the dialog opens, so it stays closed whatever the answer.
        // "Yes" keeps the screen open to read the history.
        disconnect();
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder
                .setTitle("Desconectado")
                .setMessage("Você foi desconectado. Deseja continuar vendo o histórico da conexão? Pressione Não para fechar a janela do JF Cliente MUD.")
                .setPositiveButton(android.R.string.yes, null)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    // ******* Métodos disparados por elementos da UI ******* //

    /**
     * Método disparado quando o usuário clica no botão para limpar o histórico
     *
     * @param view The view that triggered the event. The cleanup button = this.
     */
    public void clickCleanHistory(View view) {
        // lastCommand is reset as well, so an empty send after clearing sends an empty string.
        lastCommand="";
        historyAdapter.clear();
        messageInput.requestFocus();
    }

    public void clickSend(View view) {
        String message = messageInput.getText().toString();

        // An empty input resends the previous command. Before any command has been sent, that is
        // an empty string.
        if (message.isEmpty()) {
            sendCommand(lastCommand);
        } else {
            sendCommand(message);
            lastCommand = message;
            messageInput.setText("");
        }
    }

    /**
     * Esse método é chamado quando o usuário pressiona o botão voltar no aparelho. Deve mostrar uma mensagem confirmando
     * que ele deseja sair, e desconectar do servidor se assim ele desejar.
     */
    @Override
    public void onBackPressed() {
        // With no connection, Back behaves normally. With one, the user is asked first, and
        // finish() leads to onDestroy, which disconnects.
        if (connection != null) {
            // Mensagem de confirmação
            AlertDialog.Builder dialog=new AlertDialog.Builder(this);
            dialog
                    .setTitle("Quer mesmo sair?")
                    .setMessage("Você pressionou a tecla voltar. Deseja mesmo sair do JF Cliente MUD?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    // ******* Métodos de abertura e finalização ******* //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent callerIntent;
        ListView lv;
        super.onCreate(savedInstanceState);
        // With false, defaults are applied only the first time, so values the user has already set
        // are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.act_main);

        lastCommand="";
        messageInput=(EditText) findViewById(R.id.etMessage);
        TextView.OnEditorActionListener tvListener=new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch(actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        clickSend(null);
                        break;
                    case EditorInfo.IME_NULL:
                        // teclas digitadas
                        if (event.getAction()==KeyEvent.ACTION_DOWN) {
                            clickSend(null);
                        }
                        break;
                }
                // Returning true consumes every editor action, including ones not handled above.
                return true;
            }
        };
        messageInput.setOnEditorActionListener(tvListener);

        // Buscando valores passados pela tela anterior
        callerIntent = getIntent();
        host = callerIntent.getStringExtra("com.ixbevel.jfmud.server");
        // Port 4000 is used when the caller gave none. The service intent below uses the same
        // default.
        port = callerIntent.getIntExtra("com.ixbevel.jfmud.port", 4000);

        // Carregando Opções
        final boolean tts = callerIntent.getBooleanExtra("com.ixbevel.jfmud.tts", false);
        final boolean playSounds = callerIntent.getBooleanExtra("com.ixbevel.jfmud.playSounds", false);

        // Ativando o TTS, se o usuário marcou na opção de TTS
        if (tts) {
            this.tts=new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // The language is set whatever init status is reported.
                    Main.this.tts.setLanguage(Locale.getDefault());
                }
            });
        }
        triggers = loadTriggers();
        // Without this, the lists stay null, which turns off both playback and "!!" handling.
        if(playSounds) {
            soundPlayers = new ArrayList<MediaPlayer>();
            musicPlayers = new ArrayList<MediaPlayer>();
        }

        ArrayList<String> history=new ArrayList<String>();
        historyAdapter=new ArrayAdapter(this, android.R.layout.simple_list_item_1, history);
        lv=(ListView) findViewById(R.id.ltHistory);
        lv.setAdapter(historyAdapter);
        // The list scrolls to new lines only when it is already at the bottom.
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // The service gets server, port and login commands straight from the launching intent.
        callerIntent=new Intent(this, ConnectionService.class);
        callerIntent.putExtra("com.ixbevel.jfmud.server",getIntent().getStringExtra("com.ixbevel.jfmud.server"));
        callerIntent.putExtra("com.ixbevel.jfmud.loginCommands",getIntent().getStringExtra("com.ixbevel.jfmud.loginCommands"));
        callerIntent.putExtra("com.ixbevel.jfmud.port",getIntent().getIntExtra("com.ixbevel.jfmud.port",4000));
        // The binding completes later in onServiceConnected. Until then, sendCommand silently
        // drops input.
        bindService(callerIntent,serviceConnection,BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without shortcuts, the menu resource is not inflated at all.
        if (hasShortcuts()) {
            // Busca por Shortcuts configurados pelo usuário
            getMenuInflater().inflate(R.menu.main, menu);
            for (final String key : prefs.getAll().keySet()) {
                if (key.startsWith("com.ixbevel.jfmud.shortcut_")) {
                    // The prefix has no earlier "_", so the name is everything after it. For
                    // example, "com.ixbevel.jfmud.shortcut_look_all" gives "look_all".
                    final String name = key.substring(key.indexOf("_")+1);
                    MenuItem mi = menu.add(name);
                    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The action is read when the item is clicked, not when the menu is
                            // built.
                            sendCommand(prefs.getString(key, ""));
                            return true;
                        }
                    });
                }
            }
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connection != null) {
            disconnect();
        }
        if (tts != null) {
            tts.shutdown();
        }
        if (soundPlayers != null) {
            // "off" stops and releases every remaining player.
            playSound(false, "off", 0, 100);
        }
    }
}
