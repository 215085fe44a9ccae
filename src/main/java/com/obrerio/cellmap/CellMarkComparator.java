/*
 * Orders CellInfo2 objects so unmarked cells sort before marked ones, by subtracting the marked
 * flags taken as 0 or 1.
 */
package com.obrerio.cellmap;

import java.util.Comparator;

class CellMarkComparator implements Comparator<Object> {

    @Override
    public int compare(Object object1, Object object2) {
        return compareFlag((CellInfo2) object1, (CellInfo2) object2);
    }

    public int compareFlag(CellInfo2 cellInfo1, CellInfo2 cellInfo2) {
        return (cellInfo1.marked ? 1 : 0) - (cellInfo2.marked ? 1 : 0);
    }
}
