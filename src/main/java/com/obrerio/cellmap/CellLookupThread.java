/*
 * Builds a binary request with DataOutputStream, posts it to the lookup endpoint, then reads a
 * fixed-layout binary reply of a short, a byte, a status int and, on success, two coordinate ints.
 * Reply handling picks one of three messages, and every path, including I/O failure, sends exactly
 * one message to the Messenger given in the constructor.
 */
package com.obrerio.cellmap;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up one cell's position over HTTP on its own thread and replies with a message whose what
 * is 0 for found, 1 for error and 2 for not found, with arg1 holding the cell id.
 */
class CellLookupThread extends Thread {
	private final Messenger replyTo;
	private final CellInfo2 cell;

	CellLookupThread(final Messenger replyTo, final CellInfo2 cellInfo) {
		this.replyTo = replyTo;
		this.cell = cellInfo;
	}

	@Override
	public void run() {
		queryLocation();
	}

	private void queryLocation() {
		DataInputStream dataIn = null;
		DataOutputStream dataOut = null;
		try {
			// The endpoint can be replaced by setting the system property cellmap.lookup.url;
			// otherwise the default is used.
			URL url = new URL(System.getProperty("cellmap.lookup.url", "https://www.google.com/glm/mmap"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			OutputStream outputStream = conn.getOutputStream();
			dataOut = new DataOutputStream(outputStream);
			dataOut.writeShort(21);
			dataOut.writeLong(0);
			dataOut.writeUTF("en");
			dataOut.writeUTF("Android");
			dataOut.writeUTF("1.0");
			dataOut.writeUTF("Web");
			dataOut.writeByte(27);
			dataOut.writeInt(0);
			dataOut.writeInt(0);
			// One request field depends on the cell's type category: category 0 sends one value
			// and any other category another.
			if (cell.typeCategory() == 0) {
				dataOut.writeInt(3);
			} else {
				dataOut.writeInt(5);
			}
			dataOut.writeUTF("");
			// The cell identity is written in this order: cell id, area code, network code,
			// country code.
			dataOut.writeInt(cell.cellId);
			dataOut.writeInt(cell.locationAreaCode);
			dataOut.writeInt(cell.mobileNetworkCode);
			dataOut.writeInt(cell.mobileCountryCode);
			dataOut.writeInt(0);
			dataOut.writeInt(0);
			dataOut.flush();
			dataOut.close();
			InputStream inputStream = conn.getInputStream();
			dataIn = new DataInputStream(inputStream);
			// The leading short and byte of the reply are read only to skip them before the status
			// int.
			dataIn.readShort();
			dataIn.readByte();
			int code = dataIn.readInt();
			// Any nonzero status is reported as an error, not as not-found.
			if (code == 0) {
				// Coordinates arrive as integers in millionths of a degree, so 51500000 becomes
				// 51.5.
				double lat = dataIn.readInt() / 1000000.0;
				double lon = dataIn.readInt() / 1000000.0;
				// A zero latitude or longitude is treated as no position and reported as not
				// found.
				if (lat == 0 || lon == 0) {
					sendNotFound();
				} else {
					sendLocation(new LatLng(lat, lon));
				}
			} else {
				sendError();
			}
			dataIn.close();
			dataOut.close();
		} catch (IOException e) {
			sendError();
			try {
				if (dataIn != null) {
					dataIn.close();
				}
				if (dataOut != null) {
					dataOut.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	private void sendLocation(LatLng loc) {
		try {
			// Message.obtain sets what to 0, arg1 to the cell id, arg2 to 0 and obj to the
			// position; if the receiver is gone the reply is dropped.
			replyTo.send(Message.obtain(null, 0, cell.cellId, 0, loc));
		} catch (RemoteException ignored) {
		}
	}

	private void sendNotFound() {
		try {
			replyTo.send(Message.obtain(null, 2, cell.cellId, 0));
		} catch (RemoteException ignored) {
		}
	}

	private void sendError() {
		try {
			replyTo.send(Message.obtain(null, 1, cell.cellId, 0));
		} catch (RemoteException ignored) {
		}
	}
}
