/*
 * Lists the bonded Bluetooth devices and opens an RFCOMM serial connection to the tapped one on a
 * background thread. It reports the outcome to the caller as an Activity result with the address
 * under "macAddress". onCreate builds the list and adapter, gets the Bluetooth adapter (asking the
 * user to turn it on if needed), wires the tap handler and fills the list; the answer to the
 * enable prompt comes back in onActivityResult, which refills the list. A tap starts a
 * ConnectThread. On success it stores the socket and its streams in static fields, then hands
 * control to manageConnectedSocket on the UI thread. Those static fields outlive the screen, so
 * other code can call sendCommand and readRawResponse once a connection exists.
 */
package command.terminal.elm327.oht.elmterminalcommand;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Lists the paired Bluetooth devices. When the user picks one, it connects
 * to it and returns the MAC address of the device to the calling Activity
 * in the result Intent.
 */
public class FindConnectActivity extends Activity {
    public TextView statusText;
    /**
     * Static list shared by setup, the tap handler and the static receiver. Each initViews call
     * replaces it with a new list.
     */
    public static ArrayList<DeviceItem> deviceList;
    public DeviceAdapter deviceAdapter;
    public ListView deviceListView;
    /**
     * Null until the first connection succeeds, then set together with the two streams below.
     */
    public static BluetoothSocket socket;
    public static OutputStream outputStream;
    public static InputStream inputStream;
    public BluetoothAdapter bluetoothAdapter;

    /**
     * Returns the raw type, so callers cast each item, as the tap handler does.
     */
    public static ArrayList getDeviceList() {
        return deviceList;
    }

    public static BluetoothAdapter getBluetoothAdapter(FindConnectActivity findConnectActivity) {
        return findConnectActivity.bluetoothAdapter;
    }

    public static void forwardSocket(FindConnectActivity findConnectActivity, BluetoothSocket socket, String address) {
        findConnectActivity.manageConnectedSocket(socket, address);
    }

    /**
     * Blocks, reading one byte at a time, until the '>' prompt or the end of the stream. Spaces
     * are dropped, carriage returns are kept and the prompt itself is not returned. Example: the
     * bytes "41 00\r\r>" give "4100\r\r". The trim applies only to the log line, not to the
     * result. On an IOException any partial text is discarded and "" is returned.
     */
    public static String readRawResponse() {
        char data;
        StringBuilder s = new StringBuilder();

        while (true) {
            try {
                int value = inputStream.read();
                // End of stream: the prompt will never arrive
                if (value == -1)
                    break;
                // Casting through byte sign-extends: values 0–127 map straight to ASCII, while
                // 128–255 become chars from U+FF80 upward.
                data = (char) (byte) value;
                if (data == '>')
                    break;
                Log.e("inputStream.read()", String.valueOf(data));

                if (data != ' ') {
                    s.append(data);
                }
            } catch (IOException e) {
                Log.e("Error rowdata: ", e.toString());
                return "";
            }
        }
        Log.e("<--rawData--:", s.toString().trim());
        return s.toString();
    }

    /**
     * Needs a prior connection from ConnectThread, since outputStream is set only there. A
     * carriage return ends each command: "ATZ" goes out as the bytes "ATZ\r", encoded with the
     * platform default charset.
     */
    public static void sendCommand(String command) throws IOException {
        Log.e("--sendCMD-->:", command);
        outputStream.write((command + "\r").getBytes());
        outputStream.flush();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_connect);
        // Any exception during setup finishes the screen instead of leaving it half built.
        try {
            initViews();
            initBluetooth();
            setupItemClick();
            listPairedDevices(); // Initial load
        } catch (Exception e) {
            finish();
        }
    }

    public final void initViews() {
        statusText = findViewById(R.id.txtTitleDevice);
        deviceListView = findViewById(R.id.lvDevice);
        deviceList = new ArrayList<>();
        deviceAdapter = new DeviceAdapter(this, R.layout.item_adapter_find_connect, deviceList);
        deviceListView.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();
    }

    public final void setupItemClick() {
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceItem deviceItem = (DeviceItem) getDeviceList().get(position);
                String address = deviceItem.getAddress();
                Log.e("mAddressDongle", address);
                // The placeholder row shown when nothing is paired carries its guide text here.
                if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                    return;
                }

                // getRemoteDevice accepts only a well-formed address, which the check above
                // ensures.
                BluetoothDevice device = getBluetoothAdapter(FindConnectActivity.this).getRemoteDevice(address);

                // connect() blocks, so it runs on its own thread instead of the UI thread.
                ConnectThread connectThread = new ConnectThread(device, address);
                connectThread.start();
            }
        });
    }

    public final void initBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            statusText.setText("Bluetooth not supported");
            Toast.makeText(this, "Your device does not support Bluetooth", Toast.LENGTH_SHORT).show();

            finish();
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The request code 1 is what onActivityResult matches to re-list devices after the
                // prompt.
                startActivityForResult(enableBtIntent, 1); // 1 is just a request code
            }
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(discoveryReceiver, filter);
        }
    }

    /**
     * Static, so one receiver instance is shared across all instances of this screen. Each
     * ACTION_FOUND broadcast appends the found device to the shared list.
     */
    public static final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                DeviceItem deviceItem = new DeviceItem();
                deviceItem.setName(device.getName());
                deviceItem.setAddress(device.getAddress());
                getDeviceList().add(deviceItem);
            }
        }
    };


    public void listPairedDevices() {
        statusText.setText("List Paired Device");
        // Cleared before refilling, so the second call after Bluetooth is enabled does not
        // duplicate rows.
        deviceAdapter.clear();

        // Only already-paired devices are returned; no discovery scan is needed for this list.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // There are paired devices. Get the name and address of each paired
        // device.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                DeviceItem deviceItem = new DeviceItem();
                deviceItem.setName(device.getName());
                deviceItem.setAddress(device.getAddress());
                deviceList.add(deviceItem);
            }
        } else {
            String noDevices = getResources().getText(R.string.none_paired).toString();
            String message = getResources().getText(R.string.none_paired_guide).toString();

            // One placeholder row stands in for an empty list. Its second value is not an address,
            // which is what makes the tap handler ignore it.
            DeviceItem item = new DeviceItem(noDevices, message);
            deviceList.add(item);
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the UI thread. The result code comes from s.isConnected(): connected gives RESULT_OK
     * and not connected gives RESULT_CANCELED, both with the address. A null socket throws into
     * the catch, which cancels without the address. Every path finishes the screen.
     */
    public final void manageConnectedSocket(BluetoothSocket s, String address) {
        try {
            Log.e("mmSocket.isConnected()", s.isConnected() + "");
            if (s.isConnected()) {
                Intent intent = new Intent();
                intent.putExtra("macAddress", address);
                setResult(Activity.RESULT_OK, intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("macAddress", address);
                setResult(Activity.RESULT_CANCELED, intent);
            }
            finish();
        } catch (Exception ex) {
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            Log.e("manageMyConnectedSocket", ex.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-lists only for request 1, and only if the user actually turned Bluetooth on.
        if (requestCode == 1) {
            if (bluetoothAdapter.isEnabled()) {
                listPairedDevices();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered inside a try because registration may never have happened.
        super.onDestroy();
        if (discoveryReceiver != null) {
            try {
                unregisterReceiver(discoveryReceiver);
            } catch (IllegalArgumentException e) {
                // The receiver was never registered (no Bluetooth adapter)
            }
        }
    }

    /**
     * Each thread connects its own socket. Once connected, it and its streams go into the static
     * fields, so sendCommand and readRawResponse only reach the latest connection.
     */
    public class ConnectThread extends Thread {
        public final BluetoothDevice device;
        public final String address;
        /**
         * Null when socket creation failed; run() checks for that before connecting.
         */
        public final BluetoothSocket connectSocket;

        public ConnectThread(BluetoothDevice device, String newAddress) {
            BluetoothSocket temp = null;
            this.device = device;
            try {
                // Opens RFCOMM to the Serial Port Profile UUID. If creation fails, connectSocket is
                // left null.
                temp = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            } catch (IOException e) {
                Log.e("ConnectThread", "Socket's create() method failed", e);
            }
            connectSocket = temp;
            address = newAddress;
        }

        public void run() {
            // Discovery is cancelled first because an ongoing scan slows down a connection
            // attempt.
            getBluetoothAdapter(FindConnectActivity.this).cancelDiscovery();
            try {
                if (connectSocket == null) {
                    throw new IOException("No socket was created");
                }
                // Blocks until the link is up or throws an IOException.
                connectSocket.connect();
                socket = connectSocket;
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        forwardSocket(FindConnectActivity.this, socket, address);
                    }
                });
                // Returning here skips the close below, so the connected socket stays open for the
                // static I/O methods.
                return;
            } catch (IOException connectException) {
                Log.e("Unable", "Unable to connect; close the socket and return.");
                // Failure is still reported. manageConnectedSocket sees an unconnected socket and
                // cancels with the address; with a null socket its catch cancels without it.
                runOnUiThread(new Runnable() {
                    public void run() {
                        forwardSocket(FindConnectActivity.this, connectSocket, address);
                    }
                });
                if (connectSocket == null) {
                    return;
                }
            }
            try {
                // Only a socket whose connect failed reaches this close.
                connectSocket.close();
            } catch (IOException closeException) {
                Log.e("run()", "Could not close the client socket", closeException);
            }
        }
    }
}
