/*
 * Gives typed access to the shared preferences from AppPreferences: saved accounts, gateway
 * settings, device ID, flags and a cached ping result. Accounts are stored as indexed key triples
 * (account<i>, userid<i>, password<i>) with no count key. Readers walk indexes from 0 until the
 * first missing entry, so indexes must stay contiguous; removeAccountsFrom keeps them so by
 * shifting later entries down. Setters write with commit(), so values are stored before they
 * return. The gateway port and fallback host come from string resources rather than from the
 * stored values.
 */
package app.vpn;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import app.ids.AppPreferences;

import com.garrebex.vapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VpnPreferences
{
  private Context context;
  private SharedPreferences prefs;
  
  public VpnPreferences(Context context)
  {
    this.context = context;
    this.prefs = AppPreferences.getPreferences(context);
  }
  
  private void copyToClipboard(CharSequence text)
  {
    ((ClipboardManager)this.context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
  }
  
  /**
   * Returns null when the package lookup fails. From API 33 the flags overload is used.
   */
  private PackageInfo getPackageInfo() {
    try
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.PackageInfoFlags.of(0L));
      }
      return this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
      
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Rewrites every contiguous account with a null password, which saveAccount turns into removal
   * of its password key.
   */
  public void clearAccounts()
  {
    int i = 0;
    for (;;)
    {
      VpnAccount account = getAccount(i);
      if (account == null) {
        return;
      }
      account.password = null;
      saveAccount(i, account);
      i += 1;
    }
  }
  
  public void clearClipboard()
  {
    copyToClipboard(null);
  }
  
  public void copyVngPskToClipboard()
  {
    copyToClipboard(getVngPsk());
  }
  
  /**
   * An entry exists only when both the account and userid keys are present, and the password may
   * be null. A null return marks the end of the list for the loops here.
   */
  public VpnAccount getAccount(int index)
  {
    String account = this.prefs.getString("account" + index, null);
    String userId = this.prefs.getString("userid" + index, null);
    String password = this.prefs.getString("password" + index, null);
    if ((account != null) && (userId != null)) {
      return new VpnAccount(account, userId, password);
    }
    return null;
  }
  
  /**
   * With entries at 0, 1 and 3, only 0 and 1 are returned, because the gap at 2 stops the walk.
   */
  public List<VpnPreferences.VpnAccount> getAccounts()
  {
    List<VpnPreferences.VpnAccount> accounts = new ArrayList<VpnPreferences.VpnAccount>();
    int i = 0;
    for (;;)
    {
      VpnAccount account = getAccount(i);
      if (account == null) {
        break;
      }
      accounts.add(account);
      i += 1;
    }
    return accounts;
  }
  
  public String getDebugHost()
  {
    return this.prefs.getString("debug_host", null);
  }
  
  public String getDefaultAccount()
  {
    // The stored default is returned only while at least one account exists, and it is not checked
    // against account names.
    if (getAccounts().size() == 0) {
      return null;
    }
    return this.prefs.getString("default", null);
  }
  
  public String getDeviceId()
  {
    return this.prefs.getString("device_id", null);
  }
  
  // Cached only for the app version it was stored with
  public Boolean getPingAvailable()
  {
    PackageInfo packageInfo = getPackageInfo();
    if (packageInfo != null)
    {
      int version = this.prefs.getInt("ping_vers", 0);
      // A cached result counts only if it was stored under the current versionCode. A stored
      // version of 12 read by version 13 gives null, meaning unknown.
      if (packageInfo.versionCode == version)
      {
        boolean hasValue = this.prefs.contains("ping_avail");
        if (hasValue) {
          // The default true is never used because the key was just checked.
          return Boolean.valueOf(this.prefs.getBoolean("ping_avail", true));
        }
      }
    }
    return null;
  }
  
  public String getVngHost()
  {
    return this.prefs.getString("vng_host", null);
  }
  
  public String getVngName()
  {
    String defaultName = this.context.getString(R.string.vng_defs);
    String name = this.prefs.getString("vng_name", null);
    // A stored name equal to the vng_defs string is replaced by the vng_name string. With nothing
    // stored, the result is null.
    if ((name != null) && (defaultName.equals(name))) {
      return this.context.getString(R.string.vng_name);
    }
    return name;
  }
  
  public String getVngPsk()
  {
    return this.prefs.getString("vng_psk", null);
  }
  
  public String getVngHostFor(String domain)
  {
    // This resource host is used when no domain suffix matches. The two arrays pair by index and
    // are used only when their lengths are equal.
    String host = this.context.getString(R.string.vng_host);
    Resources resources = this.context.getResources();
    String[] domains = resources.getStringArray(R.array.vng_domain_list);
    String[] hosts = resources.getStringArray(R.array.vng_hosts_list);
    if ((domains != null) && (hosts != null) && (domains.length == hosts.length))
    {
      // the longest matching domain suffix wins
      int matchLength = 0;
      for (int j = 0; j < domains.length; j++) {
        // For domain "a.b.c", suffixes "b.c" and "c" both match. "b.c" wins because it is longer,
        // whatever the array order.
        if ((domain.endsWith(domains[j])) && (matchLength < domains[j].length())) {
          host = hosts[j];
          matchLength = domains[j].length();
        }
      }
    }
    // In debug mode a non-empty debug host replaces the result of the suffix search.
    if (DebugFlags.isDebugMode(this.context))
    {
      String debugHost = getDebugHost();
      if (!TextUtils.isEmpty(debugHost)) {
        return debugHost;
      }
    }
    return host;
  }
  
  public String getVngPort()
  {
    return this.context.getString(R.string.vng_port);
  }
  
  public Date getVngTime()
  {
    long time = this.prefs.getLong("vng_time", 0L);
    // A value of 0 means the time was never recorded.
    if (time == 0L) {
      return null;
    }
    return new Date(time);
  }
  
  public boolean hasDeviceId()
  {
    return getDeviceId() != null;
  }
  
  public boolean isAutoStart()
  {
    return this.prefs.getBoolean("auto_start", false);
  }
  
  public boolean isLicensed()
  {
    return this.prefs.getBoolean("license", false);
  }
  
  public boolean isPolicyAccepted()
  {
    return this.prefs.getBoolean("policy", false);
  }
  
  public boolean isSaveLog()
  {
    return this.prefs.getBoolean("save_log", false);
  }
  
  public void registerPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    this.prefs.registerOnSharedPreferenceChangeListener(listener);
  }
  
  /**
   * Clears the slot at index. If slot index+1 exists, it copies that entry down and recurses from
   * index+1. Example: with accounts 0, 1 and 2, removing 1 moves 2 into 1, clears 2, then stops at
   * the empty slot 3.
   */
  public void removeAccountsFrom(int index)
  {
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.remove("account" + index);
    editor.remove("userid" + index);
    editor.remove("password" + index);
    editor.commit();
    int next = index + 1;
    VpnAccount account = getAccount(next);
    if (account != null)
    {
      saveAccount(index, account);
      removeAccountsFrom(next);
    }
  }
  
  public void saveAccount(int index, VpnPreferences.VpnAccount account)
  {
    if (index < 0) {
      // A negative index appends after the contiguous accounts, so two existing accounts put the
      // new one in slot 2.
      index = getAccounts().size();
    }
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putString("account" + index, account.account);
    editor.putString("userid" + index, account.userId);
    if (account.password != null)
    {
      editor.putString("password" + index, account.password);
    }
    else
    {
      // A null password removes the key, so getAccount later returns a null password rather than
      // an older one.
      editor.remove("password" + index);
    }
    editor.commit();
  }
  
  public void setAutoStart(boolean enabled)
  {
    this.prefs.edit().putBoolean("auto_start", enabled).commit();
  }
  
  public void setDebugHost(String host)
  {
    this.prefs.edit().putString("debug_host", host).commit();
  }
  
  public void setDefaultAccount(String account)
  {
    this.prefs.edit().putString("default", account).commit();
  }
  
  public void setDeviceId(String deviceId)
  {
    if (TextUtils.isEmpty(deviceId)) {
      // A null or empty ID removes the key, so hasDeviceId becomes false.
      this.prefs.edit().remove("device_id").commit();
      return;
    }
    this.prefs.edit().putString("device_id", deviceId).commit();
  }
  
  public void setLicensed(boolean licensed)
  {
    this.prefs.edit().putBoolean("license", licensed).commit();
  }
  
  public void setPingAvailable(boolean available)
  {
    this.prefs.edit().putBoolean("ping_avail", available).commit();
    PackageInfo packageInfo = getPackageInfo();
    // The versionCode is stored beside the result, so getPingAvailable ignores it after an app
    // update. The two values are written in separate commits.
    this.prefs.edit().putInt("ping_vers", packageInfo.versionCode).commit();
  }
  
  public void setPolicyAccepted(boolean accepted)
  {
    this.prefs.edit().putBoolean("policy", accepted).commit();
  }
  
  public void setSaveLog(boolean enabled)
  {
    this.prefs.edit().putBoolean("save_log", enabled).commit();
  }
  
  public void setVngHost(String host)
  {
    this.prefs.edit().putString("vng_host", host).commit();
  }
  
  public void setVngName(String name)
  {
    this.prefs.edit().putString("vng_name", name).commit();
  }
  
  public void setVngPort(String port)
  {
    this.prefs.edit().putString("vng_port", port).commit();
  }
  
  public void setVngPsk(String psk)
  {
    this.prefs.edit().putString("vng_psk", psk).commit();
  }
  
  public void unregisterPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    this.prefs.unregisterOnSharedPreferenceChangeListener(listener);
  }
  
  public void updateVngTime()
  {
    // Stored as milliseconds since the epoch.
    long time = Calendar.getInstance().getTime().getTime();
    this.prefs.edit().putLong("vng_time", time).commit();
  }
  
  /**
   * An account entry with public mutable fields. toString returns only the account field.
   */
  public static class VpnAccount
  {
    public String account;
    public String password;
    public String userId;
    
    /**
     * Leaves all three fields null.
     */
    public VpnAccount() {}
    
    public VpnAccount(String account, String userId, String password)
    {
      this.account = account;
      this.userId = userId;
      this.password = password;
    }
    
    @Override
    public String toString()
    {
      return this.account;
    }
  }
}
