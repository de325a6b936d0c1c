package com.ixbevel.jfmud.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serviço que mantém a conexão TCP com o MUD e avisa os ouvintes, na thread principal, do que acontece nela.
 */
public class ConnectionService extends Service {

    public class ConnectionBinder extends Binder {
        public ConnectionService getService() {
            return ConnectionService.this;
        }
    }

    /**
     * getService() returns this same instance, so every binder handed out leads to one shared
     * connection.
     */
    private final IBinder binder = new ConnectionBinder();
    /**
     * Copy-on-write because listeners may be added or removed while a notify loop iterates on the
     * main thread. Each loop walks a snapshot, so a listener that removes itself inside a callback
     * does not break the loop.
     */
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();

    /**
     * Os comandos são escritos nesta thread, um de cada vez e na ordem em que foram enviados
     */
    private final ExecutorService writerThread = Executors.newSingleThreadExecutor();

    private String server;
    private int port;
    private String loginCommands;

    /**
     * A activity em cuja thread principal os ouvintes são chamados
     */
    private Activity activity;
    /**
     * Volatile because the connect thread sets socket and writer, the writer thread reads them,
     * and disconnect() clears them from the caller's thread.
     */
    private volatile Socket socket;
    private volatile Writer writer;

    @Override
    public IBinder onBind(Intent intent) {
        // The connection settings come only from the bind intent. A missing port falls back to
        // 4000, and a missing loginCommands stays null, which connect() skips.
        server = intent.getStringExtra("com.ixbevel.jfmud.server");
        port = intent.getIntExtra("com.ixbevel.jfmud.port", 4000);
        loginCommands = intent.getStringExtra("com.ixbevel.jfmud.loginCommands");
        return binder;
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Conecta no servidor fora da thread principal, envia os comandos de login e passa cada linha recebida aos ouvintes.
     *
     * @param activity A activity em cuja thread principal os ouvintes serão chamados
     */
    public void connect(Activity activity) {
        // Set before the thread starts, because every notification goes through this activity.
        this.activity = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader in;
                try {
                    socket = new Socket(server, port);
                    // ISO-8859-1 maps each byte to exactly one char and back, so no byte from the
                    // server fails to decode.
                    writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    notifyError("Não consegui conectar em " + server + ":" + port, e);
                    return;
                }
                // Listeners hear onConnected before any login command is queued. The commands then
                // go through the writer thread, so they leave in order and ahead of any later
                // send().
                notifyConnected();
                if (loginCommands != null) {
                    // Splits on \n or \r\n and skips empty lines. "nome\n\nsenha" sends two
                    // commands: "nome" and "senha".
                    for (String command : loginCommands.split("\\r?\\n")) {
                        if (!command.isEmpty()) send(command);
                    }
                }
                // Blocks this thread until the server closes the stream or a read fails.
                read(socket, in);
            }
        }).start();
    }

    /**
     * The socket comes in as a parameter so the isClosed() checks still test the socket being read
     * after disconnect() nulls the field. A close by disconnect() ends quietly. A close by the
     * server gives onDisconnected, and a read failure gives onError.
     */
    private void read(Socket socket, BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                notifyMessage(line);
            }
        } catch (IOException e) {
            // a conexão fechada pelo disconnect() não é um erro
            if (!socket.isClosed()) notifyError("Erro ao ler do servidor", e);
            return;
        }
        if (!socket.isClosed()) notifyDisconnected();
    }

    /**
     * Envia um comando para o servidor, seguido do fim de linha, fora da thread principal
     */
    public void send(final String cmd) {
        writerThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Before connecting or after disconnect() the writer is null, which is
                    // reported through onError instead of being written.
                    if (writer == null) throw new IOException("Sem conexão");
                    // Each command ends with CRLF, one command per line.
                    writer.write(cmd + "\r\n");
                    writer.flush();
                } catch (IOException e) {
                    notifyError("Não consegui enviar o comando " + cmd, e);
                }
            }
        });
    }

    /**
     * Fecha a conexão sem avisar os ouvintes
     */
    public void disconnect() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // fechando de qualquer jeito
        }
        // With the fields cleared, later send() calls report "Sem conexão". The reading thread
        // keeps its own socket reference and stops on the close.
        socket = null;
        writer = null;
    }

    private void notifyConnected() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener listener : listeners) listener.onConnected(ConnectionService.this);
            }
        });
    }

    private void notifyMessage(final String text) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener listener : listeners) listener.onMessage(text, ConnectionService.this);
            }
        });
    }

    private void notifyError(final String message, final Exception e) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener listener : listeners) listener.onError(message, e);
            }
        });
    }

    private void notifyDisconnected() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener listener : listeners) listener.onDisconnected(ConnectionService.this);
            }
        });
    }

    /**
     * runOnUiThread runs the action at once when already on the main thread, and posts it
     * otherwise.
     */
    private void runOnMainThread(Runnable action) {
        activity.runOnUiThread(action);
    }
}
