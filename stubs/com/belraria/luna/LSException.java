// Stand-in for the luna bus binding's LSException: a failure to answer or send a bus message.
package com.belraria.luna;

public class LSException extends Exception {
    public LSException(String message) {
        super(message);
    }
}
