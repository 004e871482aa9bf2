// The host's part, the start: puts the location service on the stand-in bus with the device, modem
// and location server stand-ins, makes the GMapFix database (setting gmapfix.db, here default
// gmapfix.db) from fixdata.sql when it is missing, and reads typed lines from standard input, one
// call a line:
//   [APPID] luna://com.belraria.location/METHOD {json}
//   cancel TOKEN
//   til CMD ARG...        (til connect, til disconnect: the modem link comes back, drops)
// The Nth call typed has the token METHOD#N; every answer is printed behind it. At the end of input
// it waits for the single-fix requests still waiting, then quits.
package com.belraria.host;

import com.belraria.location.LocationCache;
import com.belraria.location.LocationService;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.telephony.TilModem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Host {
    private static final Pattern CALL = Pattern.compile("(?:\\[?([^\\s\\]]+)\\]?\\s+)?luna://com\\.belraria\\.location/(\\w+)\\s*(.*)");

    /** Starts the service; the modem and the location server show what they receive on trace. */
    public static LocationService start(Consumer<String> trace) throws Exception {
        if (System.getProperty("gmapfix.db") == null) {
            System.setProperty("gmapfix.db", "gmapfix.db");
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + System.getProperty("gmapfix.db"));
                InputStream schema = Host.class.getResourceAsStream("/fixdata.sql")) {
            c.createStatement().executeUpdate(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
        LunaServiceThread.connect(LocationServer.URI, new LocationServer(trace));
        LunaServiceThread.connect("luna://", new Devices());
        TilModem.install(new TilModem(trace));
        LocationService service = new LocationService();
        service.start();
        service.awaitStarted();
        return service;
    }

    /** A message from the modem: CMD ARG..., or connect / disconnect for the link. */
    public static void til(LocationService service, String... cmdAndArgs) {
        synchronized (service) {
            if (cmdAndArgs[0].equals("connect") || cmdAndArgs[0].equals("disconnect")) {
                TilModem.getInstance().link(cmdAndArgs[0].equals("connect"));
            } else {
                TilModem.getInstance().notify(cmdAndArgs);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        LocationService service = start(System.out::println);
        Map<String, ServiceMessage> calls = new HashMap<String, ServiceMessage>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.trim().split("\\s+");
            Matcher call = CALL.matcher(line.trim());
            try {
                if (words[0].equals("cancel") && words.length == 2 && calls.containsKey(words[1])) {
                    service.cancel(calls.get(words[1]));
                } else if (words[0].equals("til") && words.length > 1) {
                    til(service, Arrays.copyOfRange(words, 1, words.length));
                } else if (call.matches()) {
                    String token = call.group(2) + "#" + (calls.size() + 1);
                    JSONObject payload = new JSONObject(call.group(3).isEmpty() ? "{}" : call.group(3));
                    if (payload.optBoolean("subscribe")) {
                        System.out.println(token + " subscribed");
                    }
                    calls.put(token, service.call(call.group(1), call.group(2), payload, reply -> System.out.println(token + " " + reply)));
                } else if (!line.isBlank()) {
                    System.out.println("? " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("? " + e.getMessage());
            }
        }
        while (!LocationCache.getInstance().getPositionOservers().isEmpty()) {
            Thread.sleep(100);
        }
        service.quit();
        service.join();
        System.exit(0);
    }
}
