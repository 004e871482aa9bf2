// Stand-in for the luna bus binding's SimpleMessage: a message holding one payload object.
package com.belraria.luna.message;

public class SimpleMessage<T> implements Message<T> {
    private final T payload;

    public SimpleMessage(T payload) {
        this.payload = payload;
    }

    public T getPayload() {
        return payload;
    }
}
