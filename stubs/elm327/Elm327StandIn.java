/*
 * Answers each command without echoing it back, unlike a real ELM327, which echoes by default
 * until ATE0; ATZ here returns the banner but resets no setting.
 */
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for an ELM327 OBD-II adapter, which is a device and is not rebuilt: it reads each
 * command up to '\r' and answers it as an adapter with no car behind it does, each reply ending in
 * "\r\r>". It listens on a loopback TCP port (Wi-Fi adapters), or serves a given pair of streams
 * (a Bluetooth socket's). Start it with: java -cp target/classes elm327.Elm327StandIn [port]
 */
public class Elm327StandIn {
    public final ServerSocket server;

    public Elm327StandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket client = server.accept();
                        serveInBackground(client.getInputStream(), client.getOutputStream());
                    }
                } catch (IOException closed) {
                    // The server socket was closed.
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public static String answer(String command) {
        String c = command.replace(" ", "").toUpperCase();
        if (c.equals("ATI") || c.equals("ATZ")) return "ELM327 v1.5";
        if (c.startsWith("AT")) return "OK";
        if (c.matches("([0-9A-F]{2})+")) return "NO DATA";
        return "?";
    }

    public static void serveInBackground(final InputStream in, final OutputStream out) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder command = new StringBuilder();
                    int b;
                    while ((b = in.read()) != -1) {
                        if (b != '\r') {
                            command.append((char) b);
                            continue;
                        }
                        out.write((answer(command.toString().trim()) + "\r\r>").getBytes());
                        out.flush();
                        command.setLength(0);
                    }
                } catch (IOException closed) {
                    // The app closed its end.
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        Elm327StandIn standIn = new Elm327StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 35000);
        System.out.println("ELM327 stand-in listening on 127.0.0.1:" + standIn.getPort());
        Thread.currentThread().join();
    }
}
