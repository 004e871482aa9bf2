/*
 * Builds a new location service for each test, the way the host starts it, and records what comes
 * back. The static block makes one temp directory and points the GMapFix database setting at it.
 * Each constructor writes a new preferences file and edited copies of the device and
 * location-server JSON files there, sets their system properties, then starts the service. Answers
 * to each call collect on a Call, and lines reported by the modem and location server collect in
 * trace; both lists are changed only under the trace lock, since answers arrive on service
 * threads. start may be called again to restart on the same files.
 */
package com.belraria.location;

import com.belraria.host.Host;
import com.belraria.luna.service.ServiceMessage;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Starts the service as the host does, on files of its own, and keeps what it answers and what the
 * modem and the location server receive.
 */
class Harness {
    /**
     * Created once when the class loads, so every harness in the JVM writes its files here and
     * shares one GMapFix database.
     */
    static final Path DIR;

    static {
        try {
            DIR = Files.createTempDirectory("location-test");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Set before any Host.start, so the host's fallback of gmapfix.db in the working directory
        // is never used by tests.
        System.setProperty("gmapfix.db", DIR.resolve("gmapfix.db").toString());
    }

    /**
     * Lines from the modem and location server in arrival order; tests clear it to look only at
     * what follows.
     */
    final List<String> trace = new ArrayList<String>();
    LocationService service;

    /** One call, and every answer it got. */
    class Call {
        final List<JSONObject> answers = new ArrayList<JSONObject>();
        ServiceMessage msg;

        /**
         * Locks trace rather than answers because the reply callback adds under that same lock.
         */
        JSONObject last() {
            synchronized (trace) {
                return answers.isEmpty() ? null : answers.get(answers.size() - 1);
            }
        }
    }

    Harness() throws Exception {
        this(device -> { }, server -> { });
    }

    Harness(Consumer<JSONObject> device, Consumer<JSONObject> server) throws Exception {
        // A fresh preferences file per harness keeps stored settings from leaking between tests; a
        // later start reuses this file.
        Path prefs = Files.createTempFile(DIR, "prefs", ".db");
        System.setProperty("location.db", prefs.toString());
        edit("stubs/device.json", "location.device", device);
        edit("stubs/location-server.json", "location.serverData", server);
        start();
    }

    /** Writes a changed copy of a stand-in's file and points its setting at it. */
    void edit(String file, String setting, Consumer<JSONObject> change) throws IOException {
        // The path is relative to the working directory.
        JSONObject json = new JSONObject(Files.readString(Path.of(file)));
        change.accept(json);
        Path copy = Files.createTempFile(DIR, "stub", ".json");
        Files.writeString(copy, json.toString());
        // The device side reads the file named by its setting on each request, so an edit made
        // while the service runs is picked up without a restart.
        System.setProperty(setting, copy.toString());
    }

    void start() throws Exception {
        // The running engines and service are stopped before the singletons are cleared, so
        // nothing from the old service keeps running beside the new one.
        if (service != null) {
            QueryDataEngine.getInstance().stop();
            LBSServiceImpl.getInstance().timer.cancel();
            service.quit();
            service.join();
        }
        // Nulls each class's static instance field so no object of the previous service remains in
        // them.
        for (Class<?> c : new Class<?>[] { LocationService.class, LocationCache.class, QueryCache.class,
                LBSServiceImpl.class, QueryDataEngine.class, GPSDataEngine.class, UploadDataEngine.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        service = Host.start(line -> {
            synchronized (trace) {
                trace.add(line);
            }
        });
    }

    Call call(String appId, String method, String payload) {
        Call call = new Call();
        // Each reply string is parsed and kept, so Call.last stays null while a request is still
        // waiting.
        call.msg = service.call(appId, method, new JSONObject(payload), reply -> {
            synchronized (trace) {
                call.answers.add(new JSONObject(reply));
            }
        });
        return call;
    }

    Call call(String method, String payload) {
        return call(null, method, payload);
    }

    void til(String... cmdAndArgs) {
        Host.til(service, cmdAndArgs);
    }

    boolean traced(String line) {
        synchronized (trace) {
            return trace.contains(line);
        }
    }

    /**
     * Runs fixdata.sql first so the fixdata table exists, then inserts or replaces one row of
     * longitude and latitude offsets for lockey; ServiceTest calls it before building its Harness.
     */
    static void fixdata(int lockey, double offsetLng, double offsetLat) throws SQLException, IOException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + System.getProperty("gmapfix.db"))) {
            c.createStatement().executeUpdate(new String(Harness.class.getResourceAsStream("/fixdata.sql").readAllBytes()));
            PreparedStatement insert = c.prepareStatement("INSERT OR REPLACE INTO fixdata VALUES (?, ?, ?)");
            insert.setInt(1, lockey);
            insert.setDouble(2, offsetLng);
            insert.setDouble(3, offsetLat);
            insert.executeUpdate();
        }
    }
}
