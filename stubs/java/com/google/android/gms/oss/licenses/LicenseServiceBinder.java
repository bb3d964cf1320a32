package com.google.android.gms.oss.licenses;

import android.content.Context;
import android.os.Binder;
import android.os.Parcel;

import com.garrebex.vapp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.vpn.Md5Helper;
import app.vpn.StreamUtils;
import oss.common.LicenseItem;
import oss.common.ParcelHelper;

/**
 * Plain stand-in of the Play-services licence service (the host's, not served here): a Binder
 * that answers OssLicenseServiceProxy's transactions from the app's own licence data, the raw
 * resource oss_licenses (one library a line: name, a tab, its licence notice).
 * Codes: 2 url of a licence by name, 3 hash of a licence by name, 4 text by hash, 5 the list.
 */
public class LicenseServiceBinder extends Binder {
    static final String DESCRIPTOR = "com.google.android.gms.oss.licenses.IOSSLicenseService";
    private final Map<String, String> licenses = new LinkedHashMap<>();

    public LicenseServiceBinder(Context context) {
        String data = StreamUtils.readStream(context.getResources().openRawResource(R.raw.oss_licenses));
        for (String line : data.split("\n")) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                licenses.put(line.substring(0, tab), line.substring(tab + 1).replace("\\n", "\n"));
            }
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code < 2 || code > 5) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        if (code == 5) {
            List<LicenseItem> given = ParcelHelper.readArrayList(data);
            List<LicenseItem> list = new ArrayList<>();
            for (String name : licenses.keySet()) {
                list.add(new LicenseItem(name));
            }
            if (given != null) {
                list.addAll(given);
            }
            reply.writeNoException();
            reply.writeList(list);
            return true;
        }
        String arg = data.readString();
        String result = null;
        if (code == 4) {
            for (String text : licenses.values()) {
                if (Md5Helper.md5Hex(text).equals(arg)) {
                    result = text;
                }
            }
        } else if (licenses.containsKey(arg)) {
            String text = licenses.get(arg);
            if (code == 3) {
                result = Md5Helper.md5Hex(text);
            } else {
                Matcher url = Pattern.compile("https?://\\S+").matcher(text);
                result = url.find() ? url.group() : null;
            }
        }
        reply.writeNoException();
        reply.writeString(result);
        return true;
    }
}
