/*
 * Asks the modem for its cell list over the IPC link and parses each reported cell into a
 * CellInfo, keeping the modem's order.
 */
package com.belraria.location;

/**
 * Reads the cells that the modem reports.
 */
public class LocationUtility {

    public static final String CMD_GET_CELL_INFO = "tel.getcellinfo";

    private static LocationUtility instance = null;

    public static synchronized LocationUtility getLocationUtilityInterface() {
        if (instance == null) {
            instance = new LocationUtility();
        }
        return instance;
    }

    /**
     * The cells the modem reports now, the serving cell first, each as
     * "mcc,mnc,lac,cellId,signalStrength,radiotype"; null when it reports none.
     */
    public CellStationID.CellList getCellList() {
        String[] reply = LocationService.getIpcInstance().sendSync(CMD_GET_CELL_INFO, new String[] {});
        // A usable reply needs the command, a "success" status and at least one cell entry; a down
        // link makes sendSync return null, and so this returns null too.
        if (reply == null || reply.length < 3 || !"success".equals(reply[1])) {
            return null;
        }
        CellStationID.CellList list = new CellStationID.CellList();
        for (int i = 2; i < reply.length; i++) {
            // An entry such as "310,260,1234,5678,-70,2" fills mcc 310, mnc 260, lac 1234, cellId
            // 5678, signal -70 and radiotype 2; fewer than six fields or a non-number throws.
            String[] v = reply[i].split(",");
            CellStationID.CellInfo cell = new CellStationID.CellInfo();
            cell.mcc = Integer.parseInt(v[0]);
            cell.mnc = Integer.parseInt(v[1]);
            cell.lac = Integer.parseInt(v[2]);
            cell.cellId = Integer.parseInt(v[3]);
            cell.signalStrength = Integer.parseInt(v[4]);
            cell.radiotype = Integer.parseInt(v[5]);
            list.cellInfo.add(cell);
        }
        return list;
    }
}
