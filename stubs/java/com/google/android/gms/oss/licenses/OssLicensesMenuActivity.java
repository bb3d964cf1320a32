package com.google.android.gms.oss.licenses;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import oss.common.LicenseItem;
import oss.license.OssLicenseService;
import oss.license.OssLicenseServiceProxy;

/**
 * Stand-in for Play services' open-source licence screen (the library is not served): lists the
 * licences and shows one's text when tapped, both fetched through the project's
 * OssLicenseService proxy over the licence service's Binder (LicenseServiceBinder).
 */
public class OssLicensesMenuActivity extends AppCompatActivity {
    private OssLicenseService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        service = new OssLicenseServiceProxy(new LicenseServiceBinder(this));
        ListView list = new ListView(this);
        try {
            List<LicenseItem> items = service.getLicenseList(null);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        list.setOnItemClickListener((parent, view, position, id) -> showLicense((LicenseItem) parent.getItemAtPosition(position)));
        setContentView(list);
    }

    private void showLicense(LicenseItem item) {
        try {
            String text = service.getLicenseText(service.getLicenseHash(item.name));
            // The stub shows a tapped licence's text in a dialog over the list, while the
            // library's screen opens it in a separate OssLicensesActivity.
            new AlertDialog.Builder(this).setTitle(item.name).setMessage(text)
                    .setPositiveButton(android.R.string.ok, null).show();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
