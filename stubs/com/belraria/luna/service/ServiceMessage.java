// Stand-in for the luna bus binding's ServiceMessage: one call on the bus, its JSON payload (the same
// object on every getJSONPayload()), the calling application, and the way back to the caller.
package com.belraria.luna.service;

import com.belraria.luna.LSException;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONObject;

public class ServiceMessage {
    private static final AtomicLong ids = new AtomicLong();

    private final String id = String.valueOf(ids.incrementAndGet());
    private final String applicationId;
    private final String method;
    private final JSONObject payload;
    private final Consumer<String> caller;

    public ServiceMessage(String applicationId, String method, JSONObject payload, Consumer<String> caller) {
        this.applicationId = applicationId;
        this.method = method;
        this.payload = payload;
        this.caller = caller;
    }

    public JSONObject getJSONPayload() {
        return payload;
    }

    public String getApplicationID() {
        return applicationId;
    }

    public String getMethod() {
        return method;
    }

    public String getId() {
        return id;
    }

    public void respond(String reply) throws LSException {
        if (caller == null) {
            throw new LSException("nobody waits for an answer to " + method);
        }
        caller.accept(reply);
    }

    public void respondTrue() throws LSException {
        respond("{\"returnValue\":true}");
    }
}
