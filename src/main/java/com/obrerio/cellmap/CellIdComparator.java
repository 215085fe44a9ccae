/*
 * Orders CellInfo2 objects by ascending cellId using the difference of the two ids; any argument
 * that is not a CellInfo2 makes the cast throw.
 */
package com.obrerio.cellmap;

import java.util.Comparator;

class CellIdComparator implements Comparator<Object> {

    @Override
    public int compare(Object object1, Object object2) {
        return compareIds((CellInfo2) object1, (CellInfo2) object2);
    }

    public int compareIds(CellInfo2 cellInfo1, CellInfo2 cellInfo2) {
        return cellInfo1.cellId - cellInfo2.cellId;
    }
}
