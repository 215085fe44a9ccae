/*
 * Shows a table of cached cells with each one's distance and bearing from the device's latest
 * location fix. onCreateDialog builds and connects a fused-location client; once connected it
 * seeds lastLocation from the last known fix and asks for high-accuracy updates, which overwrite
 * lastLocation. The host activity fills the table through updateTable, which onStart triggers and
 * which reads lastLocation each time. A failed connection is retried after a delay, and onDestroy
 * cancels that retry, stops updates and disconnects.
 */
package com.obrerio.cellmap;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

public class CacheDialog extends DialogFragment implements ConnectionCallbacks,
		OnConnectionFailedListener, LocationListener {
	private GoogleApiClient apiClient;
	private LocationRequest locationRequest;
	private Location lastLocation;
	private TableLayout tableLayout;
	private TextView distanceView;
	private final PermissionHelper permissionHelper = new PermissionHelper();
	private final Handler handler = new Handler();
	/**
	 * Kept as a field so onDestroy can remove a pending retry with the same instance that
	 * onConnectionFailed posted.
	 */
	private final Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			apiClient.connect();
		}
	};

	public static CacheDialog newInstance() {
		return new CacheDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The client must exist before onDestroy runs, because onDestroy calls isConnected and
		// disconnect on it without a null check.
		setupLocationClient();

		final LayoutInflater layoutInflater = getActivity()
				.getLayoutInflater();
		View theView = layoutInflater.inflate(R.layout.cache, null);
		tableLayout = (TableLayout) theView.findViewById(R.id.tableCache);
		distanceView = (TextView) theView.findViewById(R.id.distance);

		return new AlertDialog.Builder(getActivity())
				.setView(theView)
				.setPositiveButton(R.string.ok, null)
				.create();
	}

	/**
	 * Asks the host activity to push its cell list into the table once the dialog is started; the
	 * cast only works when the host is an ActivityCellInfo.
	 */
	@Override
	public void onStart() {
		super.onStart();
		((ActivityCellInfo) getActivity()).updateCacheFragment();
	}

	@Override
	public void onDestroy() {
		// Releases the location client that onCreateDialog connected. Updates are removed while the
		// client can still accept the call.
		handler.removeCallbacks(reconnectRunnable);
		if (apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
		}
		apiClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Without fine-location permission no fix is fetched or requested, so lastLocation stays
		// null and the distance and bearing columns stay blank.
		if (permissionHelper.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			// The last known fix only seeds the value; a location from an earlier update is not
			// overwritten by it after a reconnect.
			if (lastLocation == null) {
				lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
			}
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Retries after 5 s, so a lasting failure does not reconnect in a tight loop.
		handler.postDelayed(reconnectRunnable, 5000);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only stores the fix; the table shows it at the next updateTable call.
		lastLocation = location;
	}

	private void setupLocationClient() {
		apiClient = new GoogleApiClient.Builder(getContext()).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

		// Asks for an update about every 2 s, accepting them as often as every 1 s, at high
		// accuracy.
		locationRequest = new LocationRequest();
		locationRequest.setInterval(2000L);
		locationRequest.setFastestInterval(1000L);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		if (!apiClient.isConnected()) {
			apiClient.connect();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void updateTable(final List<CellInfo2> cells,
							final AppSettings settings) {
		// Returns quietly when called before onCreateDialog has found the table.
		if (tableLayout == null) {
			return;
		}

		// The scroll offset is read before rows are removed and set back after each added row, so
		// a refresh keeps the view's position.
		int x = tableLayout.getScrollX();
		int y = tableLayout.getScrollY();
		// 5 dp of padding is turned into pixels for this screen; cells get half of it above and
		// below.
		int size = (int) AppUtils.dipToPx(getContext(), 5);
		int rows = tableLayout.getChildCount();
		// Keep the header row
		for (int i = 1; i < rows; i++) {
			tableLayout.removeViewAt(1);
		}

		distanceView.setText(R.string.distance_);
		if (settings.metric) {
			distanceView.append(getString(R.string._km_));
		} else {
			distanceView.append(getString(R.string._miles_));
		}

		// Sorts the caller's list in place, by ascending cell id.
		Collections.sort(cells, (c1, c2) -> c1.cellId - c2.cellId);

		for (CellInfo2 cell : cells) {
			TableRow row = new TableRow(getContext());
			TextView id = new TextView(getContext());
			TextView type = new TextView(getContext());
			TextView signal = new TextView(getContext());
			TextView time = new TextView(getContext());
			TextView distance = new TextView(getContext());
			TextView bearing = new TextView(getContext());
			row.setPadding(size, size, size, size);

			for (TextView text : new TextView[]{id, type, signal, time, distance, bearing}) {
				text.setPadding(size, size / 2, size, size / 2);
			}

			id.setText(settings.hexDisplay ? AppUtils.toPaddedHex(cell.cellId)
					: Integer.toString(cell.cellId));
			type.setText(cell.typeName());
			signal.setText(AppUtils.formatSignal(getContext(), cell.strength, false));
			time.setText(AppUtils.timeAgo(getContext(), cell.timestamp));

			// Distance and bearing are filled only when both a device fix and the cell's
			// coordinates exist; otherwise those two cells stay empty.
			if (lastLocation != null && cell.toLatLng() != null) {
				Location cellLocation = new Location("Cell");
				cellLocation.setLatitude(cell.latitude);
				cellLocation.setLongitude(cell.longitude);

				// distanceTo returns metres, so 12345 m gives 12.345 km.
				float cellDistance = cellLocation.distanceTo(lastLocation) / 1000;
				if (!settings.metric) {
					cellDistance = AppUtils.kmToMiles(cellDistance);
				}

				DecimalFormat format;
				// One decimal below 10 and none from 10 up, so 3.46 shows as "3.5" and 12.7 as
				// "13".
				if (cellDistance < 10) {
					format = new DecimalFormat("#.#");
				} else {
					format = new DecimalFormat("#");
				}

				distance.setText(format.format(cellDistance));

				// bearingTo gives degrees from true north to the cell, between -180 and 180;
				// 123.46 shows as "123.5".
				float bearings = lastLocation.bearingTo(cellLocation);
				format = new DecimalFormat("###.#");
				bearing.setText(format.format(bearings));
			}

			row.addView(id);
			row.addView(type);
			row.addView(signal);
			row.addView(time);
			row.addView(distance);
			row.addView(bearing);
			tableLayout.addView(row);
			// setScrollX and setScrollY exist only from API 14, hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tableLayout.setScrollX(x);
				tableLayout.setScrollY(y);
			}
		}
	}
}
