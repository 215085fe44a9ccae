/*
 * Collects the cells the phone currently sees from TelephonyManager and keeps per-cell and overall
 * signal histories. A PhoneStateListener, active between startListening and stopListening, updates
 * lastStrength from signal callbacks and servingCell from location callbacks. refresh rebuilds the
 * cell list from getAllCellInfo on API 18 and later, then from neighbouring-cell info if that gave
 * nothing, then from servingCell as a last fallback; every reading goes through mergeCell, which
 * also feeds cellHistories. The tracker is Parcelable, but telephonyManager is not written, so a
 * restored tracker needs setTelephonyManager before startListening or refresh do anything.
 */
package com.obrerio.cellmap;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class CellTracker implements Parcelable {
	/**
	 * Sentinel for a missing signal reading, also passed by CellDatabase and used to fill empty
	 * history slots.
	 */
	static final int NO_DATA = 9999;

	/**
	 * A single listener instance, so stopListening unregisters the same object that startListening
	 * registered.
	 */
	private final CellListener listener = new CellListener();

	private TelephonyManager telephonyManager;

	/**
	 * Latest serving cell from location callbacks; refresh adds it only when both cell sources
	 * came back empty.
	 */
	private CellInfo2 servingCell = null;
	/**
	 * Cells of the latest refresh plus any added through addCells; at most one entry per cellId,
	 * since addCells and mergeCell both check indexOf first.
	 */
	private ArrayList<CellInfo2> cells = new ArrayList<>();
	/**
	 * One SignalHistory per cellId, created on the first reading and kept across refreshes, even
	 * after clearCells.
	 */
	private ArrayList<SignalHistory> cellHistories = new ArrayList<>();

	/**
	 * Starts at NO_DATA.
	 */
	private Integer lastStrength = NO_DATA;
	/**
	 * Overall history that receives lastStrength once per refresh call.
	 */
	private SignalHistory signalHistory = new SignalHistory();

	CellTracker(final TelephonyManager telephonyManager) {
		this.telephonyManager = telephonyManager;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; telephonyManager stays null
	 * here.
	 */
	protected CellTracker(final Parcel in) {
		servingCell = in.readParcelable(CellInfo2.class.getClassLoader());
		cells = in.createTypedArrayList(CellInfo2.CREATOR);
		cellHistories = in.createTypedArrayList(SignalHistory.CREATOR);
		lastStrength = (Integer) in.readValue(Integer.class.getClassLoader());
		signalHistory = in.readParcelable(SignalHistory.class
				.getClassLoader());
	}

	void setTelephonyManager(final TelephonyManager telephonyManager) {
		this.telephonyManager = telephonyManager;
	}

	void startListening() {
		if (telephonyManager != null) {
			telephonyManager.listen(listener,
					PhoneStateListener.LISTEN_CELL_LOCATION
							| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	void stopListening() {
		if (telephonyManager != null) {
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Skips cells whose cellId is already listed, keeping the first entry for each id.
	 */
	synchronized void addCells(final List<CellInfo2> cells) {
		for (final CellInfo2 cell : cells) {
			if (indexOf(cell.cellId) == -1) {
				this.cells.add(cell);
			}
		}
	}

	/**
	 * Returns the internal list itself, so callers see later refreshes and any change they make
	 * affects the tracker.
	 */
	synchronized ArrayList<CellInfo2> getCells() {
		return cells;
	}

	/**
	 * Counts cells without the marked flag; CellDatabase.loadCell sets that flag and mergeCell
	 * clears it when a fresh reading matches the cell.
	 */
	synchronized int countActive() {
		int num = 0;
		for (final CellInfo2 cell : cells) {
			if (!cell.marked) {
				num++;
			}
		}
		return num;
	}

	synchronized CellInfo2 findCell(final int cellId) {
		final int index = indexOf(cellId);
		if (index != -1) {
			return cells.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Collections.sort is stable, so the mark ordering decides first and cells that tie on it keep
	 * the id ordering from the first pass.
	 */
	synchronized void sortCells() {
		Collections.sort(cells, new CellIdComparator());
		Collections.sort(cells, new CellMarkComparator());
	}

	synchronized void setStatus(final int cellId, final CellInfo2.TriState status) {
		final int index = indexOf(cellId);
		if (index != -1) {
			cells.get(index).state = status;
		}
	}

	/**
	 * Ignores coordinates where either value is zero, so a (0, 0) or half-zero position never
	 * replaces a known one; a position that is kept sets the state to TRUE.
	 */
	synchronized void setLocation(final int cellId, final double latitude,
			final double longitude) {
		final int index = indexOf(cellId);
		if (index != -1) {
			if (latitude != 0 && longitude != 0) {
				cells.get(index).latitude = latitude;
				cells.get(index).longitude = longitude;
				cells.get(index).state = CellInfo2.TriState.TRUE;
			}
		}
	}

	/**
	 * Returns that cell's readings ordered oldest to newest, or null when no reading was ever
	 * recorded for this id.
	 */
	synchronized int[] getStrengths(final int cellId) {
		int[] hist = null;

		for (final SignalHistory h : cellHistories) {
			if (h.cellId == cellId) {
				hist = h.getStrengths();
				break;
			}
		}

		return hist;
	}

	synchronized int[] getSignalHistory() {
		return signalHistory.getStrengths();
	}

	/**
	 * Record the given strength for the first active cell.
	 */
	private synchronized void recordFirstActive(final int strength,
			final long timestamp) {
		for (final CellInfo2 cell : cells) {
			if (!cell.marked) {
				updateStrength(cell.cellId, strength, timestamp);
				break;
			}
		}
	}

	/**
	 * Without a TelephonyManager nothing changes, not even the overall history.
	 */
	synchronized void refresh() {
		if (telephonyManager == null) {
			return;
		}

		// The list is emptied first, so cells not seen in this refresh drop out, while their
		// SignalHistory entries remain.
		clearCells();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			readAllCellInfo();
		}

		if (cells.size() == 0) { // Try again
			readNeighboringCells();
		}

		if (cells.size() == 0 && servingCell != null) { // Fallback
			mergeCell(servingCell);
		}

		// At most one cell, the first unmarked one in list order, ends up active; the reset first
		// clears every flag so that only one can be set.
		for (final CellInfo2 cell : cells) {
			cell.active = false;
		}
		for (final CellInfo2 cell : cells) {
			if (!cell.marked) {
				cell.active = true;
				break;
			}
		}

		// Appended even when lastStrength is NO_DATA, so the overall history advances once per
		// refresh.
		signalHistory.addStrength(lastStrength);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private synchronized void readAllCellInfo() {
		final List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
		// Timestamps are Unix seconds.
		final long timestamp = System.currentTimeMillis() / 1000L;
		// The current network type is stamped on every cell from this scan, neighbours included.
		final int radioType = telephonyManager.getNetworkType();
		if (cellInfos != null) {
			for (final CellInfo info : cellInfos) {

				int cellId, lac, mcc, mnc, psc, strength;

				if (info == null) {
					return;
				}

				if (info instanceof CellInfoGsm) {
					final CellIdentityGsm identity = ((CellInfoGsm) info)
							.getCellIdentity();

					cellId = identity.getCid();
					// 0 and Integer.MAX_VALUE give no usable id, so such entries are skipped.
					if (cellId == 0 || cellId == Integer.MAX_VALUE) {
						continue;
					}

					lac = identity.getLac();
					mcc = identity.getMcc();
					mnc = identity.getMnc();
					psc = identity.getPsc();
					// Negating and then flipping positives leaves strength at minus the absolute
					// value of getDbm: -85 becomes 85 and then -85, while 5 becomes -5.
					strength = -((CellInfoGsm) info).getCellSignalStrength()
							.getDbm();
					strength = (strength > 0) ? -strength : strength;
					mergeCell(new CellInfo2(cellId, lac, mcc, mnc, psc,
							radioType, strength, timestamp));

					// Each accepted cell overwrites lastStrength, so after the loop it holds the
					// last accepted cell's reading.
					lastStrength = strength;
				} else if (info instanceof CellInfoCdma) {
					final CellIdentityCdma identity = ((CellInfoCdma) info)
							.getCellIdentity();

					cellId = identity.getBasestationId();
					if (cellId == 0 || cellId == Integer.MAX_VALUE) {
						continue;
					}

					// The CDMA network id and system id fill the LAC and PSC slots, and the
					// country and network codes come from the operator string.
					lac = identity.getNetworkId();
					mcc = getMcc();
					mnc = getMnc();
					psc = identity.getSystemId();
					strength = -((CellInfoCdma) info).getCellSignalStrength()
							.getDbm();
					strength = (strength > 0) ? -strength : strength;
					mergeCell(new CellInfo2(cellId, lac, mcc, mnc, psc,
							radioType, strength, timestamp));

					lastStrength = strength;
				} else if (info instanceof CellInfoWcdma) {
					final CellIdentityWcdma identity = ((CellInfoWcdma) info)
							.getCellIdentity();

					cellId = identity.getCid();
					if (cellId == 0 || cellId == Integer.MAX_VALUE) {
						continue;
					}

					lac = identity.getLac();
					mcc = identity.getMcc();
					mnc = identity.getMnc();
					psc = identity.getPsc();
					// WCDMA skips the first negation, but the sign check alone gives the same
					// non-positive result, so -85 stays -85.
					strength = ((CellInfoWcdma) info).getCellSignalStrength()
							.getDbm();
					strength = (strength > 0) ? -strength : strength;
					mergeCell(new CellInfo2(cellId, lac, mcc, mnc, psc,
							radioType, strength, timestamp));

					lastStrength = strength;
				} else if (info instanceof CellInfoLte) {
					final CellIdentityLte identity = ((CellInfoLte) info)
							.getCellIdentity();
					cellId = identity.getCi();
					if (cellId == Integer.MAX_VALUE || cellId == 0) {
						continue;
					}

					// The LTE tracking area code and physical cell id fill the LAC and PSC slots.
					lac = identity.getTac();
					mcc = identity.getMcc();
					mnc = identity.getMnc();
					psc = identity.getPci();
					strength = -((CellInfoLte) info).getCellSignalStrength()
							.getDbm();
					strength = (strength > 0) ? -strength : strength;
					mergeCell(new CellInfo2(cellId, lac, mcc, mnc, psc,
							radioType, strength, timestamp));

					lastStrength = strength;
				}

			}
		}
	}

	private synchronized void readNeighboringCells() {
		final List<NeighboringCellInfo> neighbours = telephonyManager
				.getNeighboringCellInfo();
		final long timestamp = System.currentTimeMillis() / 1000L;
		final int radioType = telephonyManager.getNetworkType();

		if (neighbours != null) {
			for (final NeighboringCellInfo info : neighbours) {
				int cellId, lac, mcc, mnc, psc;
				int strength;

				switch (info.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					// A neighbour of unknown type gives no identity; the latest overall strength
					// is logged to the first unmarked cell instead.
					recordFirstActive(lastStrength, timestamp);
					break;

				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
					cellId = info.getCid();
					// 0, 0xFFFF and UNKNOWN_CID are rejected as ids.
					if (cellId != 0 && cellId != 0xFFFF
							&& cellId != NeighboringCellInfo.UNKNOWN_CID) {

						lac = info.getLac();
						mcc = getMcc();
						mnc = getMnc();
						psc = info.getPsc();
						// getRssi here is an ASU value, which asuToDbm turns into dBm.
						strength = asuToDbm(info.getRssi());
						mergeCell(new CellInfo2(cellId, lac, mcc, mnc, psc,
								radioType, strength, timestamp));
					}
					break;

				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
					// For UMTS-family neighbours the serving cell location is read instead of the
					// neighbour's own data, once per such neighbour; mergeCell folds the repeats
					// into one entry, but each call still adds to its history.
					CellLocation.requestLocationUpdate();
					final CellLocation current = telephonyManager
							.getCellLocation();

					if (current != null) {
						if (current instanceof GsmCellLocation) {
							final GsmCellLocation gsm = (GsmCellLocation) current;

							cellId = gsm.getCid();
							if (cellId != 0 && cellId != -1 && cellId != Integer.MAX_VALUE) {

								lac = gsm.getLac();
								mcc = getMcc();
								mnc = getMnc();
								psc = gsm.getPsc();
								strength = lastStrength;
								mergeCell(new CellInfo2(cellId, lac, mcc, mnc,
										psc, radioType, strength, timestamp));
							}
						} else if (current instanceof CdmaCellLocation) {
							final CdmaCellLocation cdma = (CdmaCellLocation) current;

							cellId = cdma.getBaseStationId();
							if (cellId != 0 && cellId != -1) {

								lac = cdma.getNetworkId();
								mcc = getMcc();
								mnc = getMnc();
								psc = cdma.getSystemId();
								strength = lastStrength;
								final CellInfo2 cellInfo = new CellInfo2(
										cellId, lac, mcc, mnc, psc, radioType,
										strength, timestamp);

								final int baseLat = cdma
										.getBaseStationLatitude();
								final int baseLon = cdma
										.getBaseStationLongitude();
								// Coordinates are used only when both are non-zero and not both
								// Integer.MAX_VALUE.
								if ((baseLat != Integer.MAX_VALUE || baseLon != Integer.MAX_VALUE)
										&& baseLat != 0 && baseLon != 0) {
									cellInfo.latitude = toDegrees(baseLat);
									cellInfo.longitude = toDegrees(baseLon);
									cellInfo.state = CellInfo2.TriState.TRUE;
								}
								mergeCell(cellInfo);
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Runs from the listener callback; only GSM and CDMA locations with an id other than 0 or -1
	 * replace servingCell, taking lastStrength at that moment as its strength.
	 */
	private synchronized void updateServingCell(final CellLocation current) {
		if (telephonyManager == null) {
			return;
		}

		final int radioType = telephonyManager.getNetworkType();
		final long timestamp = System.currentTimeMillis() / 1000L;

		if (current instanceof GsmCellLocation) {
			final GsmCellLocation gsm = (GsmCellLocation) current;

			final int cellId = gsm.getCid();
			if (cellId != 0 && cellId != -1) {
				final int lac = gsm.getLac();
				final int mcc = getMcc();
				final int mnc = getMnc();
				final int psc = gsm.getPsc();
				final int signalLevel = lastStrength;
				servingCell = new CellInfo2(cellId, lac, mcc, mnc, psc,
						radioType, signalLevel, timestamp);
			}
		} else if (current instanceof CdmaCellLocation) {
			final CdmaCellLocation cdma = (CdmaCellLocation) current;

			final int cellId = cdma.getBaseStationId();
			if (cellId != 0 && cellId != -1) {
				final int lac = cdma.getNetworkId();
				final int mcc = getMcc();
				final int mnc = getMnc();
				final int signalLevel = lastStrength;
				final int psc = cdma.getSystemId();
				servingCell = new CellInfo2(cellId, lac, mcc, mnc, psc,
						radioType, signalLevel, timestamp);
			}
		}
	}

	/**
	 * Linear search that returns the list position, or -1 when the id is absent.
	 */
	private synchronized int indexOf(final int cellId) {
		int cellIndex = 0;
		for (final CellInfo2 cell : cells) {
			if (cell.cellId == cellId) {
				return cellIndex;
			}
			cellIndex++;
		}
		return -1;
	}

	/**
	 * Updates the matching cell's strength and time, then appends to that id's SignalHistory,
	 * creating one seeded with this strength if none exists yet.
	 */
	private synchronized void updateStrength(final int cellId,
			final int strength, final long timestamp) {
		boolean done = false;

		for (final CellInfo2 cell : cells) {
			if (cell.cellId == cellId) {
				cell.strength = strength;
				cell.timestamp = timestamp;
				break;
			}
		}

		for (final SignalHistory h : cellHistories) {
			if (h.cellId == cellId) {
				h.addStrength(strength);
				done = true;
				break;
			}
		}

		if (!done) {
			final SignalHistory newHist = new SignalHistory(cellId, strength);
			cellHistories.add(newHist);
		}
	}

	synchronized void clearCells() {
		cells.clear();
	}

	/**
	 * An existing entry takes the identity, position, strength, time and active fields of newCell
	 * and loses its mark, but keeps its state, so a status set earlier survives. Every merge also
	 * records the strength in the cell's history.
	 */
	private synchronized void mergeCell(final CellInfo2 newCell) {
		final int index = indexOf(newCell.cellId);
		if (index != -1) {
			final CellInfo2 cell = cells.get(index);
			cell.radioType = newCell.radioType;
			cell.mobileNetworkCode = newCell.mobileNetworkCode;
			cell.mobileCountryCode = newCell.mobileCountryCode;
			cell.primaryScramblingCode = newCell.primaryScramblingCode;
			cell.locationAreaCode = newCell.locationAreaCode;
			cell.latitude = newCell.latitude;
			cell.longitude = newCell.longitude;
			cell.strength = newCell.strength;
			cell.timestamp = newCell.timestamp;
			cell.active = newCell.active;
			cell.marked = false;
		} else {
			cells.add(newCell);
		}

		updateStrength(newCell.cellId, newCell.strength, newCell.timestamp);
	}

	/**
	 * The operator string holds the MCC in its first three characters and the MNC after them, so
	 * "12345" gives 123 here and 45 in getMnc; strings of three characters or fewer give 0.
	 */
	private int getMcc() {
		final String operator = telephonyManager.getNetworkOperator();
		if (operator != null && operator.length() > 3) {
			final String mcc = operator.substring(0, 3);
			return Integer.parseInt(mcc);
		}
		return 0;
	}

	private int getMnc() {
		final String operator = telephonyManager.getNetworkOperator();
		if (operator != null && operator.length() > 3) {
			final String mnc = operator.substring(3);
			return Integer.parseInt(mnc);
		}
		return 0;
	}

	/**
	 * Null gives NO_DATA. For CDMA, -120 counts as no reading from that source: both at -120 give
	 * NO_DATA, and otherwise the lower valid value wins, so cdma -90 with evdo -80 gives -90, and
	 * evdo -120 gives the cdma value.
	 */
	private int getSignalDbm(final SignalStrength strength) {
		if (strength == null) {
			return NO_DATA;
		}

		// An unknown GSM reading (99) falls back to the LTE RSRP field.
		if (strength.isGsm()) {
			final int gsmSignalStrength = strength.getGsmSignalStrength();
			final int lteRsrp = getLteRsrp(strength);
			return (asuToDbm(gsmSignalStrength) != NO_DATA) ? asuToDbm(gsmSignalStrength)
					: lteRsrp;
		}

		final int cdmaDbm = strength.getCdmaDbm();
		final int evdoDbm = strength.getEvdoDbm();

		if (evdoDbm == -120 && cdmaDbm == -120) {
			return NO_DATA;
		} else if (evdoDbm == -120 || (cdmaDbm != -120) && (cdmaDbm < evdoDbm)) {
			return cdmaDbm;
		}
		return evdoDbm;
	}

	private static int getLteRsrp(final SignalStrength signalStrength) {
		return readHiddenInt(signalStrength, "mLteRsrp");
	}

	// Reads a hidden int field of the signal strength by reflection
	private static int readHiddenInt(final SignalStrength signalStrength,
			final String variableName) {
		// Only fields declared on the runtime class itself are searched, not its superclasses;
		// with no matching field or a failed read the result stays NO_DATA.
		int retVal = NO_DATA;
		final Class<? extends SignalStrength> clazz = signalStrength.getClass();
		final Field[] fields = clazz.getDeclaredFields();
		for (final Field field : fields) {
			if (field.getName().equals(variableName)) {
				field.setAccessible(true);
				try {
					retVal = (Integer) field.get(signalStrength);
				} catch (IllegalAccessException | IllegalArgumentException e) {
					// Do nothing;
				}
			}
		}
		return retVal;
	}

	public static final Creator<CellTracker> CREATOR = new Creator<CellTracker>() {
		@Override
		public CellTracker createFromParcel(final Parcel in) {
			return new CellTracker(in);
		}

		@Override
		public CellTracker[] newArray(final int size) {
			return new CellTracker[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Field order here must match the Parcel constructor; the listener and telephonyManager
		// are not written.
		dest.writeParcelable(servingCell, flags);
		dest.writeTypedList(cells);
		dest.writeTypedList(cellHistories);
		dest.writeValue(lastStrength);
		dest.writeParcelable(signalHistory, flags);
	}

	/**
	 * Its callbacks change lastStrength and servingCell, which refresh and the readers use later.
	 */
	private class CellListener extends PhoneStateListener {
		@Override
		public void onCellLocationChanged(final CellLocation location) {
			super.onCellLocationChanged(location);
			updateServingCell(location);
		}

		@Override
		public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			// lastStrength then feeds servingCell, the UMTS and CDMA neighbour entries and the
			// overall history.
			lastStrength = getSignalDbm(signalStrength);
		}
	}

	// CDMA base station coordinates are given in quarter seconds
	private static double toDegrees(final int d) {
		// 4 quarter-seconds per second times 3600 seconds gives 14400 units per degree, so 144000
		// becomes 10.0 degrees.
		return (double) d / (60 * 60 * 4);
	}

	private int asuToDbm(final int asu) {
		// ASU 99 and Integer.MAX_VALUE mean unknown; otherwise dBm = 2 * asu - 113, so asu 15
		// gives -83.
		return (asu == 99 || asu == Integer.MAX_VALUE) ? NO_DATA
				: 2 * asu - 113;
	}
}
