package com.ixbevel.jfmud;

import static com.ixbevel.jfmud.MudHost.history;
import static com.ixbevel.jfmud.MudHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ixbevel.jfmud.activity.Login;
import com.ixbevel.jfmud.activity.Main;

import java.net.InetAddress;
import java.util.ArrayList;

import mud.StandInMud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    @Test
    public void conectarOpensMainWhichShowsTheMudGreeting() throws Exception {
        try (StandInMud mud = new StandInMud(0)) {
            Login login = Robolectric.buildActivity(Login.class).setup().get();
            ((EditText) login.findViewById(R.id.etHost)).setText(InetAddress.getLoopbackAddress().getHostAddress());
            ((EditText) login.findViewById(R.id.etPort)).setText(String.valueOf(mud.getPort()));
            click(login, "Conectar");

            Intent next = shadowOf(login).getNextStartedActivity();
            assertEquals(Main.class.getName(), next.getComponent().getClassName());
            Main main = MudHost.startMain(next);
            waitFor(() -> history(main).contains(StandInMud.GREETING));
        }
    }
}
