package com.ixbevel.jfmud.service;

/**
 * Recebe os eventos da conexão com o MUD, sempre na thread principal.
 */
public interface ConnectionListener {

    void onConnected(ConnectionService source);

    void onMessage(String text, ConnectionService source);

    /**
     * e is the IOException from connecting, reading or writing.
     */
    void onError(String message, Exception e);

    void onDisconnected(ConnectionService source);
}
