// Stand-in for the device services that the location service calls on the bus (connection manager,
// wifi, carrier network settings, telephony, power) and for the cells that the modem reports: each
// answer is the entry under its URI in one JSON file, named by the setting location.device (default
// stubs/device.json) and read on each request. An AP list gets the time of the request as its
// timestamp.
package com.belraria.host;

import com.belraria.luna.service.LunaServiceThread;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

public class Devices implements LunaServiceThread.RemoteService {
    public static JSONObject read() {
        return read("location.device", "stubs/device.json");
    }

    /** The JSON file named by setting, or file by default. */
    static JSONObject read(String setting, String file) {
        try {
            return new JSONObject(Files.readString(Path.of(System.getProperty(setting, file))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String call(String uri, JSONObject payload) {
        JSONObject reply = read().optJSONObject(uri);
        if (reply == null) {
            return null;
        }
        if (uri.endsWith("/getaplist")) {
            reply.put("timestamp", System.currentTimeMillis() / 1000.0);
        }
        return reply.toString();
    }
}
