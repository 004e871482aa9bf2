// Stand-in for the luna bus binding's MessageReceipt: the handle of a message sent to another service.
// The stand-in bus hands each reply over while the message is sent, so cancel() has nothing left to stop.
package com.belraria.luna.service;

public class MessageReceipt {
    public void cancel() {
    }
}
