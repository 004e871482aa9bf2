// Stand-in for the platform's ZoneLogger: a logger for one part (zone) of a service, beside the
// service's own ServiceLogger.
package com.belraria.oasis.util;

public class ZoneLogger extends ServiceLogger {
    public ZoneLogger(ServiceLogger serviceLogger, String zone) {
        super(zone);
    }
}
