/*
 * Runs the VPN as a foreground service. onStartCommand reads a NetInfo from the intent, starts a
 * worker thread on run, and shows an ongoing notification that a main-thread timer refreshes each
 * second. The worker builds the tunnel in executeConnection, then reads packets leaving the device
 * and hands them to native code with jniSendTunnel, while a ConnectionCoService thread carries
 * native traffic back into the tunnel. The static connectionState is the shared stop signal for
 * both loops and the timer; stopConnection, onDestroy and onRevoke clear it. When the worker ends,
 * it closes the streams, reports to Vnc4Activity and stops the service.
 */
package com.garrebex.vapp.vnc;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garrebex.vapp.MainActivity;
import com.garrebex.vapp.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

public class ConnectionService extends VpnService implements Runnable {

    private static final String SRC_TAG = "Vnc4-Service";
	private static final String CHANNEL_ID = "com.garrebex.vapp.vnc";
	/**
	 * Set in onStartCommand and cleared at the end of run; Vnc4Activity reaches it through
	 * getInstance to call stopConnection.
	 */
	private static ConnectionService instance;
	private Thread workerThread;
	/**
	 * Volatile because the worker, the main thread and the CoService all write it, and their loops
	 * poll it.
	 */
	public static volatile int connectionState = 0; // 0: stopped 1: running

	private Handler handler;
	Vnc4Activity activity;
	NetInfo netConfig;
	FileInputStream tunnelIn;
	FileOutputStream tunnelOutStream;
	ConnectionCoService coService;
    private ParcelFileDescriptor tunnelFd;
    
    Date connectTime;
    private NotificationCompat.Builder notificationBuilder;
    private String ipAddress;

    private native int jniSendTunnel(byte[] data, int len);

    private void addVpnRoutes(Builder vpnBuilder){
    	if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
    		return;
    	}
    	
    	String addrStr = netConfig.address;
    	String[] array = addrStr.split("\\."); 
    	if(array.length != 4) {
    		return;
    	}
    	
    	int idx = netConfig.prefixLength / 8;
    	byte[] addrMask = new byte[4];
    	for(int i=0; i<4; i++) {
    		if(i <= idx){
    			addrMask[i] = (byte)Integer.parseInt(array[i]);
    		}else{
    			addrMask[i] = (byte)0x00;
    		}
    	}
    	int mod = netConfig.prefixLength % 8;
		// With prefix 24, idx is 3 and mod is 0; the shift by 8 leaves 0x00 in the low byte, which
		// clears byte 3 and gives x.y.z.0. With prefix 32, idx is 4 and all four bytes stay as
		// parsed.
		if(idx <=3 ){
			// keep only the network bits of the partially masked byte
			byte mask = (byte)(-1 << (8-mod));
			addrMask[idx] = (byte)(mask & addrMask[idx]);
		}
		// The & 0xff prints each byte as 0 to 255 instead of a negative number.
		String network = String.format("%d.%d.%d.%d", addrMask[0] & 0xff, addrMask[1] & 0xff, addrMask[2] & 0xff, addrMask[3] & 0xff);
		
    	try{
    		vpnBuilder.addRoute(network, netConfig.prefixLength);
    	}catch(java.lang.IllegalArgumentException e){
			Log.w(SRC_TAG, "addRoute: IllegalArgumentException ("+ network + "/" + netConfig.prefixLength + ")");
    	}
    }
    /**
     * Logs the length of UDP packets sent to port 53. It reads the protocol at byte 9 and the
     * destination port at bytes 22 and 23, which assumes a 20-byte IPv4 header.
     */
    static void logDnsPacket(ByteBuffer stream) {
    	int len = stream.limit();
    	byte[] p = stream.array();
    	if( p[9] != 17) return;  //UDP only
    	if( (p[22] != 0) || (p[23] != 53)) return;  //DNS Only   target port 53
    	Log.w(SRC_TAG, "DNS "+len); 
    }
 	
	/**
	 * Splits seconds into hours, minutes and seconds and drops leading zero units: 3725 gives 1
	 * hour 02 minutes 05 seconds, 125 gives 2 minutes 05 seconds, and 42 gives only 42 seconds.
	 */
	private String formatElapsed(Long seconds){
		Long nh = seconds/60/60;
		Long nm = seconds/60%60;
		Long ns = seconds%60%60;
		String str = "";
		if( nh == 0){
			if( nm == 0){
				str = String.format("%d秒", ns);
			}else{
				str = String.format("%d分%02d秒", nm, ns);
			}
		}else{
			str = String.format("%d時間%02d分%02d秒", nh, nm, ns);
		}
		return str;
	}
	
    /**
     * Used on the worker's exit paths and from finalize, so each field is null-checked before
     * closing and cleared afterwards; it also tells the CoService to stop.
     */
    private void closeTunnel() {
        try {
            if (tunnelFd != null) {
                tunnelFd.close();
            }
            tunnelFd = null;
            if (tunnelIn != null) {
                tunnelIn.close();
            }
            tunnelIn = null;
            if (tunnelOutStream != null) {
                tunnelOutStream.close();
            }
            tunnelOutStream = null;
        } catch (IOException e) {
            // Ignore.
        }
        if (coService != null){
        	coService.stopRunning();
        	coService = null;
        }
    }

    /**
     * Builds and establishes the VPN interface from netConfig and starts the CoService. It then
     * loops, reading outgoing packets, until connectionState becomes 0 or a read fails; the
     * returned text becomes the result passed to onConnectionClosed.
     */
    private String executeConnection() throws InterruptedException {
    	Log.w(SRC_TAG, "--- Start execute_connec");
    	int len = 0;
        int delay = 1;
        Builder builder;
        ByteBuffer packet;

		builder = new Builder();
		builder.setMtu(1450);
		builder.addAddress(netConfig.address, netConfig.prefixLength);
		Log.w(SRC_TAG, "Set VPN Builder IP="+netConfig.address+"/"+netConfig.prefixLength);
		activity.logMessage(6,"IP= "+netConfig.address+"/"+netConfig.prefixLength);
		activity.logMessage(6,"IP Route number= "+netConfig.entryCount);
		// A route that fails validation is logged and skipped, so one bad entry does not stop the
		// setup.
		for( int i=0; i< netConfig.entryCount; i++){
			NetEntry entry = netConfig.entries.get(i);
			activity.logMessage(6,"IP Route= "+entry.address+"/"+entry.prefixLength);
			try{
				builder.addRoute(entry.address, entry.prefixLength);
			}catch(java.lang.IllegalArgumentException e){
				activity.logMessage(4, "addRoute: IllegalArgumentException (" + entry.address + "/" + entry.prefixLength + ")");
			}
		}

		addVpnRoutes(builder);
		
		// The gateway address is added before dnsAddr, as the first DNS server.
		if (netConfig.gatewayAddr != null) {
			builder.addDnsServer(netConfig.gatewayAddr);
			activity.logMessage(6, "DNS server1= "+netConfig.gatewayAddr);
		}
		if (netConfig.dnsAddr != null) {
			builder.addDnsServer(netConfig.dnsAddr);
			activity.logMessage(6, "DNS server2= "+netConfig.dnsAddr);
		}
        tunnelFd = builder.establish();

        // Both streams use the same descriptor: tunnelIn yields packets sent by apps on the
        // device, and tunnelOutStream delivers packets to them.
        tunnelIn = new FileInputStream(tunnelFd.getFileDescriptor());
        tunnelOutStream = new FileOutputStream(tunnelFd.getFileDescriptor());
		activity.logMessage(6, "VpnService start.");

		// Started only after the output stream exists and after run has set connectionState to 1,
		// because its loop exits at once otherwise.
		coService = new ConnectionCoService(tunnelOutStream, this);
		coService.start();

		// Read packets from the device and write to the tunnel.
		// And read replies from the tunnel and write back to the device.
		packet = ByteBuffer.allocate(2000);

		while (true) {
			// Checked once per pass, so a stop request takes effect after the current read or
			// sleep returns.
			if(connectionState==0)break;
			// Read the outgoing packet from the input stream.
			try {
				len = tunnelIn.read(packet.array());
			} catch (IOException e) {
				Log.w(SRC_TAG, "--- execute_connec in.read IOException");
				activity.logMessage(5, "VpnService stop by IOException.");
				String message = e.getMessage();
				closeTunnel();
				connectionState = 0;
				Log.w(SRC_TAG, "--- Stop execute_connec");
				return message;
			}
			if (len > 0) {
				packet.limit(len);
				logDnsPacket(packet);
				jniSendTunnel(packet.array(), len);
				packet.clear();
				delay = 1;
			} else {
				// Idle backoff: delay doubles through 2, 4 and so on up to 64 and 128, then stays
				// at 128 ms because 128 is not below 100. Any received packet resets it to 1.
				if (delay < 100) {  delay *= 2; }
				Thread.sleep(delay);
			}
		}
		activity.logMessage(5, "VpnService stop.");
		closeTunnel();
		connectionState = 0;
		Log.w(SRC_TAG, "--- Stop execute_connec");
		return "stoped by external cause";
	}

	public static ConnectionService getInstance() {
		return instance;
	}

	/**
	 * Posts a task on the main looper that recomputes the elapsed time from connectTime each
	 * second and reposts itself, and stops rescheduling once connectionState is 0. It uses
	 * notification id 19343, the same id given to startForeground, so it replaces the foreground
	 * notification.
	 */
	private void startStatusTimer() {
		activity = Vnc4Activity.getActivity();
		handler = new Handler(Looper.getMainLooper());
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(connectionState==0) {
					return;
				}
				Date nowDate = new Date(System.currentTimeMillis());
				long totaltime = (nowDate.getTime() - connectTime.getTime())/1000;
				String status = String.format("IP Address: %s, 接続時間: %s", ipAddress, formatElapsed(totaltime));
				updateNotificationText(status);
				NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notifyManager.notify(19343, notificationBuilder.build());
				handler.postDelayed(this, 1000);
			}
		};
		handler.postDelayed(runnable, 1000);
	}
	
	private void updateNotificationText(String text) {
		notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		}finally {
			closeTunnel();
		}
	}

	/**
	 * Only sets the flag; the worker loop notices it on its next pass and does the teardown
	 * itself.
	 */
	public void stopConnection() { connectionState = 0; }

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationHelper.createChannel(getApplicationContext(),CHANNEL_ID, "ConnectionService");
		}
	}

	@Override
	public void onDestroy() {
		// Clearing the state ends both loops; the interrupt wakes the worker from Thread.sleep,
		// and it then takes the InterruptedException path in run.
		connectionState = 0;
		if(coService != null) coService.stopRunning();
		if (workerThread != null) { workerThread.interrupt(); }
	}

	@Override
	public void onRevoke() {
		// Called when the system revokes the VPN permission; it tears down the same way as
		// onDestroy.
		onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		
		// A repeated start interrupts the previous worker before a new one is created over the
		// same fields.
		if (workerThread != null) { workerThread.interrupt(); }
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			netConfig = intent.getSerializableExtra("NET", NetInfo.class);
		} else {
			netConfig = (NetInfo) intent.getSerializableExtra("NET");
		}
		workerThread = new Thread(this, "VNC4Service");
		workerThread.start();
		
		ipAddress=netConfig.address+"/"+netConfig.prefixLength;
		// connectTime is the base for the elapsed time shown by the status timer.
		connectTime=new Date(System.currentTimeMillis());

		Intent contentIntent = new Intent(getApplicationContext(), MainActivity.class);
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentPendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, contentIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
		notificationBuilder.setContentTitle("VPN 接続中")
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_icon_notification)
				.setColor(26806)
				.setContentIntent(contentPendingIntent)
				.setOngoing(true)
				.setOnlyAlertOnce(true);
		
		updateNotificationText(String.format("IP Address: %s, 接続時間: 0秒", ipAddress));
	    startStatusTimer();

		int noticeId=19343;
        startForeground(noticeId, notificationBuilder.build());
		
		// START_NOT_STICKY: the system does not recreate the service after killing it, so there is
		// no restart with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void run() {
		Log.w(SRC_TAG, "--- Start ConnectionService");
		String result = null;
		// Set before executeConnection so that the CoService loop, which requires state 1, keeps
		// running.
		connectionState = 1;
		activity = Vnc4Activity.getActivity();
		
		try {
			result = executeConnection();
		}catch (InterruptedException | IllegalStateException e) {
			result = e.getMessage();
			closeTunnel();
		}

        if( tunnelIn != null ) {
        	try {
				tunnelIn.close();
			} catch (IOException e) {}
        }
        if( tunnelOutStream != null ) {
        	try {
				tunnelOutStream.close();
			} catch (IOException e) {}
        }
        // Runs on the worker thread, not the main thread.
        activity.onConnectionClosed(result);
        tunnelIn=null;
        tunnelOutStream=null;
        
        connectionState = 0;
		instance = null;
		activity = null;
		Log.w(SRC_TAG, "--- Stop ConnectionService");
		stopSelf();
	}
}
