/*
 * Runs beside ConnectionService as a second thread. It pulls packets from native code with
 * jniRecvTunnel and writes them into the VPN tunnel's output stream, the reverse of the service's
 * own read loop. It keeps going while running is true and the shared static
 * ConnectionService.connectionState is 1, so the service must set that state before starting this
 * thread.
 */
package com.garrebex.vapp.vnc;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

class ConnectionCoService extends Thread {
	volatile boolean running;
	ConnectionService service;
    FileOutputStream tunnelOut;
	ByteBuffer recvBuffer = ByteBuffer.allocate(2000);
	
    public native int jniRecvTunnel(byte[] data);

    // Matches a 60 byte ICMP echo reply with identifier 1 and sequence 1; such packets are not written back.
    private boolean isEchoReply(ByteBuffer stream){
    	if(stream == null) return false;
    	// The limit is set in run to the received length, so only packets of exactly 60 bytes can
    	// match.
    	if(stream.limit() != 60) return false;
    	byte[] p = stream.array();
    	if (p == null) return false;
    	if (p.length < 60) return false;
    	if (p[0] != 0x45) return false;			//IP V4 with HEADERLEN=20 
    	if (p[9] != 1) return false;           	// ICMP
    	if (p[20] != 0) return false;           // only REPLY
    	if (p[21] != 0) return false;
    	if (p[24] != 0) return false;			// identifier = 1
    	if (p[25] != 1) return false;
    	if (p[26] != 0) return false;			// sequence = 1
    	if (p[27] != 1) return false;
    	return true;
    }
    
    /**
     * Only clears the flag; the thread sees it at its next loop check, once any jniRecvTunnel call
     * in progress has returned.
     */
    public void stopRunning() {running = false;}

	public ConnectionCoService(FileOutputStream tunnelOut, ConnectionService baseService) {
		service = baseService;
        this.tunnelOut = tunnelOut;
        running = true;
    }

    @Override
    public void run() {
    	boolean writeFailed=false;
    	Log.w("Vnc4-CoService", "--- Start CoService---");
        while (running) {
        	// Also stops when the service clears the shared state, so a normal stop needs no
        	// separate stopRunning call.
        	if(ConnectionService.connectionState != 1) break;
        	int recvlen=0;
    		recvBuffer.clear();
    		recvlen = jniRecvTunnel(recvBuffer.array());
    		if(recvlen > 0){
    			recvBuffer.limit(recvlen);
    			// Packets that match isEchoReply are dropped here and never reach the tunnel.
    			if(isEchoReply(recvBuffer)) continue;
    			try {
    				tunnelOut.write(recvBuffer.array(), 0, recvlen);
    			} catch (IOException e) {
    				writeFailed = true;
    				running = false;
    			}
    		}
        }
        // A failed write ends the loop and asks the service to stop, which ends its read loop and
        // closes the tunnel; the fields are cleared only on this path.
        if( writeFailed == true){
        	service.stopConnection();
        	service = null;
        	recvBuffer = null;
        	tunnelOut = null;
        }
        Log.w("Vnc4-CoService", "--- Stop CoService---");
	}
}
