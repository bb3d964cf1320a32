/*
 * Runs a once-a-second polling loop on its own thread and moves a connection through a small state
 * machine. State 0 is idle and clears the activity's displayed fields. State 1 checks getVngError
 * and getVngStatus, and when both are zero it fetches the tunnel parameters and starts the tunnel.
 * States 2 and 3 watch the tunnel; on the first 5xx status in state 2 they read the address,
 * routes and DNS into netInfo and start ConnectionService with them. Every result goes into fields
 * of the Vnc4Activity instance, which the loop then asks to poll status and flush its log.
 */
package com.garrebex.vapp.vnc;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

/**
 * A Runnable whose run loop is the only caller of updateState; getInstance makes one monitor and
 * one thread.
 */
public class ConnectionMonitor implements Runnable {
    /**
     * Created lazily by getInstance, which also starts the polling thread for it.
     */
    private static ConnectionMonitor instance = null;
    /**
     * Filled by act.getInfo on each poll while the tunnel is up; indices 0, 1, 2 and 4 are copied
     * to the activity.
     */
    private int[] info = new int[6];
    /**
     * Filled by act.getTraffic on each poll while the tunnel is up; all six values are copied to
     * the activity.
     */
    private int[] traffic = new int[6];
    /**
     * Whole seconds since startTime, recomputed on each poll in states 2 and 3.
     */
    private long elapsedSeconds;
    public Intent serviceIntent = null;
    /**
     * Nothing here moves it from 0 to 1 or into 3; updateState only moves 1 to 2, or any state to
     * 0.
     */
    public int state = 0;
    /**
     * Filled once per tunnel start and sent to ConnectionService as the NET extra; its route
     * entries are cleared in state 0.
     */
    NetInfo netInfo = new NetInfo();
    private int lastError = 0;
    private Date connectedSince = null;
    /**
     * Set only when ConnectionService is started; state 0 does not reset it.
     */
    Date startTime = null;
    /**
     * Set to 1 once the service has been started for the current tunnel, which gates the one-time
     * route read; each failure path resets it to 0.
     */
    public int serviceStarted = 0;

    /**
     * Runs one step per poll and dereferences the activity without a null check, so
     * Vnc4Activity.getActivity() must already return an instance.
     */
    private void updateState() {
        Vnc4Activity act = Vnc4Activity.getActivity();
        act.startDate = new Date();
        // endDate falls back to the epoch until a tunnel start time exists; state 0 overwrites it
        // again.
        act.endDate = this.startTime == null ? new Date(0L) : this.startTime;
        act.status = this.state;
        switch (this.state) {
            case 0:
                if (this.connectedSince != null) {
                    this.connectedSince = null;
                }
                act.endDate = new Date(0);
                act.txBytes = 0;
                act.vpnHost = "0.0.0.0";
                act.retryCount = 0;
                act.rxBytes = 0;
                act.txPackets = 0;
                act.rxPackets = 0;
                act.dropCount = 0;
                act.serverAddress = "";
                act.serverPort = "";
                // The null check covers the case where no service instance exists yet.
                ConnectionService service = ConnectionService.getInstance();
                if (service != null) {
                    service.stopConnection();
                }
                this.serviceIntent = null;
                ConnectionService.connectionState = 0;
                act.closeVnc();
                act.vpnError = 1040;
                // Clearing matters because the 5xx branch appends routes without clearing, so a
                // later tunnel start would otherwise keep the old entries.
                if (!this.netInfo.entries.isEmpty()) {
                    this.netInfo.entries.clear();
                }
                break;
            case 1:
                int vngStatus = act.getVngStatus();
                int vngError = act.getVngError();
                // An error takes priority over the status: 400 is reported as -5020, any other
                // value as itself, and the state drops to 0 so the reset runs on the next poll.
                if (vngError != 0) {
                    this.lastError = vngError;
                    if (vngError == 400) {
                        act.onError(-5020);
                    } else {
                        act.onError(vngError);
                    }
                    this.state = 0;
                } else if (vngStatus != 0) {
                    if (vngStatus < 300 || vngStatus > 399) {
                        if (vngStatus < 400 || vngStatus > 499) {
                            if (vngStatus < 200 || vngStatus > 299) {
                                if (vngStatus < 100 || vngStatus > 199) {
                                    act.vpnError = 368;
                                } else {
                                    act.vpnError = 256;
                                }
                            } else {
                                act.vpnError = 272;
                            }
                        } else {
                            act.vpnError = 384;
                        }
                    } else {
                        // Within 300–399 the exact value picks the code: 320→320, 340→336,
                        // 360→352, and every other value gives 288.
                        if (vngStatus == 320) {
                            act.vpnError = 320;
                        } else if (vngStatus == 340) {
                            act.vpnError = 336;
                        } else if (vngStatus == 360) {
                            act.vpnError = 352;
                        } else {
                            act.vpnError = 288;
                        }
                        break;
                    }
                } else {
                    // With both status and error at zero, 13 tunnel parameters are fetched; a
                    // nonzero return aborts to state 0 with -5040.
                    String[] uPlaneParams = new String[13];
                    String[] mPlaneParams = new String[7];
                    if (act.getVncParams(uPlaneParams) != 0) {
                        this.state = 0;
                        act.onError(-5040);
                        return;
                    }
                    // Key material is masked before logging
                    String[] maskedParams = uPlaneParams.clone();
                    // Going by the labels in log1, indices 3 and 4 are the key and key seed; the
                    // clone leaves the real values in uPlaneParams for startVnc.
                    maskedParams[3] = "****";
                    maskedParams[4] = "****";
                    // The count passed here logs indices 0 to 11 only.
                    logParams(maskedParams, uPlaneParams.length - 1);
                    // Entries 9, 10, 11 and 8 of the tunnel parameters are reused as the
                    // management-plane URI, address, port and notify interval.
                    mPlaneParams[0] = act.driverName;
                    mPlaneParams[1] = act.version;
                    mPlaneParams[2] = act.userId + "@" + act.domain;
                    mPlaneParams[3] = uPlaneParams[9];
                    mPlaneParams[4] = uPlaneParams[10];
                    mPlaneParams[5] = uPlaneParams[11];
                    mPlaneParams[6] = uPlaneParams[8];
                    logParams(mPlaneParams, mPlaneParams.length);
                    // The state becomes 2 before startVnc, so the next poll runs the tunnel-watch
                    // branch.
                    this.state = 2;
                    act.startVnc(uPlaneParams, mPlaneParams);
                    act.vpnError = 512;
                    String log1 = "U-Plane start VNS addr: " + uPlaneParams[0] + ",VNS port: " + uPlaneParams[1] + ",id: " + uPlaneParams[2] + ",key: ****,keyseed: ****,keylen: " + uPlaneParams[5] + ",algorithm: " + uPlaneParams[6] + ",key expire: " + uPlaneParams[7] + ",notify interval: " + uPlaneParams[8] + ",:VNM uri " + uPlaneParams[9];
                    act.logMessage(6, log1);
                    String log2 = "M-Plane param VNC type: " + mPlaneParams[0] + ",version: " + mPlaneParams[1] + ",userid: " + mPlaneParams[2] + ",VNM uri: " + mPlaneParams[3] + ",VNM addr: " + mPlaneParams[4] + ",VNM port: " + mPlaneParams[5] + ",notify interval: " + mPlaneParams[6];
                    act.logMessage(6, log2);
                    break;
                }
                break;
            // States 2 and 3 share the watch logic and differ only in the display code set just
            // below.
            case 2:
            case 3:
                if (this.state == 2) {
                    act.vpnError = 768;
                }
                if (this.state == 3) {
                    act.vpnError = 1024;
                }
                if (this.startTime != null) {
                    this.elapsedSeconds = secondsSince(this.startTime);
                    // txBytes is given the elapsed seconds here, not a byte count.
                    act.txBytes = this.elapsedSeconds;
                }
                int vncStatus = act.getVncStatus();
                int vncError = act.getVncError();
                // An error ends the tunnel; a status of 999 suppresses the error report.
                if (vncError != 0) {
                    if (vncStatus != 999) {
                        act.onError(vncError);
                    }
                    this.state = 0;
                    this.serviceStarted = 0;
                } else if (vncStatus == 0) {
                    act.onError(-5060);
                    this.state = 0;
                    this.serviceStarted = 0;
                } else if (vncStatus >= 500 && vncStatus <= 599) {
                    if (this.serviceStarted == 0 && this.state == 2) {
                        int routeCount = act.getIpInfo(this.netInfo.addrBytes, this.netInfo.maskBytes);
                        // A negative route count closes the tunnel, shows 2304 and reports -5070.
                        if (routeCount < 0) {
                            act.closeVnc();
                            this.serviceStarted = 0;
                            this.state = 0;
                            act.vpnError = 2304;
                            act.onError(-5070);
                            return;
                        }
                        this.netInfo.entryCount = routeCount;
                        // Each route index from 0 to routeCount-1 is read into a new NetEntry and
                        // decoded before it is added.
                        for (int i = 0; i < routeCount; i++) {
                            NetEntry entry = new NetEntry();
                            act.getRouteInfo(i, entry.addrBytes, entry.maskBytes);
                            entry.decode();
                            this.netInfo.entries.add(entry);
                        }
                        act.getDnsInfo(this.netInfo.gatewayBytes, this.netInfo.dnsBytes);
                        this.netInfo.decodeAddresses();
                        // This flag stops the block from running again for the same tunnel until a
                        // failure resets it.
                        this.serviceStarted = 1;
                        act.vpnError = 768;
                        this.startTime = new Date();
                        act.endDate = this.startTime;
                        Intent svc = new Intent(act, ConnectionService.class);
                        svc.putExtra("NET", this.netInfo);
                        this.serviceIntent = svc;
                        // startForegroundService exists only from API 26; older releases use
                        // startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            act.startForegroundService(this.serviceIntent);
                        } else {
                            act.startService(this.serviceIntent);
                        }
                    }
                    act.vpnHost = this.netInfo.address + "/" + this.netInfo.prefixLength;
                    act.retryCount = this.netInfo.entryCount;
                    // serverAddress is given the gateway and serverPort the DNS address, both
                    // decoded strings that may be null.
                    act.serverAddress = this.netInfo.gatewayAddr;
                    act.serverPort = this.netInfo.dnsAddr;
                    act.getInfo(this.info);
                    act.txPackets = this.info[2];
                    act.rxBytes = this.info[4];
                    act.dropCount = this.info[0];
                    act.rxPackets = this.info[1];
                    act.getTraffic(this.traffic);
                    act.errorCount = this.traffic[0];
                    act.lostCount = this.traffic[1];
                    act.idleTime = this.traffic[2];
                    act.uptime = this.traffic[3];
                    act.totalBytes = this.traffic[4];
                    act.peakBytes = this.traffic[5];
                } else if (vncStatus >= 300 && vncStatus <= 399) {
                    act.vpnError = 560;
                } else if (vncStatus < 200 || vncStatus > 299) {
                    if (vncStatus != 999) {
                        act.vpnError = 544;
                    }
                    this.state = 0;
                    this.serviceStarted = 0;
                } else {
                    // Only 200–299 reaches this branch.
                    act.vpnError = 528;
                }
                break;
        }
    }

    /**
     * Writes params[0..count-1] to the debug log as pc[i]=value; count must not exceed the array
     * length.
     */
    private void logParams(String[] params, int count) {
        for (int i = 0; i < count; i++) {
            StringBuilder log;
            if (params[i] != null) {
                log = new StringBuilder();
                log.append("pc[");
                log.append(i);
                log.append("]=");
                log.append(params[i]);
            } else {
                log = new StringBuilder();
                log.append("pc[");
                log.append(i);
                log.append("]=null");
            }
            Log.d("Vnc4", log.toString());
        }
    }

    /**
     * The first call creates the monitor and starts its thread; later calls return the same object
     * without a new thread.
     */
    public static ConnectionMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectionMonitor();
            new Thread(instance).start();
        }
        return instance;
    }

    /**
     * Whole seconds between date and now, cut off by integer division; e.g. 2500 ms gives 2.
     */
    private static long secondsSince(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        return (now.getTimeInMillis() - then.getTimeInMillis()) / 1000;
    }

    @Override
    public void run() {
        Log.i("Vnc4", "start monitor_loop");
        Vnc4Activity.getActivity().lastMessage = "Disconnected";
        Vnc4Activity.getActivity().vpnError = 1040;
        while (true) {
            try {
                Thread.sleep(1000L);
                updateState();
                Vnc4Activity.getActivity().onStatusPoll();
                Vnc4Activity.getActivity().flushLog();
            } catch (InterruptedException e) {
                Log.i("Vnc4", "exit monitor_loop");
                return;
            }
        }
    }

    static {
        // Loads the native library when the class is initialized, before getInstance can start the
        // thread.
        System.loadLibrary("vnc");
    }
}
