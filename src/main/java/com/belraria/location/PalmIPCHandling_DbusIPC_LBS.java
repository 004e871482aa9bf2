package com.belraria.location;

import com.belraria.luna.textipc.PalmIpcMessage;
import com.belraria.luna.textipc.TextIpcMessage;
import com.belraria.telephony.TilModem;

/**
 * The service's link to the modem through the telephony interface layer: commands go out with
 * sendSync; link events come back to LocationService.IpcRelayResponse and unsolicited modem
 * messages to LocationService.IpcRelayNotification.
 */
public class PalmIPCHandling_DbusIPC_LBS {

    public boolean ipcConnected = false;

    private final LocationService service;

    public PalmIPCHandling_DbusIPC_LBS(LocationService service) {
        this.service = service;
    }

    public void ipcInit() {
        TilModem.getInstance().connect(this::relayResponse, this::relayNotification);
    }

    private void relayResponse(TextIpcMessage msg) {
        synchronized (service) {
            ipcConnected = msg.getType() != PalmIpcMessage.Type.DisconnectMessage;
            service.IpcRelayResponse(msg);
        }
    }

    private void relayNotification(TextIpcMessage msg) {
        synchronized (service) {
            service.IpcRelayNotification(msg);
        }
    }

    /**
     * Returns the modem's reply: [0] the command, [1] the status ("success"), then the values; null
     * while the link is down.
     */
    public String[] sendSync(String cmd, String[] args) {
        if (!ipcConnected) {
            return null;
        }
        return TilModem.getInstance().send(cmd, args);
    }
}
