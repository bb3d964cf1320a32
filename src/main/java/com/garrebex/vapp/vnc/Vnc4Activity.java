/*
 * Activity that fronts the native library loaded as "vnc". It keeps a static instance that
 * ConnectionService reads, obtains VPN consent, starts the connection through jniVNG and stops it
 * through jniVNCClose. Progress is kept in the shared ConnectionMonitor state: connectVpn acts
 * only from 0, onActivityResult sets 1 while starting, and disconnectVpn acts only from a nonzero
 * state and sets 3. It also writes a daily log file in app-private storage, fed by logMessage and
 * by lines drained from the native logger in flushLog. initConfig must run before connectVpn so
 * that loginParams exists.
 */
package com.garrebex.vapp.vnc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Vnc4Activity extends AppCompatActivity implements ActivityResultCallback<ActivityResult> {
	public static Vnc4Activity instance = null; //to be accessed from VPN Service
	/**
	 * Static, so the open flag is shared by all instances; openLogFile sets it to 1 and
	 * closeLogFile sets it back to 0.
	 */
	private static int logOpen = 0;
	public int logLevel;
	public int status=0;
	public int vpnError;
	public Date startDate;
	public Date endDate;
	public long txBytes;
	public long rxBytes;
	public long txPackets;
	public long rxPackets;

	public long totalBytes;
	public long peakBytes;
	public long dropCount;
	public long idleTime;
	public long uptime;

	public long errorCount;
	public int retryCount;
	public String lastMessage;
	public long lostCount;
	
	public String version = "4.0.0";
	public String driverName = "Android Driver";
	public String userId;
	public String domain;
	public String vngUser;
	public String vngAddress;
	public String vngPort;
	public String vpnHost;
	public String serverAddress;
	public String serverPort;
	public int certResourceId;
	public final String logSuffix = "_AppLog_androidvnc";
	public boolean loggingEnabled;
	public String logFileName;

	private String vncType;
	private String vnmVersion;
	private String vnmUri;
	private String vnmAddr;
	private String vnmPort;

	/**
	 * Day of month of the last rotation. Day numbers start at 1, so the first flushLog after
	 * startup always rotates.
	 */
	private static int logDay = 0;
	
	private LoginParams loginParams; 
	private FileOutputStream logOutputStream=null;
	private BufferedWriter logWriter = null;

    /**
     * Registered during field initialization because AndroidX requires registration before the
     * activity starts; results arrive in onActivityResult below.
     */
    ActivityResultLauncher<Intent> vpnPermissionLauncher = registerForActivityResult(
    		new ActivityResultContracts.StartActivityForResult(), this);
	
    static{
        // Loads the native library when the class is first initialized, before any jni method can
        // be called.
        System.loadLibrary("vnc");
    }

    private native void jniGetInfo(int[] info);
    private native void jniGetTraffic(int[] status);
    private native int jniGetVNCStatus();
	private native int jniGetVNCError();
	private native int jniGetVNGStatus();
	private native int jniGetVNGError();
    private native int jniGetIP(byte[] ip, byte[] mask);
    private native int jniGetDNS(byte[] gateway, byte[] dns);
	private native int jniGetRoute(int index, byte[] ip, byte[] mask);
    private native int jniVNC(String[] vncInfo, String[] vngInfo);
	private native void jniVNCClose();
	private native int jniVNG(String[] vngInfo, byte[] certInfo);
	private native int jniLogInit();
	private native int jniLogGetState(int[] status);
    private native String jniLogGet();
	private native int jniLogStart(int level);
	private native int jniLogStop();
	private native int jniGetVNCParams(String[] vncParams);

	private void getLogState(int[] logState) {
		jniLogGetState(logState);
	}
	
    private int initLog(){
    	return jniLogInit();
    }
    private int startLog(int level){
    	return jniLogStart(level);
    }
    private int stopLog(){
    	return jniLogStop();
    }
    private void syncConfig(){
    	loginParams.userId = userId;
    	loginParams.domain = domain;
    	loginParams.vngName = vngUser;
    	loginParams.vngAddr = vngAddress;
    	loginParams.vngPort = vngPort;
    	loginParams.vncType = vncType;
    	loginParams.version = vnmVersion;
    	loginParams.vnmUri = vnmUri;
    	loginParams.vnmAddr = vnmAddr;
    	loginParams.vnmPort = vnmPort;
    	// status is 1 only for a non-empty userId, and onActivityResult refuses to connect without
    	// it.
    	loginParams.status  = ((userId != null) && (userId.equals("") == false)) ? 1:0;
    }
    static Vnc4Activity getActivity(){
    	return instance;
    }
    private String readLogLine(){
    	return jniLogGet();
    }

    /**
     * Callers must make sure logWriter is non-null. It is synchronized with the other log-file
     * methods, so a write cannot interleave with closeLogFile.
     */
    private synchronized int writeLogLine(String msg){
    	int status = 0;
    	try {
    		logWriter.write(msg+"\n");
		} catch (IOException e) {
			status = -1;
		}
    	return status;
    }
    private synchronized int writeLogIfReady( String msg){
    	if(loggingEnabled == false) return -1;
    	if(logOpen==0) return -1;
    	if (logWriter==null) return -1;
    	if( writeLogLine(msg) < 0) return -1;
    	return 0;
    }

    /**
     * Opens logname in app-private storage in append mode, so repeated opens on the same day add
     * to one file. It returns 0 without opening when logging is off, and -1 for a level outside 0
     * to 7 or a null name.
     */
    private int openLogFile(int level, String logname){
        int status = 0;
        logOpen = 0;

    	if(loggingEnabled == false) return 0;
    	logLevel = level;
        logFileName = logname;
        if (logLevel < 0 || logLevel > 7) {
            return -1;
        }
        if (logFileName == null) {
        	return -1;
        }
        try {
            logOutputStream = openFileOutput(logFileName,
                              Context.MODE_PRIVATE | Context.MODE_APPEND);
            OutputStreamWriter output = new OutputStreamWriter(logOutputStream);
            logWriter = new BufferedWriter(output);
        } catch (FileNotFoundException e) {
            status = -1;
        }
        // logOpen becomes 1 even after FileNotFoundException; the write paths also require a
        // non-null logWriter, so nothing is written when the open failed.
        logOpen = 1;
        return status;
    }
    
    private synchronized void closeLogFile(){
    	// Returns without action unless a file is open; afterwards all three fields are cleared,
    	// even if a close throws.
    	if (logOpen==0 || logOutputStream==null || logWriter == null ) return;
    	try {
    		logWriter.flush();
    		logWriter.close();
    		logOutputStream.close();
		} catch (IOException e1) {
		}
		
    	logOutputStream=null;
    	logWriter=null;
    	logOpen = 0;
    }

    /**
     * Both hooks are empty in this class; onError receives the negative codes used below.
     */
    public void onError(final int errorCode){};
    public void onStatusPoll(){};
    /**
     * Called from ConnectionService's worker thread when the tunnel ends. disconnectVpn sets
     * serviceStarted to 0 first, so a user-requested close reports no error, while an end with
     * serviceStarted still 1 reports -5010.
     */
    public void onConnectionClosed(String result){
    	ConnectionMonitor connectionMonitor = ConnectionMonitor.getInstance();

		closeVnc();
    	if( connectionMonitor.serviceStarted == 1){
    		onError(-5010);				//Unexpected error Closed
    	}
    }
    
    /**
     * Needs loginParams from initConfig. VpnService.prepare returns an intent when the user has
     * not yet consented; null means consent already exists, so the result handler is called
     * directly with RESULT_OK.
     */
    public int connectVpn(){
    	syncConfig();
    	ConnectionMonitor connectionMonitor = ConnectionMonitor.getInstance();
    	if( connectionMonitor.state == 0) {
    		Intent vpnIntent = VpnService.prepare(this);
    		if (vpnIntent != null) {
    			vpnPermissionLauncher.launch(vpnIntent);
            } else {
    			onActivityResult(new ActivityResult(Activity.RESULT_OK, null));		//Imediate call
            }	
    	}
    	return 0;
    }

    public int disconnectVpn(){
    	ConnectionMonitor connectionMonitor = ConnectionMonitor.getInstance();
    	// The native side is closed first, and then the service is asked to stop; it tears down on
    	// its own worker thread.
    	if( connectionMonitor.state != 0) {
	        logMessage(6, "Vpath disconnecting.");
	    	jniVNCClose();
	    	connectionMonitor.state = 3;
	    	connectionMonitor.serviceStarted = 0;
	    	ConnectionService connectionService = ConnectionService.getInstance();
	    	if(connectionService != null ) {
	    		connectionService.stopConnection();
	    	}
    	}
    	return 0;
    }

    public void flushLog(){
    	if(loggingEnabled == false) return;
    	// Compares days of the month, so the first flush on a new day rotates to a new dated file
    	// before writing.
    	if(Calendar.getInstance().get(Calendar.DATE) != logDay) {
    		rotateLog();
    	}
    	int[] logState = {0, 0, 0, 0};
    	// drain the lines buffered by the native logger
    	while(true) {
    		getLogState(logState);
    		// Element 2 of the native state decides whether more lines are waiting; each pass
    		// reads and writes one line.
    		if(logState[2] <= 0) break;
    		writeLogIfReady(readLogLine());
    	}
    	if(logWriter != null) {
    		try {
    			logWriter.flush();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Creates loginParams only once and makes sure the ConnectionMonitor singleton exists;
     * syncConfig and onActivityResult both depend on loginParams.
     */
    protected int initConfig(){
		if(loginParams == null ) loginParams = new LoginParams();
		ConnectionMonitor.getInstance();
        return 0;
    }

	/**
	 * Reinitializes native logging and switches to a file named yyyyMMdd followed by logSuffix.
	 * Native logging is stopped and the old file closed before both restart with logLevel, when
	 * logging is enabled. The status values are summed, and -1 is returned when the total is
	 * negative.
	 */
	public int rotateLog(){
    	int initStatus = 0;

        initStatus += initLog();
        Calendar cal = Calendar.getInstance();
        logDay = cal.get(Calendar.DATE);

		//Log File rotation
        SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyyMMdd");
        String dateStr = dateFormat.format(new Date());
        logFileName = dateStr+logSuffix;

        stopLog();
        closeLogFile();
        
        if(loggingEnabled != false) {
            initStatus += startLog(logLevel);
            initStatus += openLogFile(logLevel, logFileName);
    		if( initStatus < 0) return -1;
            logMessage(6, "VNC4 logging start...");
    	}
        return 0;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
           super.onCreate(savedInstanceState);
           instance = this;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    }

	/**
	 * Handles the consent result. In state 1 it does nothing; in state 2 it closes the native
	 * connection and stops the service as disconnectVpn does; otherwise it starts a connection. A
	 * result other than RESULT_OK changes nothing.
	 */
	@Override 
	public void onActivityResult(ActivityResult result){
		ConnectionMonitor connectionMonitor = ConnectionMonitor.getInstance();
        if (result.getResultCode() == Activity.RESULT_OK) {
        	if(connectionMonitor.state == 1) return;  //NO duplication command
        	if(connectionMonitor.state == 2 ){
        		jniVNCClose();
            	connectionMonitor.state = 3;
            	connectionMonitor.serviceStarted = 0;
            	ConnectionService connectionService = ConnectionService.getInstance();
            	if( connectionService != null) { connectionService.stopConnection(); }
                return;
        	}
            logMessage(6, "Vpath connect start.");
            connectionMonitor.serviceStarted = 0;
        	connectionMonitor.state = 1;
            // Preset error code, replaced by 16 for an unreadable or empty certificate or by 32
            // when jniVNG fails.
            vpnError = 304;
            InputStream inputStream = getResources().openRawResource(certResourceId);

            // At most 9999 bytes are read, so the last byte of the 10000-byte buffer stays 0; a
            // zero first byte is treated as an empty certificate.
            byte[] buffer = new byte[10000];
            for(int i=0;i<10000;i++) {
            	buffer[i]=0;
            }
            try {
            	inputStream.read(buffer, 0, 9999);
            } catch (IOException e) {
                 vpnError = 16;
                 connectionMonitor.state = 0;
                 logMessage(4, "IO error(reading cert file).");
                 return;
            }
            if( buffer[0] == 0 ){
           	    vpnError = 16;
		        connectionMonitor.state = 0;
	            logMessage(4, "illigal cert file.");
                return;
            }
            Log.d("Vnc4", "CERTlen="+buffer.length);
            if(loginParams.status != 0 && loginParams.userId != null && loginParams.userId.equals("") == false) {
            	String[] vngData = {loginParams.userId, loginParams.domain, loginParams.vngName, loginParams.vngAddr, loginParams.vngPort};
            	logMessage(6, "C-Plane start UserID: "+loginParams.userId+",Domain: "+loginParams.domain+",VNG addr: "+loginParams.vngAddr+",VNG port: "+loginParams.vngPort);
            	// The whole 10000-byte buffer is passed, certificate first and zeros after it. A
            	// nonzero return puts the monitor back to 0, so connectVpn can try again.
            	if(jniVNG(vngData, buffer) != 0){
            		vpnError = 32;
            		connectionMonitor.state = 0;
            	}
            }
            else {
            	connectionMonitor.state = 0;
            	logMessage(5, "userID not available.");
            	onError(-5000);							//No UserId
            }
        }
	}

	void closeVnc(){
		jniVNCClose();
	}

    /**
     * The public methods from here down pass their arguments unchanged to the matching native
     * method and return its result.
     */
    public int startVnc(String[] vncP, String[] vpnP){
    	return jniVNC(vncP, vpnP);
    }

    public void getInfo(int[] ipInfo){
    	jniGetInfo(ipInfo);
    }
    public void getTraffic(int[] stat){
    	jniGetTraffic(stat);
    }
    public int getVncStatus(){
    	return jniGetVNCStatus();
    }
	public int getVncError(){ return jniGetVNCError(); }

	public int getVncParams(String[] params){ return jniGetVNCParams(params); }

	public int getVngStatus(){
    	return jniGetVNGStatus();
    }
	public int getVngError(){
		return jniGetVNGError();
	}
    public int getIpInfo(byte[] ip, byte[] mask){
    	return jniGetIP(ip, mask);
    }
    public int getDnsInfo(byte[] gw, byte[] dns){
    	return jniGetDNS(gw, dns);
    }

    public int getRouteInfo(int routeNo, byte[] ip, byte[] mask){
    	return jniGetRoute(routeNo, ip, mask);
    }
//======================================================
//Util
//======================================================
	public int logMessage(int level, String str){
		if (loggingEnabled == false ) return -1;
		if (logOpen==0) return -1;
		if (logWriter==null) return -1;
		if (level > logLevel) return 0;			//levels above logLevel are not logged
		String leveledLog = null;

    	SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        String dateStr = dateFormat.format(new Date());

        switch (level) {
            case 0:
                leveledLog = dateStr+" [PANIC] "; break; /* Highest priority */
            case 1:
                leveledLog = dateStr+" [ALERT] ";  break;
            case 2:
                leveledLog = dateStr+" [CRIT] ";  break;
            case 3:
                leveledLog = dateStr+" [ERR] ";   break;
            case 4:
                leveledLog = dateStr+" [WARN] ";    break;
            case 5:
                leveledLog = dateStr+" [NOTICE] ";    break;
            case 6:
                leveledLog = dateStr+" [INFO] ";  break;
            case 7:
                leveledLog = dateStr+" [DEBUG] ";  break;     /* Lowest priority */
            default:
        		return -1;
        }
    	if(writeLogLine(leveledLog + str) < 0) return -1;
    	return 0;
	}

}
