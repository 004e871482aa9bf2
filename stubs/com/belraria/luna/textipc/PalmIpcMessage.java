// Stand-in for the luna text IPC binding's PalmIpcMessage: a message on the modem link, with its kind.
package com.belraria.luna.textipc;

public abstract class PalmIpcMessage {
    public enum Type { ConnectMessage, DisconnectMessage, TextMessage }

    private final Type type;

    protected PalmIpcMessage(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
