/*
 * Immutable value for one connectivity event: whether the active network is connected, its type,
 * and the type of the network connected before it. It can be passed through a Parcel, and
 * writeToParcel and the Parcel constructor keep the three fields in the same order.
 */
package cz.obrirel.libmapy.connectivity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class contains information about Network connectivity. It allows simple interface for
 * receiving information about network states. It interpret the connection states back to client.
 */
public class ConnectivityInfo implements Parcelable {
    public final boolean connected;
    public final int connectionType;
    /**
     * Holds -1 when no earlier connected network is known.
     */
    public final int lastActiveConnectionType;

    public ConnectivityInfo(boolean connected, int connectionType, int lastActiveConnectionType) {
        this.connected = connected;
        this.connectionType = connectionType;
        this.lastActiveConnectionType = lastActiveConnectionType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is written as a byte, and reading treats any nonzero byte as true.
        dest.writeByte(this.connected ? (byte) 1 : (byte) 0);
        dest.writeInt(this.connectionType);
        dest.writeInt(this.lastActiveConnectionType);
    }

    /**
     * Must read the fields in the order writeToParcel writes them: the byte flag, then the
     * connection type, then the previous type.
     */
    private ConnectivityInfo(Parcel in) {
        this.connected = in.readByte() != 0;
        this.connectionType = in.readInt();
        this.lastActiveConnectionType = in.readInt();
    }

    public static final Parcelable.Creator<ConnectivityInfo> CREATOR = new Parcelable.Creator<ConnectivityInfo>() {
        @Override
        public ConnectivityInfo createFromParcel(Parcel source) {
            return new ConnectivityInfo(source);
        }

        @Override
        public ConnectivityInfo[] newArray(int size) {
            return new ConnectivityInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ConnectivityInfo{" +
                "connected=" + connected +
                ", connectionType=" + connectionType +
                ", lastActiveConnectionType=" + lastActiveConnectionType +
                '}';
    }
}
