/*
 * Lets the user enter or restore a host and port, stores them as one "ip:port" preference, and
 * opens a TCP connection to that address on a worker thread. It then sends ATI and treats a long
 * enough reply as success, finishing with RESULT_OK, or else with RESULT_CANCELED, while a
 * progress dialog covers the attempt. The socket and its streams live in static fields, so
 * sendCommand and readResponse keep working against the last opened socket after this screen
 * closes. Both buttons save first and connect second, because connectToDevice reads the address
 * back from preferences rather than from the text fields.
 */
package command.terminal.elm327.oht.elmterminalcommand;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FindConnectWifiActivity extends BaseActivity {
    public EditText ipAddressEdit;
    public EditText portEdit;
    public Button defaultButton;
    public Button saveButton;
    /**
     * Replaced on every connection attempt; the previous one is closed first.
     */
    public static Socket socket;
    public static InputStream inputStream;
    public static OutputStream outputStream;
    public ProgressDialog progressDialog;

    /**
     * Static accessors like this one let the anonymous listeners and the worker runnable reach
     * instance members.
     */
    public static EditText getIpAddressEdit(FindConnectWifiActivity findConnectWifiActivity) {
        return findConnectWifiActivity.ipAddressEdit;
    }

    public static EditText getPortEdit(FindConnectWifiActivity findConnectWifiActivity) {
        return findConnectWifiActivity.portEdit;
    }

    public static void startConnectTask(FindConnectWifiActivity findConnectWifiActivity) {
        findConnectWifiActivity.connectToDevice();
    }

    public static String getSavedIpPortOf(FindConnectWifiActivity findConnectWifiActivity) {
        return findConnectWifiActivity.getSavedIpPort();
    }

    public static ProgressDialog getProgressDialog(FindConnectWifiActivity findConnectWifiActivity) {
        return findConnectWifiActivity.progressDialog;
    }

    public static void onConnectSuccess(FindConnectWifiActivity findConnectWifiActivity) {
        findConnectWifiActivity.finishWithSuccess();
    }

    public static void onConnectFailure(FindConnectWifiActivity findConnectWifiActivity) {
        findConnectWifiActivity.cancelAndFinish();
    }

    /**
     * Gets the stream from the current socket on every call, so it follows whichever socket was
     * opened last. Reads up to the '>' prompt or the end of the stream and drops spaces. Any
     * exception mid-read returns "" and discards partial text.
     */
    public static String readResponse() throws IOException {
        inputStream = socket.getInputStream();
        char data;
        StringBuilder s = new StringBuilder();

        while (true) {
            try {
                int value = inputStream.read();
                // End of stream: the prompt will never arrive
                if (value == -1)
                    break;
                data = (char) (byte) value;
                if (data == '>')
                    break;
                Log.e("inputStream.read()", String.valueOf(data));

                if (data != ' ') {
                    s.append(data);
                }
            } catch (Exception ex) {
                Log.e("Error rowdata: ", ex.toString());
                return "";
            }
        }
        Log.e("<--rawData--:", s.toString().trim());
        return s.toString();
    }

    /**
     * Writes the command plus a carriage return to the current socket's stream: "ATI" goes out as
     * "ATI\r".
     */
    public static void sendCommand(String command) throws IOException {
        Log.e("--sendCMD-->:", command);
        outputStream = socket.getOutputStream();
        outputStream.write((command + "\r").getBytes());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_connect_wifi);

        // Views must exist before loadSavedIpPort fills them and before listeners are attached.
        initViews();
        loadSavedIpPort();
        setupClickListeners();
    }

    public final void initViews() {
        ipAddressEdit = findViewById(R.id.edIpAddress);
        portEdit = findViewById(R.id.edPort);
        defaultButton = findViewById(R.id.btnDefault);
        saveButton = findViewById(R.id.btnSave);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.str_name_diaglog_dtc_tab));
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public final void setupClickListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newIpAddress = getIpAddressEdit(FindConnectWifiActivity.this).getText().toString().trim();
                String newPort = getPortEdit(FindConnectWifiActivity.this).getText().toString().trim();

                // Only emptiness is checked; neither the address nor the port format is validated
                // here.
                if (!newIpAddress.equalsIgnoreCase("") && !newPort.equalsIgnoreCase("")) {
                    String newIpPort = newIpAddress + ":" + newPort;
                    saveIpPort(newIpPort);

                    startConnectTask(FindConnectWifiActivity.this);
                } else {
                    Toast.makeText(FindConnectWifiActivity.this, "Please! Add IP or Port.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same address and port that getSavedIpPort returns when nothing is saved.
                getIpAddressEdit(FindConnectWifiActivity.this).setText("192.168.0.10");
                getPortEdit(FindConnectWifiActivity.this).setText("35000");
                saveIpPort("192.168.0.10" + ":" + "35000");

                startConnectTask(FindConnectWifiActivity.this);
            }
        });
    }

    public final void loadSavedIpPort() {
        String[] savedIpPort = getSavedIpPort().split(":");
        String savedIp = savedIpPort[0];
        String savedPort = savedIpPort[1];

        ipAddressEdit.setText(savedIp);
        portEdit.setText(savedPort);
    }

    public final String getSavedIpPort() {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        String defaultIpPort = "192.168.0.10:35000";
        return sharedPreferences.getString("strIpPort", defaultIpPort);
    }

    public void saveIpPort(String ipPort) {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("strIpPort", ipPort);
        // commit writes synchronously on the calling thread, which is the UI thread here.
        editor.commit();
    }

    public final void connectToDevice() {
        progressDialog.show();
        // A new single-thread executor is created for each attempt, and it runs one task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so the result handling that finishes the activity runs on the
        // UI thread.
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] ipPort = getSavedIpPortOf(FindConnectWifiActivity.this).split(":");
                    String ipAddress = ipPort[0];
                    String portString = ipPort[1];
                    // Stays 0 if the port text is not a number, and the connection attempt then
                    // uses port 0.
                    int portNumber = 0;
                    try {
                        portNumber = Integer.parseInt(portString.trim());
                    } catch (NumberFormatException nfe) {
                        Log.e("Could not parse ", nfe.toString());
                    }

                    // The caller drops any earlier connection once this screen returns, so it is
                    // closed before the new one replaces it.
                    if (socket != null) {
                        socket.close();
                    }
                    // Resolves the host and connects on this worker thread, blocking until it
                    // succeeds or throws.
                    socket = new Socket(ipAddress, portNumber);
                    sendCommand("ATI");
                    String response = readResponse();
                    // Only a reply of 11 or more characters counts as connected, counted after
                    // spaces are dropped and with carriage returns included. Example: a
                    // 12-character reply passes, while a 3-character one or the "" from a read
                    // error fails.
                    String isConnected = response.length() > 10 ? "true" : "false";
                    if (!isConnected.equalsIgnoreCase("true")) {
                        // The failed socket is closed, but the static field still refers to it.
                        socket.close();
                    }
                    postResult(isConnected);
                } catch (Exception ex) {
                    // Any exception, such as an unreachable or refusing host, ends here and is
                    // reported as a failure.
                    Log.e("Error connectTask:", ex.toString());
                    if (executor != null) {
                        executor.shutdown();
                        getProgressDialog(FindConnectWifiActivity.this).cancel();
                        postResult("false");
                    }
                }
            }

            // The outcome travels as the string "true" or "false"; either branch finishes the
            // screen.
            private void postResult(final String isConnected) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isConnected.equalsIgnoreCase("true")) {
                            onConnectSuccess(FindConnectWifiActivity.this);
                        } else {
                            onConnectFailure(FindConnectWifiActivity.this);
                        }

                        // The dialog is cancelled after the finish call, so it is dismissed on
                        // both paths.
                        getProgressDialog(FindConnectWifiActivity.this).cancel();
                    }
                });
            }
        });
        // The worker thread ends once the attempt is done.
        executor.shutdown();
    }

    /**
     * Both results carry an empty Intent; this screen returns no address, unlike the Bluetooth
     * one.
     */
    public final void cancelAndFinish() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    public final void finishWithSuccess() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }
}
