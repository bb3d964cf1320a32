/*
 * Client side of OssLicenseService. Each method writes its one argument into a parcel from
 * obtainData, then sends it with a fixed transaction code through transactAndReadReply. It reads a
 * single result from the reply and recycles the reply. The descriptor string given to the base
 * class names the interface the remote side must match.
 */
package oss.license;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import oss.common.BaseProxy;
import oss.common.LicenseItem;
import oss.common.ParcelHelper;

/**
 * Client-side proxy that forwards license service calls over Binder IPC.
 * Transaction codes: 2 — getLicenseUrl, 3 — getLicenseHash, 4 — getLicenseText, 5 — getLicenseList.
 */
public final class OssLicenseServiceProxy extends BaseProxy implements OssLicenseService {

    public OssLicenseServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.oss.licenses.IOSSLicenseService");
    }

    @Override
    public final String getLicenseText(String hash) throws RemoteException {
        Parcel data = obtainData();
        data.writeString(hash);
        // The result is read before recycle, because a recycled reply parcel must not be read
        // again.
        Parcel reply = transactAndReadReply(4, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final String getLicenseHash(String title) throws RemoteException {
        Parcel data = obtainData();
        data.writeString(title);
        Parcel reply = transactAndReadReply(3, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final String getLicenseUrl(String url) throws RemoteException {
        Parcel data = obtainData();
        data.writeString(url);
        Parcel reply = transactAndReadReply(2, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final List<LicenseItem> getLicenseList(List<LicenseItem> licenses) throws RemoteException {
        Parcel data = obtainData();
        // The list is written with writeList, so each element must be a type Parcel can write.
        data.writeList(licenses);
        Parcel reply = transactAndReadReply(5, data);
        // ParcelHelper.readArrayList rebuilds the list from the reply before the reply is
        // recycled.
        ArrayList<LicenseItem> result = ParcelHelper.readArrayList(reply);
        reply.recycle();
        return result;
    }
}
