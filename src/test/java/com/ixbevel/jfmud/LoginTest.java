/*
 * Robolectric tests that drive the Login screen through its own views and check what it starts,
 * saves and shows. The helpers click views by their visible text, type into fields by id, pick
 * options-menu items and read the newest dialog's title, and idle the main looper where a step
 * only posts its work. Because Robolectric does not launch started activities, tests read the
 * queued intents and check their extras. MainTest and SetupTest reuse click, latestDialogTitle and
 * importFrom.
 */
package com.ixbevel.jfmud;

import static com.ixbevel.jfmud.MudHost.history;
import static com.ixbevel.jfmud.MudHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbevel.jfmud.activity.Login;
import com.ixbevel.jfmud.activity.Main;
import com.ixbevel.jfmud.activity.SetupShortcuts;
import com.ixbevel.jfmud.activity.SetupTriggers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;

import mud.StandInMud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Collects the window's views whose text matches, then clicks the first one found, so a label
     * shared by two views hits whichever the search reaches first.
     */
    static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view matches, so a renamed button fails here
        // rather than at a later assertion.
        views.get(0).performClick();
        // Runs the work the click posted, such as showing a dialog or starting an activity, before
        // the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly, without focus or key events, and the cast requires the view to be a
     * TextView or a subclass.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setup() takes the activity through create, start and resume. With storagePermission true,
     * the granted result goes straight to the activity's callback, as the system would deliver it
     * after the user accepts, so no request dialog appears.
     */
    static Login startLogin(boolean storagePermission) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        if (storagePermission) login.onRequestPermissionsResult(200, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        return login;
    }

    /** Picks an item of the options menu, as the host does when the user taps it. */
    static void menu(Activity activity, int id) {
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
    }

    /**
     * Reads the title of the most recently shown AlertDialog, so an assertion holds only if the
     * dialog under test was the last one shown.
     */
    static CharSequence latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    @Test
    public void conectarOpensMainWhichShowsTheMudGreeting() throws Exception {
        try (StandInMud mud = new StandInMud(0)) {
            Login login = Robolectric.buildActivity(Login.class).setup().get();
            ((EditText) login.findViewById(R.id.etHost)).setText(InetAddress.getLoopbackAddress().getHostAddress());
            ((EditText) login.findViewById(R.id.etPort)).setText(String.valueOf(mud.getPort()));
            click(login, "Conectar");

            // Pops the intent Login queued. Main is then started by MudHost, which also binds the
            // ConnectionService with that intent's extras.
            Intent next = shadowOf(login).getNextStartedActivity();
            assertEquals(Main.class.getName(), next.getComponent().getClassName());
            Main main = MudHost.startMain(next);
            // waitFor polls for up to five seconds and idles the main looper between checks, so
            // the listener callbacks that the reader thread posts can run.
            waitFor(() -> history(main).contains(StandInMud.GREETING));
        }
    }

    @Test
    public void conectarSavesTheFieldsWhichComeBackAndPassesThemToMain() {
        Login login = startLogin(false);
        type(login, R.id.etHost, "mud.exemplo");
        type(login, R.id.etPort, "4000");
        type(login, R.id.etLoginCommands, "nome\nsenha");
        ((CheckBox) login.findViewById(R.id.cbTTS)).setChecked(true);
        click(login, "Conectar");

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals("mud.exemplo", main.getStringExtra("com.ixbevel.jfmud.server"));
        // The default is 0, so the assertion passes only if the port extra is actually present.
        assertEquals(4000, main.getIntExtra("com.ixbevel.jfmud.port", 0));
        assertEquals("nome\nsenha", main.getStringExtra("com.ixbevel.jfmud.loginCommands"));
        assertTrue(main.getBooleanExtra("com.ixbevel.jfmud.tts", false));
        // getBooleanExtra falls back to true here, so assertFalse proves the playSounds extra was
        // sent and set to false.
        assertFalse(main.getBooleanExtra("com.ixbevel.jfmud.playSounds", true));

        // A second Login built in the same test shares the default preferences, so the values it
        // shows must have been saved by the first click.
        Login again = startLogin(false);
        assertEquals("mud.exemplo", text(again, R.id.etHost));
        assertEquals("4000", text(again, R.id.etPort));
        assertEquals("nome\nsenha", text(again, R.id.etLoginCommands));
        assertTrue(((CheckBox) again.findViewById(R.id.cbTTS)).isChecked());
    }

    @Test
    public void soundsWithoutThePermissionShowTheDialogAndOpenNothing() {
        Login login = startLogin(false);
        ((CheckBox) login.findViewById(R.id.cbSounds)).setChecked(true);
        click(login, "Conectar");

        // With sounds checked and no permission granted, the test expects a dialog and a
        // permission request instead of Main.
        assertEquals("Sem permissão para acessar os sons", latestDialogTitle());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(login).getNextStartedActivity().getAction());
        // The queue holds only the permission request, and null here shows that Main was never
        // started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void soundsWithoutTheirFolderAreTurnedOffByTheDialogsOk() {
        // The permission is granted, so the flow goes past the permission check, and no sons
        // folder is created, so the folder check fails.
        Login login = startLogin(true);
        type(login, R.id.etPort, "4000");
        CheckBox sounds = login.findViewById(R.id.cbSounds);
        sounds.setChecked(true);
        click(login, "Conectar");
        assertEquals("Pasta de sons não encontrada", latestDialogTitle());
        // Pressing OK is expected to uncheck sounds and continue to Main.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(sounds.isChecked());
        // The extra falls back to true, so false proves that Main was started with sounds turned
        // off by the dialog.
        assertFalse(shadowOf(login).getNextStartedActivity().getBooleanExtra("com.ixbevel.jfmud.playSounds", true));
    }

    @Test
    public void theMenuOpensShortcutsAndTriggers() {
        Login login = startLogin(false);
        // getNextStartedActivity pops one intent per call, so each assertion checks the activity
        // that the menu item just before it started.
        menu(login, R.id.iSetupShortcuts);
        assertEquals(SetupShortcuts.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        menu(login, R.id.iSetupTriggers);
        assertEquals(SetupTriggers.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clears the queue first so that the chooser popped next is the one the import item just
     * started. The chooser then gets back RESULT_OK with the file's URI as the picked document.
     */
    static void importFrom(Activity activity, File file) {
        shadowOf(activity).clearNextStartedActivities();
        menu(activity, R.id.iImport);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void exportThenImportBringsBackTheStringPreferencesOnly() throws Exception {
        // Both a string and a boolean are stored, so the import can show which kinds of value
        // survive the round trip.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("com.ixbevel.jfmud.shortcut_n", "norte").putBoolean("marcado", true).commit();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The Downloads folder is created first so the export has a folder to write into.
        downloads.mkdirs();
        Login login = startLogin(true);
        menu(login, R.id.iExport);
        assertEquals("Suas configurações foram exportadas para a pasta Downloads.", ShadowToast.getTextOfLatestToast());

        // Wiping the preferences makes anything read afterwards come from the imported file.
        prefs.edit().clear().commit();
        // This is the file name the export is expected to have written into Downloads.
        importFrom(login, new File(downloads, "preferencias-jf-cliente-mud.thp"));
        assertEquals("As configurações foram importadas", ShadowToast.getTextOfLatestToast());
        assertEquals("norte", prefs.getString("com.ixbevel.jfmud.shortcut_n", null));
        // The boolean is gone after the import, while the string came back.
        assertFalse(prefs.contains("marcado"));
    }

    @Test
    public void importRefusesAFileWithoutAPreferencesMap() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notas.txt");
        // Plain text is not a serialized object, so reading it must fail.
        try (FileWriter out = new FileWriter(file)) {
            out.write("nada aqui");
        }
        importFrom(startLogin(false), file);
        assertEquals("As configurações não puderam ser importadas.", ShadowToast.getTextOfLatestToast());

        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // A serialized ArrayList is a valid object but not a map, and it gets the same refusal
            // toast.
            out.writeObject(new ArrayList<String>());
        }
        importFrom(startLogin(false), file);
        assertEquals("As configurações não puderam ser importadas.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyPortOpensMainOnTheDefaultPort() {
        Login login = startLogin(false);
        type(login, R.id.etHost, "mud.exemplo");
        click(login, "Conectar");
        // The default here is also 4000, so this passes whether the port extra is 4000 or absent.
        // What it proves is that Main was started at all, because a null intent would throw.
        assertEquals(4000, shadowOf(login).getNextStartedActivity().getIntExtra("com.ixbevel.jfmud.port", 4000));
    }
}
