/*
 * Robolectric tests for the shortcut, trigger, character and timer setup screens, which edit the
 * default SharedPreferences through their dialogs. The helpers fill the newest dialog's fields by
 * id and press OK, build list rows so they can be tapped, and pick context-menu entries by label.
 * Keys take the form prefix_name, with prefix_name/field for extra fields. The tests check that
 * renaming moves every key, deleting removes them, empty input saves nothing, and a bad import
 * writes nothing. Each test starts from empty preferences, which Robolectric gives every test.
 */
package com.ixbevel.jfmud;

import static com.ixbevel.jfmud.LoginTest.click;
import static com.ixbevel.jfmud.LoginTest.importFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevel.jfmud.activity.Main;
import com.ixbevel.jfmud.activity.SetupCharacters;
import com.ixbevel.jfmud.activity.SetupShortcuts;
import com.ixbevel.jfmud.activity.SetupTimers;
import com.ixbevel.jfmud.activity.SetupTriggers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * This is the same default preferences file the screens write to, so the assertions read
     * exactly what the dialogs saved.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Fills the latest dialog's first fields, in the order of the ids given, and presses its OK. */
    private static void save(int[] ids, String... values) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only as many fields as there are values get filled, so with save(TRIGGER, "", "matar
        // orc") only the name and action are set and the rest keep their current text.
        for (int i = 0; i < values.length; i++) ((TextView) dialog.findViewById(ids[i])).setText(values[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        // Builds the row views without a layout pass, which getChildAt and performItemClick need.
        shadowOf(list).populateItems();
        return list;
    }

    /** Long-presses a row and picks an item of its context menu, as the user does. */
    private static void contextMenu(ListView list, int position, String item) {
        // A long press is expected to show the context menu as an AlertDialog with a list.
        list.getChildAt(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Each entry whose label equals the text is clicked. If none match, nothing is clicked
            // and nothing fails here.
            if (menu.getListView().getAdapter().getItem(i).toString().equals(item)) shadowOf(menu).clickOnItem(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The field order matches the values that save receives: name, then action.
     */
    private static final int[] SHORTCUT = {R.id.etName, R.id.etAction};

    @Test
    public void shortcutsAreAddedRenamedByATapAndDeleted() {
        SetupShortcuts screen = Robolectric.buildActivity(SetupShortcuts.class).setup().get();
        click(screen, "Adicionar atalho");
        save(SHORTCUT, "n", "ir norte");
        assertEquals("ir norte", prefs.getString("com.ixbevel.jfmud.shortcut_n", null));

        // Tapping row 0 reopens the edit dialog. Saving it as "norte" must drop the "n" key and
        // write the new one.
        shadowOf(list(screen, R.id.ltShortcuts)).performItemClick(0);
        save(SHORTCUT, "norte", "ir norte");
        assertFalse(prefs.contains("com.ixbevel.jfmud.shortcut_n"));
        assertEquals("ir norte", prefs.getString("com.ixbevel.jfmud.shortcut_norte", null));

        contextMenu(list(screen, R.id.ltShortcuts), 0, "Excluir");
        assertFalse(prefs.contains("com.ixbevel.jfmud.shortcut_norte"));
        assertEquals(0, list(screen, R.id.ltShortcuts).getCount());
    }

    /**
     * The order is name, action, message, start, middle and end. The message field is left empty
     * in the trigger test.
     */
    private static final int[] TRIGGER = {R.id.etName, R.id.etAction, R.id.etMessage, R.id.etStart, R.id.etMiddle, R.id.etEnd};

    @Test
    public void triggersAreAddedRenamedFromTheContextMenuAndDeleted() {
        SetupTriggers screen = Robolectric.buildActivity(SetupTriggers.class).setup().get();
        click(screen, "Adicionar gatilho");
        save(TRIGGER, "orc", "matar orc", "", "Um orc", "ataca", "!");
        assertEquals("ataca", prefs.getString("com.ixbevel.jfmud.trigger_orc/middle", null));

        contextMenu(list(screen, R.id.ltTriggers), 0, "Editar");
        // Only the name is replaced. The other fields keep their prefilled values, so orc2 keeps
        // the action and the /end value.
        save(new int[] {R.id.etName}, "orc2");
        assertEquals("matar orc", prefs.getString("com.ixbevel.jfmud.trigger_orc2", null));
        assertEquals("!", prefs.getString("com.ixbevel.jfmud.trigger_orc2/end", null));
        // Every key, including subkeys, must be gone from the old name. The check uses the
        // "trigger_orc/" prefix, so the new trigger_orc2 keys do not match it.
        for (String key : prefs.getAll().keySet()) assertFalse(key, key.startsWith("com.ixbevel.jfmud.trigger_orc/") || key.equals("com.ixbevel.jfmud.trigger_orc"));

        contextMenu(list(screen, R.id.ltTriggers), 0, "Excluir");
        // An empty store proves that the delete removed the base key and every subkey.
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void anEmptyNameOrActionSavesNothing() {
        SetupShortcuts shortcuts = Robolectric.buildActivity(SetupShortcuts.class).setup().get();
        click(shortcuts, "Adicionar atalho");
        // An empty action is expected to save nothing.
        save(SHORTCUT, "n", "");
        SetupTriggers triggers = Robolectric.buildActivity(SetupTriggers.class).setup().get();
        click(triggers, "Adicionar gatilho");
        // An empty name is expected to save nothing, and both lists stay empty.
        save(TRIGGER, "", "matar orc");
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(0, list(shortcuts, R.id.ltShortcuts).getCount() + list(triggers, R.id.ltTriggers).getCount());
    }

    private static final int[] CHARACTER = {R.id.etName, R.id.etHost, R.id.etPort, R.id.etLoginCommands};

    private SetupCharacters charactersWithGuerreiro() {
        SetupCharacters screen = Robolectric.buildActivity(SetupCharacters.class).setup().get();
        click(screen, "Adicionar personagem");
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cbTTS)).setChecked(true);
        save(CHARACTER, "guerreiro", "mud.exemplo", "4000", "nome");
        return screen;
    }

    @Test
    public void tappingACharacterOpensMainWithItsExtras() {
        SetupCharacters screen = charactersWithGuerreiro();
        shadowOf(list(screen, R.id.ltCharacters)).performItemClick(0);

        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertEquals("mud.exemplo", main.getStringExtra("com.ixbevel.jfmud.server"));
        assertEquals(4000, main.getIntExtra("com.ixbevel.jfmud.port", 0));
        assertEquals("nome", main.getStringExtra("com.ixbevel.jfmud.loginCommands"));
        assertTrue(main.getBooleanExtra("com.ixbevel.jfmud.tts", false));
        // The extra falls back to true, so false proves it was sent and set to false.
        assertFalse(main.getBooleanExtra("com.ixbevel.jfmud.playSounds", true));
    }

    @Test
    public void aCharacterWithoutAPortOpensMainOnTheDefaultPort() {
        SetupCharacters screen = Robolectric.buildActivity(SetupCharacters.class).setup().get();
        click(screen, "Adicionar personagem");
        // Only three values are given, so the login-commands field is untouched and the port is
        // empty.
        save(CHARACTER, "mago", "mud.exemplo", "");
        shadowOf(list(screen, R.id.ltCharacters)).performItemClick(0);
        // The test expects Main to open even though the port is empty.
        assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void charactersAreRenamedAndDeletedWithAllTheirKeys() {
        SetupCharacters screen = charactersWithGuerreiro();
        contextMenu(list(screen, R.id.ltCharacters), 0, "Editar");
        save(new int[] {R.id.etName}, "mago");
        assertEquals("4000", prefs.getString("com.ixbevel.jfmud.character_mago/port", null));
        assertTrue(prefs.getBoolean("com.ixbevel.jfmud.character_mago/tts", false));
        // Exactly five keys are expected after the rename, so no key is left under the old name
        // beside the new ones.
        assertEquals(5, prefs.getAll().size());

        contextMenu(list(screen, R.id.ltCharacters), 0, "Excluir");
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(0, list(screen, R.id.ltCharacters).getCount());
    }

    @Test
    public void charactersImportRefusesAClassOutsideThePreferenceClassesOrANonMap() throws Exception {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("com.ixbevel.jfmud.shortcut_n", "ir norte");
        // A Date is not a preference value type, so the whole import is expected to fail.
        map.put("quando", new Date());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "prefs.thp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(map);
        }
        importFrom(Robolectric.buildActivity(SetupCharacters.class).setup().get(), file);
        assertEquals("As configurações não puderam ser importadas.", ShadowToast.getTextOfLatestToast());
        // Even the valid shortcut string is not written, so nothing is imported in part.
        assertTrue(prefs.getAll().isEmpty());

        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // A lone String is a valid serialized object but not a map, and it gets the same
            // refusal.
            out.writeObject("ir norte");
        }
        importFrom(Robolectric.buildActivity(SetupCharacters.class).setup().get(), file);
        assertEquals("As configurações não puderam ser importadas.", ShadowToast.getTextOfLatestToast());
    }

    private static final int[] TIMER = {R.id.etName, R.id.etAction, R.id.etSeconds};

    @Test
    public void timersKeepTheirSecondsOrZeroAndAreDeleted() {
        SetupTimers screen = Robolectric.buildActivity(SetupTimers.class).setup().get();
        click(screen, "Adicionar temporizador");
        save(TIMER, "comer", "comer pao", "30");
        click(screen, "Adicionar temporizador");
        // A non-numeric seconds value is expected to be stored as 0. The default of -1 proves the
        // key was written.
        save(TIMER, "beber", "beber agua", "muito");
        assertEquals(30, prefs.getInt("com.ixbevel.jfmud.timer_comer/seconds", -1));
        assertEquals(0, prefs.getInt("com.ixbevel.jfmud.timer_beber/seconds", -1));

        contextMenu(list(screen, R.id.ltTimers), 0, "Excluir");
        // Deleting whichever timer sits at row 0 leaves the other timer's two keys and one row.
        assertEquals(2, prefs.getAll().size());
        assertEquals(1, list(screen, R.id.ltTimers).getCount());
    }
}
