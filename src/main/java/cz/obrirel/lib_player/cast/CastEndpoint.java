/*
 * Represents one cast target as a type plus a Bundle that holds the route extras, a device id and
 * a name copied from a media router route. The default route gets a fixed id and is marked as
 * self. Equality compares the type and the stored ids, and getId falls back to the fixed id when
 * none is stored.
 */
package cz.obrirel.lib_player.cast;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;

import androidx.mediarouter.media.MediaRouter;

public class CastEndpoint {

	public enum CastEndpointType {  CET_Chrome, CET_Seznam, CET_Local }

	public final CastEndpointType type;

	private final static String TAG_ROUTE_INFO = "szn_extra_route_info";
	private final static String TAG_EXTRA_DEVICE_ID = "szn_extra_device_id";
	private final static String TAG_EXTRA_NAME = "szn_extra_device_name";

	private boolean mIsSelf;
	private Bundle mData;
	private boolean mIsAvailable;

	public CastEndpoint(CastEndpointType type) {
		this.type = type;
		mIsSelf = false;
		// An endpoint without a route keeps this empty bundle: no label, the default id.
		mData = new Bundle();
	}

	public CastEndpoint(CastEndpointType type, final MediaRouter.RouteInfo route) {
		this(type);
		try {
			// If the extras fail to unparcel, nothing is stored. The endpoint then has no label,
			// reports the fixed default id, and is not marked as self.
			mData.putBundle(TAG_ROUTE_INFO, route.getExtras());

			// Every default route shares this one id.
			String routeId = route.isDefault() ? DEFAULT_CAST_ENDPOINT_ID : route.getId();
			mData.putString(TAG_EXTRA_DEVICE_ID, routeId);

			String deviceName = route.getName();
			mData.putString(TAG_EXTRA_NAME, deviceName);

			mIsSelf = route.isDefault();
		} catch (BadParcelableException e) {
			Log.w("CastEndpoint", "Route info unparcelling was unsuccessful");
			e.printStackTrace();
		}
	}

	private static final String DEFAULT_CAST_ENDPOINT_ID = "default_cast_id";

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CastEndpoint)) {
			return false;
		}

		CastEndpoint endpoint = (CastEndpoint) o;
		boolean result = endpoint.type == this.type;

		String otherEndpointId = endpoint.mData.getString(TAG_EXTRA_DEVICE_ID);
		String thisEndpointId = mData.getString(TAG_EXTRA_DEVICE_ID);

		// For endpoints of the same type, equality holds when both ids match or when exactly one
		// id is missing. Two endpoints without ids are not equal. For example, a route-less
		// endpoint equals any same-type endpoint that has an id.
		result &= otherEndpointId != null && thisEndpointId != null && otherEndpointId.equals(thisEndpointId)
				|| otherEndpointId == null && thisEndpointId != null
				|| thisEndpointId == null && otherEndpointId != null
				;

		return result;
	}

	public void setAvailable(boolean isAvailable) {
		mIsAvailable = isAvailable;
	}

	public boolean isAvailable() {
		return mIsAvailable;
	}

	public String getLabel() {
		return mData.getString(TAG_EXTRA_NAME);
	}

	public String getId() {
		return mData.getString(TAG_EXTRA_DEVICE_ID, DEFAULT_CAST_ENDPOINT_ID);
	}

	Bundle getRouteExtras() {
		return mData.getBundle(TAG_ROUTE_INFO);
	}

	public boolean isDefault() {
		return mIsSelf;
	}
}
