// Stand-in for the modem behind the telephony interface layer (TIL) link. It takes the location
// service's commands (location privacy, GPS start and stop, GPS logging, assistance data, MT-fix
// answers) and shows each on the trace, reports the cells of the device file (Devices) for
// tel.getcellinfo, and passes typed unsolicited messages and link events to the connected side.
package com.belraria.telephony;

import com.belraria.host.Devices;
import com.belraria.luna.textipc.PalmIpcMessage;
import com.belraria.luna.textipc.TextIpcMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class TilModem {
    private static TilModem instance = new TilModem(line -> { });

    private final Consumer<String> trace;
    private String locationPrivacy = "none";
    private Consumer<TextIpcMessage> responses = msg -> { };
    private Consumer<TextIpcMessage> notifications = msg -> { };

    public TilModem(Consumer<String> trace) {
        this.trace = trace;
    }

    public static synchronized TilModem getInstance() {
        return instance;
    }

    public static synchronized void install(TilModem modem) {
        instance = modem;
    }

    /** Opens the link: link events go to responses, unsolicited messages to notifications. */
    public void connect(Consumer<TextIpcMessage> responses, Consumer<TextIpcMessage> notifications) {
        this.responses = responses;
        this.notifications = notifications;
        link(true);
    }

    public void link(boolean up) {
        responses.accept(new TextIpcMessage(up ? PalmIpcMessage.Type.ConnectMessage : PalmIpcMessage.Type.DisconnectMessage, null));
    }

    public void notify(String[] cmdAndArgs) {
        notifications.accept(new TextIpcMessage(PalmIpcMessage.Type.TextMessage, cmdAndArgs));
    }

    /** The reply: the command, "success", then the values asked for. */
    public String[] send(String cmd, String[] args) {
        List<String> reply = new ArrayList<String>(List.of(cmd, "success"));
        if (cmd.equals("tel.getlocationprivacy")) {
            reply.add(locationPrivacy);
        } else if (cmd.equals("tel.getcellinfo")) {
            JSONArray cells = Devices.read().getJSONObject("modem").getJSONArray("cells");
            for (int i = 0; i < cells.length(); i++) {
                JSONObject c = cells.getJSONObject(i);
                reply.add(c.getInt("mcc") + "," + c.getInt("mnc") + "," + c.getInt("lac") + "," + c.getInt("cellId") + ","
                        + c.getInt("signalStrength") + "," + c.getInt("radiotype"));
            }
        } else {
            if (cmd.equals("tel.setlocationprivacy")) {
                locationPrivacy = args[0];
            }
            trace.accept(("modem: " + cmd + " " + String.join(" ", args)).trim());
        }
        return reply.toArray(new String[0]);
    }
}
