/*
 * Declares four remote license lookups made over Binder. Each takes one argument and throws
 * RemoteException when the remote call fails.
 */
package oss.license;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import oss.common.LicenseItem;

/**
 * Binder interface of the OSS license service.
 */
public interface OssLicenseService extends IInterface {

    String getLicenseText(String hash) throws RemoteException;

    String getLicenseHash(String title) throws RemoteException;

    String getLicenseUrl(String url) throws RemoteException;

    List<LicenseItem> getLicenseList(List<LicenseItem> licenses) throws RemoteException;
}
