// Stand-in for the luna text IPC binding's TextIpcMessage: a link event, or a command and its
// arguments as text (getMessageArgs()[0] is the command; null for link events).
package com.belraria.luna.textipc;

import com.belraria.luna.message.Message;

public class TextIpcMessage extends PalmIpcMessage implements Message<String[]> {
    private final String[] args;

    public TextIpcMessage(Type type, String[] args) {
        super(type);
        this.args = args;
    }

    public String[] getMessageArgs() {
        return args;
    }

    public String[] getPayload() {
        return args;
    }
}
