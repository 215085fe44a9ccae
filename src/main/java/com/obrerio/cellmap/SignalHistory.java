/*
 * Keeps a fixed ring of the last 20 strength readings for one cell id, or for no particular cell
 * when built with the empty constructor; empty slots hold NO_DATA.
 */
package com.obrerio.cellmap;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class SignalHistory implements Parcelable {
	private static final int SIZE = 10 * 2;
	private static final int NO_DATA = 9999;

	private final int strengths[] = new int[SIZE];
	/**
	 * Slot the next reading goes into, which is also the oldest slot once the ring has wrapped.
	 */
	private int index = 0;

	int cellId;

	SignalHistory() {
		Arrays.fill(strengths, NO_DATA);
	}

	SignalHistory(final int cellId, final int strength) {
		this.cellId = cellId;
		Arrays.fill(strengths, NO_DATA);
		addStrength(strength);
	}

	SignalHistory(final Parcel in) {
		readFromParcel(in);
	}

	public static final Creator<SignalHistory> CREATOR = new Creator<SignalHistory>() {
		@Override
		public SignalHistory createFromParcel(final Parcel in) {
			return new SignalHistory(in);
		}

		@Override
		public SignalHistory[] newArray(final int size) {
			return new SignalHistory[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Written in the same order readFromParcel reads.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(cellId);
		dest.writeIntArray(strengths);
		dest.writeInt(index);
	}

	void readFromParcel(final Parcel in) {
		cellId = in.readInt();
		in.readIntArray(strengths);
		index = in.readInt();
	}

	void addStrength(final int strength) {
		strengths[index] = strength;
		index++;
		if (index >= SIZE) {
			index = 0;
		}
	}

	/**
	 * Copies the ring oldest first: after 3 readings into a fresh history index is 3, so the
	 * result starts with 17 NO_DATA slots and ends with the three readings in order.
	 */
	int[] getStrengths() {
		final int ordered[] = new int[SIZE];
		for (int i = 0; i < SIZE; i++) {
			ordered[i] = strengths[(index + i) % SIZE];
		}
		return ordered;
	}
}
