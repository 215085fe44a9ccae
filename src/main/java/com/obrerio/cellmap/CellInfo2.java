/*
 * Holds one observed mobile cell: its identifiers, radio type, signal strength, timestamp, map
 * position and UI flags. It moves between Android components as a Parcelable, so writeToParcel and
 * readFromParcel must handle the same fields in the same order. Helper methods turn the raw values
 * into a display category, a type name, a map LatLng and a translucent marker colour.
 */
package com.obrerio.cellmap;

import static android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT;
import static android.telephony.TelephonyManager.NETWORK_TYPE_CDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IDEN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

class CellInfo2 implements Parcelable {

    /**
     * The Parcelable contract requires this; createFromParcel rebuilds an instance through the
     * Parcel constructor.
     */
    public static final Creator<CellInfo2> CREATOR = new Creator<CellInfo2>() {
        @Override
        public CellInfo2 createFromParcel(Parcel in) {
            return new CellInfo2(in);
        }

        @Override
        public CellInfo2[] newArray(int size) {
            return new CellInfo2[size];
        }
    };
    /**
     * Only TRUE counts as enabled in isEnabled, so UNKNOWN and FAILED behave like FALSE there.
     */
    TriState state = TriState.FALSE;
    boolean active = false;
    boolean marked = false;
    /**
     * This flag is not written to the parcel, so after a round trip it is back to false.
     */
    boolean ignored = false;
    int cellId;
    int locationAreaCode;
    int mobileCountryCode;
    int mobileNetworkCode;
    int primaryScramblingCode;
    int strength;
    int radioType;
    /**
     * Latitude and longitude stay 0.0 until something else assigns them, and toLatLng reads 0,0 as
     * no position.
     */
    double latitude;
    double longitude;
    long timestamp;

    /**
     * State, the three flags and the coordinates keep their field defaults here.
     */
    CellInfo2(int cellId, int locationAreaCode, int mobileCountryCode, int mobileNetworkCode,
              int primaryScramblingCode, int radioType, int strength, long timestamp) {
        this.cellId = cellId;
        this.locationAreaCode = locationAreaCode;
        this.mobileCountryCode = mobileCountryCode;
        this.mobileNetworkCode = mobileNetworkCode;
        this.primaryScramblingCode = primaryScramblingCode;
        this.strength = strength;
        this.timestamp = timestamp;
        this.radioType = radioType;
    }

    CellInfo2(Parcel in) {
        super();
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(cellId);
        parcel.writeInt(locationAreaCode);
        parcel.writeInt(mobileCountryCode);
        parcel.writeInt(mobileNetworkCode);
        parcel.writeInt(primaryScramblingCode);
        parcel.writeInt(radioType);
        // TriState is stored as its int value and read back as an index into values(). That works
        // because each constant's value equals its ordinal, and any new constant must keep that
        // match.
        parcel.writeInt(state.getValue());
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        // Booleans go out as 1 or 0, and readFromParcel treats any nonzero value as true.
        parcel.writeInt(active ? 1 : 0);
        parcel.writeInt(marked ? 1 : 0);
        parcel.writeInt(strength);
        parcel.writeLong(timestamp);
    }

    private void readFromParcel(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them, or every later field
        // shifts.
        cellId = in.readInt();
        locationAreaCode = in.readInt();
        mobileCountryCode = in.readInt();
        mobileNetworkCode = in.readInt();
        primaryScramblingCode = in.readInt();
        radioType = in.readInt();
        // A stored value outside 0 to 3 makes this index lookup throw
        // ArrayIndexOutOfBoundsException.
        state = TriState.values()[in.readInt()];
        latitude = in.readDouble();
        longitude = in.readDouble();
        active = in.readInt() != 0;
        marked = in.readInt() != 0;
        strength = in.readInt();
        timestamp = in.readLong();
    }

    /**
     * Buckets the TelephonyManager network type. GPRS and EDGE give 0; the listed UMTS, HSPA,
     * eHRPD, CDMA, EVDO, 1xRTT and iDEN types give 1; LTE gives 2; any other value gives 3.
     */
    int typeCategory() {
        switch (radioType) {
            case NETWORK_TYPE_GPRS:
            case NETWORK_TYPE_EDGE:
                return 0;
            case NETWORK_TYPE_UMTS:
            case NETWORK_TYPE_HSDPA:
            case NETWORK_TYPE_HSUPA:
            case NETWORK_TYPE_HSPA:
            case NETWORK_TYPE_EHRPD:
            case NETWORK_TYPE_HSPAP:
            case NETWORK_TYPE_CDMA:
            case NETWORK_TYPE_EVDO_0:
            case NETWORK_TYPE_EVDO_A:
            case NETWORK_TYPE_EVDO_B:
            case NETWORK_TYPE_1xRTT:
            case NETWORK_TYPE_IDEN:
                return 1;
            case NETWORK_TYPE_LTE:
                return 2;
            default:
                return 3;
        }
    }

    String typeName() {
        return AppUtils.networkTypeName(radioType);
    }

    boolean isEnabled() {
        return state == TriState.TRUE;
    }

    LatLng toLatLng() {
        // A point at exactly 0,0 returns null, so callers must handle a missing position.
        if (latitude == 0 && longitude == 0) {
            return null;
        }

        return new LatLng(latitude, longitude);
    }

    /**
     * ARGB colours with 0x30 alpha (48 of 255). Marked cells are orange. Cells with strength NO_DATA
     * are red. All others are blue.
     */
    int markerColor() {
        // The marked check comes first, so a marked cell is orange even when its strength is
        // NO_DATA.
        if (marked) {
            return 0x30FF9900;
        } else if (strength != CellTracker.NO_DATA) {
            return 0x300000FF;
        } else {
            return 0x30FF0000;
        }
    }

    public enum TriState {
        FALSE(0), TRUE(1), UNKNOWN(2), FAILED(3);

        private final int value;

        TriState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
