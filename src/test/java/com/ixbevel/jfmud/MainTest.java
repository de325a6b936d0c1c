/*
 * Robolectric tests that run Main against a StandInMud server, which is opened before each test
 * and closed after it. Each test builds a session intent with the loopback host and the server's
 * port, starts Main through MudHost so the ConnectionService binds with those extras, and waits on
 * the history list. Preferences for triggers and shortcuts are written before Main starts.
 * Commands go out through the input field and the Enviar button, and the tests check the history,
 * speech, media players and dialogs.
 */
package com.ixbevel.jfmud;

import static com.ixbevel.jfmud.LoginTest.click;
import static com.ixbevel.jfmud.LoginTest.latestDialogTitle;
import static com.ixbevel.jfmud.MudHost.history;
import static com.ixbevel.jfmud.MudHost.startMain;
import static com.ixbevel.jfmud.MudHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixbevel.jfmud.activity.Main;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mud.StandInMud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private StandInMud mud;

    @Before
    public void startMud() throws Exception {
        // The server is created anew for every test, so no connection or history carries over from
        // one test to the next.
        mud = new StandInMud(0);
    }

    @After
    public void stopMud() throws Exception {
        mud.close();
    }

    /**
     * Only host and port are set, and each test adds the extras for login commands, TTS or sounds
     * that it needs.
     */
    private Intent session() {
        return new Intent(RuntimeEnvironment.getApplication(), Main.class)
            .putExtra("com.ixbevel.jfmud.server", InetAddress.getLoopbackAddress().getHostAddress())
            .putExtra("com.ixbevel.jfmud.port", mud.getPort());
    }

    /**
     * Returns once the greeting shows in the history, so later sends go out over an open
     * connection.
     */
    private Main connected(Intent session) throws Exception {
        Main main = startMain(session);
        waitFor(() -> history(main).contains(StandInMud.GREETING));
        return main;
    }

    private static void send(Main main, String command) {
        ((EditText) main.findViewById(R.id.etMessage)).setText(command);
        // The field is filled and then the button labelled Enviar is clicked, as a user would do.
        click(main, "Enviar");
    }

    private static void preference(String key, String value) {
        // commit() writes synchronously, so the value is in place before Main reads its
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    @Test
    public void loginCommandsAreSentOnConnect() throws Exception {
        // ConnectionService splits the login text on line breaks and skips empty parts, so
        // "nome\n\nsenha" sends two commands.
        Main main = startMain(session().putExtra("com.ixbevel.jfmud.loginCommands", "nome\n\nsenha"));
        waitFor(() -> history(main).size() == 4);
        // Four entries are expected in this order: the connect notice, the greeting, then the two
        // login commands.
        assertEquals(Arrays.asList("Conectado", StandInMud.GREETING, "nome", "senha"), history(main));
    }

    @Test
    public void aTypedCommandGoesOutAndAnEmptySendRepeatsIt() throws Exception {
        Main main = connected(session());
        send(main, "olhar");
        waitFor(() -> history(main).contains("olhar"));
        EditText input = main.findViewById(R.id.etMessage);
        // Sending is expected to empty the input field.
        assertEquals("", input.getText().toString());

        // The done action on the now empty field is expected to resend the last command, giving
        // two "olhar" lines.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> Collections.frequency(history(main), "olhar") == 2);
    }

    @Test
    public void clearingEmptiesTheHistory() throws Exception {
        Main main = connected(session());
        click(main, "Limpar histórico");
        assertEquals(0, history(main).size());
    }

    @Test
    public void triggersSendTheirExpandedCommandOrShowAMissingWord() throws Exception {
        // The first trigger matches lines starting with "Bem-vindo". The second asks for $9 on the
        // greeting, and the test expects an error line for it rather than a sent command.
        preference("com.ixbevel.jfmud.trigger_saudar", "diga $2 $t");
        preference("com.ixbevel.jfmud.trigger_saudar/start", "Bem-vindo");
        preference("com.ixbevel.jfmud.trigger_falho", "diga $9");
        preference("com.ixbevel.jfmud.trigger_falho/message", StandInMud.GREETING);
        Main main = connected(session());
        waitFor(() -> history(main).contains("diga ao MUD de teste"));
        assertTrue(history(main).stream().anyMatch(line -> line.startsWith("Erro ao substituir a mensagem no trigger")));
    }

    @Test
    public void aShortcutInTheOptionsMenuSendsItsAction() throws Exception {
        preference("com.ixbevel.jfmud.shortcut_norte", "ir norte");
        Main main = connected(session());
        // Item id 0 is where the test expects the only configured shortcut to sit in the options
        // menu.
        main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0);
        waitFor(() -> history(main).contains("ir norte"));
    }

    @Test
    public void withTtsAReceivedLineIsSpoken() throws Exception {
        connected(session().putExtra("com.ixbevel.jfmud.tts", true));
        // The greeting is the line expected to have been spoken last.
        assertEquals(StandInMud.GREETING, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void soundsPlayFromTheSonsFolderOffStopsThemAndNoNameOrBadSettingsLeaveIt() throws Exception {
        File sons = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sons");
        sons.mkdirs();
        File chuva = new File(sons, "chuva.mp3");
        chuva.createNewFile();
        // Registers the empty file with the media shadow as a one-second clip with no preparation
        // delay, so a player can start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chuva.toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects every player Main creates, so the test can count them and check each one's
        // state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Main main = connected(session().putExtra("com.ixbevel.jfmud.playSounds", true));

        send(main, "!!SOUND(chuva.mp3 V=50)");
        waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // V=50 is expected to give a left volume of 0.5, which is the percentage divided by 100.
        assertEquals(0.5f, players.get(0).getLeftVolume(), 0.001f);

        send(main, "!!SOUND(off)");
        waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.END);

        // A name that climbs out of the sons folder is expected to be refused with an error line
        // built from the same File path. The player count stays at one.
        send(main, "!!SOUND(../fora.mp3)");
        waitFor(() -> history(main).contains("Erro na abertura do som " + new File(sons, "../fora.mp3")));
        assertEquals(1, players.size());

        // Taken together, the malformed command without its closing parenthesis and the one with a
        // non-numeric volume are expected to create exactly one new player at volume 1. A new
        // player at 0.5 would fail the check.
        send(main, "!!SOUND(chuva.mp3 V=50");
        send(main, "!!SOUND(chuva.mp3  V=alto L)");
        waitFor(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(1f, players.get(1).getLeftVolume(), 0.001f);
    }

    @Test
    public void aRefusedConnectionShowsItsError() throws Exception {
        // Closing the server before Main starts makes the connection fail. The port stays readable
        // for the expected message.
        mud.close();
        Main main = startMain(session());
        waitFor(() -> history(main).size() == 2);
        assertEquals("Não consegui conectar em " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mud.getPort(), history(main).get(0));
        // The first line is ConnectionService's connect error, and the second is expected to begin
        // with the exception's class name.
        assertTrue(history(main).get(1).startsWith("java.net.ConnectException"));
    }

    @Test
    public void theServerClosingTheConnectionShowsDesconectado() throws Exception {
        Main main = connected(session());
        send(main, "quit");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Desconectado", latestDialogTitle());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        Main main = connected(session());
        main.onBackPressed();
        assertEquals("Quer mesmo sair?", latestDialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog with OK is expected to finish Main.
        assertTrue(main.isFinishing());
    }
}
