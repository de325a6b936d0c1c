package mud;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in MUD server, not a game: it listens on a port of this machine, greets each client with
 * one line, sends back every line it receives and closes the connection on "quit". The tests start
 * it; to try the app by hand: java stubs/server/mud/StandInMud.java [port]
 */
public class StandInMud implements Closeable {

    public static final String GREETING = "Bem-vindo ao MUD de teste";

    private final ServerSocket server;

    public StandInMud(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::acceptClients).start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void acceptClients() {
        try {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException e) {
            // the server was closed
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1)) {
            String line = GREETING;
            do {
                out.write(line + "\r\n");
                out.flush();
            } while ((line = in.readLine()) != null && !line.equals("quit"));
        } catch (IOException e) {
            // the client went away
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        StandInMud mud = new StandInMud(args.length > 0 ? Integer.parseInt(args[0]) : 4000);
        System.out.println("MUD de teste ouvindo em " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mud.getPort());
    }
}
