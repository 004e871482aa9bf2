// Stand-in for the luna bus binding's Message: anything that carries a payload to a handler.
package com.belraria.luna.message;

public interface Message<T> {
    T getPayload();
}
