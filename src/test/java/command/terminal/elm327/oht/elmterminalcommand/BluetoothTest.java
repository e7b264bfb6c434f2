package command.terminal.elm327.oht.elmterminalcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import elm327.Elm327StandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    BluetoothAdapter adapter;

    /**
     * Runs before each test, so a test wanting another bonded set or a disabled adapter must
     * change the shadow before building the screen.
     */
    @Before
    public void pairOneDevice() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("00:11:22:33:44:55", "OBDII"))));
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Builds a fresh view for the position, with no recycled row, and joins its name and address
     * with a space, e.g. "OBDII 00:11:22:33:44:55".
     */
    static String row(FindConnectActivity screen, int position) {
        android.view.View row = screen.deviceAdapter.getView(position, null, screen.deviceListView);
        return ((TextView) row.findViewById(R.id.txtName)).getText() + " " + ((TextView) row.findViewById(R.id.txtAddress)).getText();
    }

    @Test
    public void pairedAndFoundDevicesShowAsRows() {
        FindConnectActivity screen = Robolectric.setupActivity(FindConnectActivity.class);
        assertEquals(1, screen.deviceAdapter.getCount());
        assertEquals("OBDII 00:11:22:33:44:55", row(screen, 0));

        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "Vlink"));
        // Discovery results come by broadcast; idling the main looper delivers it to the screen's
        // receiver before the count is read.
        screen.sendBroadcast(found);
        shadowOf(screen.getMainLooper()).idle();
        assertEquals(2, screen.deviceAdapter.getCount());
        assertEquals("Vlink 66:77:88:99:AA:BB", row(screen, 1));
    }

    @Test
    public void nonePairedShowsThePlaceholderRow() {
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        FindConnectActivity screen = Robolectric.setupActivity(FindConnectActivity.class);
        assertEquals(1, screen.deviceAdapter.getCount());
        // With nothing bonded the list still holds one row, made of the none_paired strings in
        // place of a name and address.
        assertEquals(screen.getString(R.string.none_paired) + " " + screen.getString(R.string.none_paired_guide), row(screen, 0));
        // The placeholder row is no device: tapping it connects nothing.
        shadowOf(screen.deviceListView).performItemClick(0);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void noBluetoothShowsToastAndFinishes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        FindConnectActivity screen = Robolectric.setupActivity(FindConnectActivity.class);
        // The screen toasts and finishes during setup, with no user action.
        assertEquals("Your device does not support Bluetooth", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenReloads() {
        shadowOf(adapter).setEnabled(false);
        FindConnectActivity screen = Robolectric.setupActivity(FindConnectActivity.class);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);

        // The screen reads the bonded set again when the enable request comes back OK, so these
        // two devices, not the one from pairOneDevice, fill both the adapter and the ListView.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("00:11:22:33:44:55", "OBDII"), device("66:77:88:99:AA:BB", "Vlink"))));
        shadowOf(adapter).setEnabled(true);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(2, screen.deviceAdapter.getCount());
        assertEquals(2, screen.deviceListView.getCount());
    }

    @Test
    public void tappingADeviceConnectsAndCarriesCommandsFromTheStart() throws Exception {
        // Starts from the launcher and builds the picker from the very intent MainActivity sent,
        // so the result follows the app's own path.
        MainActivity main = StartTest.launch();
        main.findViewById(R.id.btnBluetooth).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        FindConnectActivity screen = Robolectric.buildActivity(FindConnectActivity.class, request).setup().get();
        shadowOf(screen.deviceListView).performItemClick(0);
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID());
        Elm327StandIn.serveInBackground(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        // Connecting runs off the main thread; Wait idles the looper until the screen finishes
        // with its result.
        Wait.until(() -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Hands the picker's result intent to MainActivity as the system would, which records
        // Bluetooth as the transport.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("Connected 00:11:22:33:44:55", main.statusText.getText().toString());

        StartTest.send(main, "ATI");
        Wait.until(() -> main.responseText.getText().length() > 0);
        assertEquals("> ATI\nELM327v1.5\n", main.responseText.getText().toString());
    }

    @Test
    public void failingConnectCancels() throws Exception {
        // The shared shadow socket fails its connect once it is closed.
        adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        FindConnectActivity screen = Robolectric.setupActivity(FindConnectActivity.class);
        shadowOf(screen.deviceListView).performItemClick(0);
        Wait.until(() -> screen.isFinishing());
        // A failed connect ends the picker with RESULT_CANCELED, which MainActivity treats as not
        // connected.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
