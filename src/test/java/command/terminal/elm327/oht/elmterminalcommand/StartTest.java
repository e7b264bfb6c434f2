package command.terminal.elm327.oht.elmterminalcommand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import elm327.Elm327StandIn;

/**
 * The app's start in its host: launches the manifest's launcher with the ELM327 stand-in on a
 * loopback port, connects over Wi-Fi and sends commands, printing the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @SuppressWarnings("unchecked")
    static MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return (MainActivity) Robolectric.buildActivity(cls, launcher).setup().get();
    }

    static void send(MainActivity main, String command) {
        main.commandEdit.setText(command);
        main.findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void startConnectsOverWifiAndShowsReplies() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort.
        Elm327StandIn standIn = new Elm327StandIn(0);
        MainActivity main = launch();
        send(main, "ATZ");
        assertEquals("Please! Connect to the adapter first.", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btnWifi).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<FindConnectWifiActivity> wifi = Robolectric.buildActivity(FindConnectWifiActivity.class, request).setup();
        wifi.get().ipAddressEdit.setText("127.0.0.1");
        wifi.get().portEdit.setText(String.valueOf(standIn.getPort()));
        wifi.get().saveButton.performClick();
        Wait.until(() -> wifi.get().isFinishing());
        // The picker's own result code and intent are handed back, so a failed connect here would
        // leave the status not connected.
        shadowOf(main).receiveResult(request, shadowOf(wifi.get()).getResultCode(), shadowOf(wifi.get()).getResultIntent());
        assertEquals("Connected", main.statusText.getText().toString());

        send(main, "");
        assertEquals("Please! Type a command.", ShadowToast.getTextOfLatestToast());
        // Both sends are queued on MainActivity's single thread, so the replies appear in order,
        // each after its echoed command line.
        send(main, "ATZ");
        send(main, "010C");
        TextView screen = main.responseText;
        Wait.until(() -> screen.getText().toString().contains("NODATA"));
        System.out.println(screen.getText());
        assertEquals("> ATZ\nELM327v1.5\n> 010C\nNODATA\n", screen.getText().toString());
        standIn.close();
    }
}
