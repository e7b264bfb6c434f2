/*
 * Keeps the terminal's connection state. The Bluetooth and Wi-Fi buttons open picker screens for a
 * result, and onActivityResult records in transport which picker succeeded. Send passes the
 * trimmed command to that picker class's static send and read methods on one background thread,
 * then appends the reply on the main looper. A failed pick clears transport, so sends are refused
 * with a toast until a new connection succeeds.
 */
package command.terminal.elm327.oht.elmterminalcommand;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Launcher: opens the guide, connects to the adapter by Bluetooth or Wi-Fi, and sends each typed
 * command through the connected transport, showing the adapter's reply.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The request codes also serve as the transport marker kept in transport, so both must stay
     * nonzero and distinct.
     */
    public static final int REQUEST_BLUETOOTH = 10;
    public static final int REQUEST_WIFI = 11;
    public TextView statusText;
    public TextView responseText;
    public EditText commandEdit;
    // The request code of the transport that is connected, 0 while none is.
    public int transport;
    /**
     * A single thread means a second Send waits until the first command's reply is read, so
     * replies never interleave.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.txtStatus);
        responseText = findViewById(R.id.txtResponse);
        commandEdit = findViewById(R.id.edCommand);
        for (int id : new int[]{R.id.btnGuide, R.id.btnBluetooth, R.id.btnWifi, R.id.btnSend}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnGuide:
                startActivity(new Intent(this, GuideActivity.class));
                break;
            case R.id.btnBluetooth:
                startActivityForResult(new Intent(this, FindConnectActivity.class), REQUEST_BLUETOOTH);
                break;
            case R.id.btnWifi:
                startActivityForResult(new Intent(this, FindConnectWifiActivity.class), REQUEST_WIFI);
                break;
            case R.id.btnSend:
                sendTypedCommand();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as RESULT_CANCELED from a back press or a failed connect, drops
        // the connection, even one made earlier.
        if (resultCode == RESULT_OK) {
            transport = requestCode;
            // With no macAddress extra the status is the connected string alone; with one it
            // follows after a space, as in "Connected 00:11:22:33:44:55".
            String macAddress = data == null ? null : data.getStringExtra("macAddress");
            statusText.setText(getString(R.string.connected) + (macAddress == null ? "" : " " + macAddress));
        } else {
            transport = 0;
            statusText.setText(R.string.not_connected);
        }
    }

    public final void sendTypedCommand() {
        final String command = commandEdit.getText().toString().trim();
        if (transport == 0 || command.isEmpty()) {
            Toast.makeText(this, transport == 0 ? "Please! Connect to the adapter first." : "Please! Type a command.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Copied so the background task uses the transport chosen at tap time, even if a later
        // result changes the field.
        final int via = transport;
        // Socket work runs off the main thread; the reply is shown on it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String reply;
                try {
                    if (via == REQUEST_BLUETOOTH) {
                        FindConnectActivity.sendCommand(command);
                        reply = FindConnectActivity.readRawResponse();
                    } else {
                        FindConnectWifiActivity.sendCommand(command);
                        reply = FindConnectWifiActivity.readResponse();
                    }
                } catch (IOException e) {
                    // A failed send or read is shown as the exception's text in place of a reply.
                    reply = e.toString();
                }
                // Carriage returns become newlines and the ends are trimmed, so for ATI a reply
                // "ELM327v1.5\r\r" gives "> ATI\nELM327v1.5\n".
                final String line = "> " + command + "\n" + reply.replace('\r', '\n').trim() + "\n";
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseText.append(line);
                    }
                });
            }
        });
    }
}
