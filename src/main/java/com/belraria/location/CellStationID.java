package com.belraria.location;

import java.util.ArrayList;

/**
 * The cell a fix was taken in, and the cell lists that the modem reports.
 */
public class CellStationID {

    private final CellInfo cell;

    public CellStationID(CellInfo cell) {
        this.cell = cell;
    }

    /**
     * True when a serving cell is known.
     */
    public boolean isOk() {
        return cell != null && cell.cellId > 0;
    }

    /**
     * The cells around, the serving cell first.
     */
    public static class CellList {
        public ArrayList<CellInfo> cellInfo = new ArrayList<CellInfo>();
    }

    public static class CellInfo {
        public int cellId;
        public int lac;
        public int mcc;
        public int mnc;
        public int signalStrength;
        public int radiotype;
    }
}
