// Stand-in for the platform's ServiceLogger, on java.util.logging. The setting location.log names a
// log file (default: standard error), location.logLevel the level (default WARNING).
package com.belraria.oasis.util;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ServiceLogger {
    private static final Logger root = Logger.getLogger("com.belraria");

    static {
        Level level = Level.parse(System.getProperty("location.logLevel", "WARNING"));
        String file = System.getProperty("location.log");
        Handler handler;
        try {
            handler = file == null ? new ConsoleHandler() : new FileHandler(file, true);
        } catch (IOException e) {
            handler = new ConsoleHandler();
        }
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(level);
        root.setUseParentHandlers(false);
        root.addHandler(handler);
        root.setLevel(level);
    }

    private final Logger log;

    public ServiceLogger(String name) {
        log = Logger.getLogger(name);
    }

    public void finest(String message) {
        log.finest(message);
    }

    public void fine(String message) {
        log.fine(message);
    }

    public void info(String message) {
        log.info(message);
    }

    public void warning(String message) {
        log.warning(message);
    }

    public void warning(String message, Throwable e) {
        log.log(Level.WARNING, message, e);
    }

    public void severe(String message, Throwable e) {
        log.log(Level.SEVERE, message, e);
    }
}
