package com.ixbevel.jfmud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ixbevel.jfmud.activity.Main;
import com.ixbevel.jfmud.service.ConnectionService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the host for the tests: hands Main the ConnectionService it binds, and waits on the main looper. */
public class MudHost {

    /** Builds the service, binds it with the extras that Main puts on its bind intent, and starts Main. */
    public static Main startMain(Intent mainIntent) {
        // ConnectionService reads server, port and loginCommands from the bind intent, so it
        // carries all of Main's extras.
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), ConnectionService.class).putExtras(mainIntent);
        ConnectionService service = Robolectric.setupService(ConnectionService.class);
        // Robolectric hands this binder to any bindService for this component, so Main gets this
        // service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), ConnectionService.class), service.onBind(bind));
        return Robolectric.buildActivity(Main.class, mainIntent).setup().get();
    }

    public static List<String> history(Main main) {
        ListView list = main.findViewById(R.id.ltHistory);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) lines.add((String) list.getAdapter().getItem(i));
        return lines;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails with "esperou demais" once 5 seconds pass without the condition holding.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("esperou demais", System.currentTimeMillis() < end);
            // Idling runs the callbacks posted from the socket threads. The sleep gives those
            // threads time to make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
