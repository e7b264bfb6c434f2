package command.terminal.elm327.oht.elmterminalcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import elm327.Elm327StandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    static FindConnectWifiActivity connect(String ip, int port) throws Exception {
        FindConnectWifiActivity wifi = Robolectric.setupActivity(FindConnectWifiActivity.class);
        wifi.ipAddressEdit.setText(ip);
        wifi.portEdit.setText(port < 0 ? "" : String.valueOf(port));
        wifi.saveButton.performClick();
        return wifi;
    }

    static int resultOf(FindConnectWifiActivity wifi) throws Exception {
        // The dialog is up as soon as save is tapped, before the background connect ends.
        assertTrue(wifi.progressDialog.isShowing());
        Wait.until(() -> wifi.isFinishing());
        assertFalse(wifi.progressDialog.isShowing());
        return shadowOf(wifi).getResultCode();
    }

    @Test
    public void saveConnectsThenCarriesCommandsAndIsRemembered() throws Exception {
        Elm327StandIn standIn = new Elm327StandIn(0);
        assertEquals(Activity.RESULT_OK, resultOf(connect("127.0.0.1", standIn.getPort())));
        // After RESULT_OK the static connection stays open, so commands work without the screen;
        // the reply keeps its carriage returns but not the '>' prompt.
        FindConnectWifiActivity.sendCommand("ATSP0");
        assertEquals("OK\r\r", FindConnectWifiActivity.readResponse());

        // A new picker refills its fields from the last saved address and port.
        FindConnectWifiActivity again = Robolectric.setupActivity(FindConnectWifiActivity.class);
        assertEquals("127.0.0.1", again.ipAddressEdit.getText().toString());
        assertEquals(String.valueOf(standIn.getPort()), again.portEdit.getText().toString());
        standIn.close();
    }

    @Test
    public void emptyFieldShowsToastAndConnectsNothing() throws Exception {
        FindConnectWifiActivity wifi = connect("127.0.0.1", -1);
        assertEquals("Please! Add IP or Port.", ShadowToast.getTextOfLatestToast());
        assertFalse(wifi.progressDialog.isShowing());
        assertFalse(wifi.isFinishing());
    }

    @Test
    public void noAdapterOrTooShortAReplyCancels() throws Exception {
        // Binding port 0 and then closing gives a port with nothing listening, so the connect is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals(Activity.RESULT_CANCELED, resultOf(connect("127.0.0.1", closed.getLocalPort())));

        // A peer that answers ATI with ten characters or fewer is not taken for an adapter.
        ServerSocket shortReply = new ServerSocket(0);
        new Thread(() -> {
            try (Socket peer = shortReply.accept(); OutputStream out = peer.getOutputStream()) {
                peer.getInputStream().read();
                // The peer waits for the first probe byte, answers, then holds the connection two
                // seconds, so the short reply, not a closed socket, is what cancels.
                out.write("ELM327v1\r\r>".getBytes());
                Thread.sleep(2000);
            } catch (Exception ignored) {
            }
        }).start();
        assertEquals(Activity.RESULT_CANCELED, resultOf(connect("127.0.0.1", shortReply.getLocalPort())));
        shortReply.close();
    }
}
