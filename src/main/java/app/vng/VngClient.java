/*
 * Runs the client side of a SIP-style control exchange with a VNG server over one TLS socket and
 * pulls tunnel settings out of the server's XML reply. The expected order is connect, optionally
 * queryIp, then sendInvite and receiveInviteResponse. If the response status is 407, the challenge
 * is kept and a second sendInvite adds an Authorization built from it. A 200 response fills ipv4,
 * port, description and sharedKey. Later come sendAck, sendBye with receiveByeResponse, and close.
 * The socket, cseq, branch, remoteUri, authParams and localEndpoint are shared across these calls,
 * so each call depends on state left by the ones before it.
 */
package app.vng;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.garrebex.vapp.R;

import app.vpn.DebugFlags;
import app.vpn.DeviceIdHelper;
import app.vpn.LogFiles;
import app.vpn.Md5Helper;
import app.vpn.NetworkInfo;
import app.vpn.StreamUtils;
import app.vpn.VpnPreferences;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VngClient
{
    /**
     * Tag-name paths from the XML root down to the element whose text is captured;
     * parseXmlResponse takes a value only when the open-tag stack equals one of these arrays
     * exactly.
     */
    private static final String logTag = "g";
    private static final String[] descriptionPath = new String[]{"VNAP", "Node", "VNCInfo", "Tunnel", "Cug", "Description"};
    private static final String[] ipv4Path = new String[]{"VNAP", "Node", "VNCInfo", "Tunnel", "DstVNS", "IPv4"};
    private static final String[] portPath = new String[]{"VNAP", "Node", "VNCInfo", "Tunnel", "DstVNS", "Port"};
    private static final String[] sharedKeyPath = new String[]{"VNAP", "Node", "VNCInfo", "Tunnel", "Crypt", "SharedKey"};
    private Context context;
    private boolean logEnabled;
    private String userName;
    private String domain;
    private SSLContext sslContext;
    private Socket socket;
    private SocketEndpoint localEndpoint;
    private String localMac;
    private SipUri localUri;
    private int cseq;
    private String branch;
    private SipUri remoteUri;
    private Map<String, String> authParams;
    private String authUser;
    private String authPassword;
    private String ipv4;
    private String port;
    private String description;
    private String sharedKey;

    public VngClient(Context context, boolean logEnabled, String sipId, String authUser, String authPassword)
    {
        this.context = context;
        this.logEnabled = logEnabled;

        int pos = sipId.indexOf('@');
        this.userName = sipId.substring(0, pos);
        this.domain = sipId.substring(pos);
        this.localUri = new SipUri(sipId, newRandomNumber());
        this.authUser = authUser;
        this.authPassword = authPassword;

        logEvent("C-Plane Start");
        log("UserID:" + sipId);
        log("HardwareAuthentication:" + Boolean.toString(!TextUtils.isEmpty(authPassword)));
    }

    /**
     * The fixed prefix is followed by a random hex value, and the result is stored once per INVITE
     * and reused as the Via branch of the matching ACK and BYE.
     */
    private String newBranch()
    {
        long rand = (long) (Math.random() * Long.MAX_VALUE);
        return "z9hG4bK" + Long.toHexString(rand);
    }

    private String newRandomHex()
    {
        long rand = (long) (Math.random() * Long.MAX_VALUE);
        return Long.toHexString(rand);
    }

    /**
     * Computes an MD5 digest as md5(a1:nonce:nc:cnonce:qop:a2). Here a1 =
     * md5(userName:realm:secret), where the secret is whatever DeviceIdHelper.appendSuffix returns
     * for authUser and authPassword, and a2 = md5("INVITE:" + uri). It reads realm, nonce, nc,
     * cnonce, qop and uri from the map, so buildAuthParams must fill them all first.
     */
    private String digestResponse(Map<String, String> authParams)
    {
        String realm = authParams.get("realm");
        String nonce = authParams.get("nonce");
        String nc = authParams.get("nc");
        String cnonce = authParams.get("cnonce");
        String qop = authParams.get("qop");
        String uri = authParams.get("uri");

        String input1 = String.format("%s:%s:%s", this.userName, realm, DeviceIdHelper.appendSuffix(this.authUser, this.authPassword));
        String a1 = Md5Helper.md5Hex(input1);
        String input2 = String.format("INVITE:%s", uri);
        String a2 = Md5Helper.md5Hex(input2);
        String input = String.format("%s:%s:%s:%s:%s:%s", a1, nonce, nc, cnonce, qop, a2);
        return Md5Helper.md5Hex(input);
    }

    /**
     * Copies algorithm, realm, nonce and qop from the stored 407 challenge and adds username,
     * target uri, a fixed nonce count and a fresh cnonce. The response entry is computed last,
     * because digestResponse reads the entries already placed in this map.
     */
    private Map<String, String> buildAuthParams()
    {
        Map<String, String> map = new HashMap<String, String>();
        final String[] keys = new String[]{"algorithm", "realm", "nonce", "qop"};
        for (String key : keys)
            map.put(key, this.authParams.get(key));
        map.put("username", this.userName);
        map.put("uri", "sip:" + this.remoteUri.getUri());
        map.put("nc", "00000001");
        map.put("cnonce", newRandomHex());
        map.put("response", digestResponse(map));
        return map;
    }

    /**
     * Yields a decimal string from 0 to 99999999, used as the local SIP URI tag.
     */
    private String newRandomNumber()
    {
        int num = (int) (Math.random() * 100000000);
        return Integer.toString(num);
    }

    /**
     * The random part is zero-padded to four digits, so 42 gives from + to + "Transaction0042".
     * The MD5 hex of that string fills the INVITE body.
     */
    private String newTransactionId(String from, String to)
    {
        int num = (int) (Math.random() * 10000);
        String s = String.format("%1$s%2$sTransaction%3$04d", from, to, num);
        return Md5Helper.md5Hex(s);
    }

    /**
     * Walks the pull-parser events while keeping a stack of open element names. Each TEXT event is
     * matched against the four paths, so a value deeper or shallower than a path is ignored. If a
     * path occurs twice, the last text wins. Only the description is URL-decoded as UTF-8.
     */
    private void parseXmlResponse(InputStream is) throws IOException, XmlPullParserException
    {
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(new InputStreamReader(is));

        Stack<String> stack = new Stack<String>();
        for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    stack.push(xpp.getName());
                    break;
                case XmlPullParser.TEXT:
                    if (Arrays.equals(stack.toArray(), descriptionPath))
                        description = URLDecoder.decode(xpp.getText(), "UTF-8");
                    else if (Arrays.equals(stack.toArray(), ipv4Path))
                        ipv4 = xpp.getText();
                    else if (Arrays.equals(stack.toArray(), portPath))
                        port = xpp.getText();
                    else if (Arrays.equals(stack.toArray(), sharedKeyPath))
                        sharedKey = xpp.getText();
                    break;
                case XmlPullParser.END_TAG:
                    stack.pop();
                    break;
            }
        }
    }

    /**
     * The stack trace always goes to standard error. A line is written to the app log only when
     * logging is enabled, and the full trace is written only in debug mode.
     */
    private void logError(int resultCode, String method, Exception e)
    {
        e.printStackTrace();
        if (!logEnabled)
            return;
        PrintWriter pw = LogFiles.createLogWriter(context, LogFiles.LogType.APPLOG);
        if (pw == null)
            return;
        pw.println(method + " is error occurred. (code=" + resultCode + ")");
        if (DebugFlags.isDebugMode(context))
            e.printStackTrace(pw);
        else
            pw.println(e.toString());
        StreamUtils.closeQuietly(pw);
    }

    /**
     * Debug mode logs the whole serialized message; otherwise only the start line and CSeq are
     * logged.
     */
    private void logResponse(SipMessage msg)
    {
        if (DebugFlags.isDebugMode(context))
            log(new String(msg.toBytes()));
        else
        {
            log(msg.getStartLine());
            log(msg.getCSeq());
        }
    }

    private void log(String message)
    {
        Log.d(logTag, message);
        if (!logEnabled)
            return;
        PrintWriter pw = LogFiles.createLogWriter(context, LogFiles.LogType.APPLOG);
        if (pw == null)
            return;
        pw.println(message);
        StreamUtils.closeQuietly(pw);
    }

    private void logEvent(String message)
    {
        Date now = Calendar.getInstance().getTime();
        log("[" + now + "] " + message);
    }

    private String readRawResource(Context context, int id)
    {
        return StreamUtils.readStream(context.getResources().openRawResource(id));
    }

    /**
     * Reads the start line, then header lines up to the first empty one, then exactly
     * Content-Length body bytes. It returns null on an empty start line or on an IOException,
     * which is logged with code 922.
     */
    private SipMessage receiveMessage(String tag)
    {
        SipMessage.MessageReader mr = null;
        try
        {
            SipMessage msg = new SipMessage();

            // startline
            InputStream is = this.socket.getInputStream();
            mr = new SipMessage.MessageReader(is);
            String line = mr.readLine();
            if (TextUtils.isEmpty(line))
                return null;
            msg.setStartLine(line);

            // headers
            while (true)
            {
                line = mr.readHeaderLine();
                if (TextUtils.isEmpty(line))
                    break;
                msg.parseHeaderLine(line);
            }

            // body
            int length = msg.getContentLength();
            if (length != 0)
            {
                byte[] body = new byte[length];
                mr.read(body);
                msg.setBody(msg.getContentType(), body);
            }

            logResponse(msg);
            return msg;
        }
        catch (IOException e)
        {
            logError(922, tag, e);
            return null;
        }
    }

    /**
     * A new buffered wrapper is made on each call and flushed, not closed, since closing a
     * socket's stream closes the socket. A failure is logged with code 921.
     */
    private boolean sendBytes(String tag, byte[] bytes)
    {
        OutputStream os = null;
        try
        {
            os = new BufferedOutputStream(this.socket.getOutputStream());
            os.write(bytes);
            os.flush();
            return true;
        }
        catch (IOException e)
        {
            logError(921, tag, e);
            return false;
        }
    }

    /**
     * The socket is set to null after closing, so repeated calls do nothing apart from logging the
     * finish event.
     */
    public void close()
    {
        try
        {
            if (this.socket != null)
            {
                this.socket.close();
                this.socket = null;
            }
        }
        catch (IOException e)
        {
            logError(912, "DISCONNECT", e);
        }
        logEvent("C-Plane Finish");
    }

    /**
     * Returns 0 on success or an error code. Code 901 means TLS is unavailable, 902 means the
     * context init failed, and 911 means an I/O failure. A hostname mismatch also ends as 911,
     * because SSLPeerUnverifiedException is an IOException.
     */
    public int connect()
    {
        // host
        VpnPreferences prefs = new VpnPreferences(this.context);
        String host = prefs.getVngHostFor(this.domain);
        int port = Integer.valueOf(prefs.getVngPort());
        InetSocketAddress address = new InetSocketAddress(host, port);
        log("VNG server:" + address);

        // ssl
        int resultCode = 0;
        try
        {
            this.sslContext = SSLContext.getInstance("TLS");
            this.sslContext.init(null, new TrustManager[]{new TrustAllManager()}, null);
            SSLSocketFactory sf = this.sslContext.getSocketFactory();
            SSLSocket sslSocket = (SSLSocket) sf.createSocket();
            this.socket = sslSocket;
            // A timeout of 0 means the connect waits with no limit.
            this.socket.connect(address, 0);
            sslSocket.startHandshake();
            // Host name checking is done by hand after the handshake, because a raw SSLSocket does
            // not check it; the socket is closed before throwing.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession()))
            {
                sslSocket.close();
                throw new SSLPeerUnverifiedException("Host name mismatch: " + host);
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            resultCode = 901;
            logError(resultCode, "CONNECT", e);
        }
        catch (KeyManagementException e)
        {
            resultCode = 902;
            logError(resultCode, "CONNECT", e);
        }
        catch (IOException e)
        {
            resultCode = 911;
            logError(resultCode, "CONNECT", e);
        }
        if (resultCode != 0)
            return resultCode;

        // The local address, its MAC and the local port set the endpoint used later in Via,
        // Contact and Call-ID.
        InetAddress ia = this.socket.getLocalAddress();
        this.localMac = NetworkInfo.getMacAddressFor(ia);
        int localPort = this.socket.getLocalPort();
        this.localEndpoint = new SocketEndpoint(ia.getHostAddress(), localPort);
        log("Connect from " + this.localEndpoint + " to " + address);

        // The counter restarts for each connection; sendInvite and sendBye increment it before
        // use.
        this.cseq = 0;

        return 0;
    }

    public String getIpv4()
    {
        return this.ipv4;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getPort()
    {
        return this.port;
    }

    public String getSharedKey()
    {
        return this.sharedKey;
    }

    public boolean queryIp()
    {
        if (!sendBytes("QUERY IP", "QUERY IP".getBytes()))
            return false;
        log("QUERY IP");

        byte[] answer = null;
        try
        {
            InputStream is = this.socket.getInputStream();
            answer = StreamUtils.readUntil(is, new byte[]{0x0a});
        }
        catch (IOException e)
        {
            logError(922, "QUERY IP", e);
        }

        String message = null;
        if (answer == null)
            message = "Cannot receive ANSWER IP.";
        else
        {
            log(new String(answer));
            String[] elements = new String(answer).split(" ");
            // The first token must be exactly ANSWER; the tokens after it are KEY:value pairs in
            // any order, and unknown keys are skipped.
            if (!"ANSWER".equals(elements[0]))
                message = "Invalid format of ANSWER IP.";
            else
            {
                String ip = null;
                String port = null;
                for (int i = 1; i < elements.length; i++)
                {
                    String[] s = elements[i].split(":");
                    if ("IP".equals(s[0]))
                        ip = s[1];
                    else if ("PORT".equals(s[0]))
                        port = s[1];
                }
                if (ip != null && port != null)
                {
                    this.localEndpoint = new SocketEndpoint(ip, Integer.valueOf(port));
                    return true;
                }
                else
                    message = "Cannot found IP and/or PORT.";
            }
        }
        log(message);
        return false;
    }

    public boolean receiveByeResponse(String step)
    {
        log("");
        logEvent("C-Plane " + step);
        SipMessage msg = receiveMessage("BYE"); // response is not checked
        return msg != null;
    }

    /**
     * Returns 922 if nothing is received; otherwise it returns the SIP status code, or 931 or 932
     * when a 200 body fails XML parsing. remoteUri is replaced with the response's To, so the tag
     * set by the server is carried into ACK and BYE.
     */
    public int receiveInviteResponse(String step)
    {
        log("");
        logEvent("C-Plane " + step);

        SipMessage msg = receiveMessage("INVITE");
        if (msg == null)
            return 922;
        int statusCode = msg.getStatusCode();
        this.remoteUri = msg.getTo();
        // authParams is cleared for any status other than 407, so only a direct challenge makes
        // the next INVITE carry credentials.
        this.authParams = (statusCode == 407) ? msg.parseAuthenticate() : null;

        if (statusCode != 200)
            return statusCode;
        try
        {
            parseXmlResponse(new ByteArrayInputStream(msg.getBody()));
            return statusCode;
        }
        catch (XmlPullParserException e)
        {
            statusCode = 931;
            logError(statusCode, "INVITE", e);
        }
        catch (IOException e)
        {
            statusCode = 932;
            logError(statusCode, "INVITE", e);
        }
        return statusCode;
    }

    public boolean sendAck(String step)
    {
        log("");
        logEvent("C-Plane " + step);

        // ACK reuses the INVITE's cseq and branch without incrementing, so it must follow the
        // final INVITE response.
        SipMessage msg = new SipMessage(this.context, "ACK", this.localUri, this.remoteUri, this.cseq);
        msg.setVia(this.localEndpoint, this.branch);
        msg.setCallId(this.localMac, this.localEndpoint.getHost());

        if (!sendBytes("ACK", msg.toBytes()))
            return false;
        logResponse(msg);
        return true;
    }

    /**
     * BYE takes the next cseq, but keeps the branch from the last INVITE.
     */
    public boolean sendBye(String step)
    {
        log("");
        logEvent("C-Plane " + step);

        this.cseq++;
        SipMessage msg = new SipMessage(this.context, "BYE", this.localUri, this.remoteUri, this.cseq);
        msg.setVia(this.localEndpoint, this.branch);
        msg.setCallId(this.localMac, this.localEndpoint.getHost());

        if (!sendBytes("BYE", msg.toBytes()))
            return false;
        logResponse(msg);
        return true;
    }

    /**
     * Each call starts a new branch and resets remoteUri from the vng_user resource, so a retry
     * after 407 targets the same user again rather than the To from the challenge. Adding
     * authorization here depends on buildAuthParams reading the previous response's remoteUri, so
     * remoteUri is reassigned before the message is built.
     */
    public boolean sendInvite(String step)
    {
        log("");
        logEvent("C-Plane " + step);

        this.branch = newBranch();
        String remote = this.context.getString(R.string.vng_user);
        // domain already starts with '@', so a bare user name becomes a full SIP id.
        if (!remote.contains("@"))
            remote += domain;
        this.remoteUri = new SipUri(remote);

        this.cseq++;
        SipMessage msg = new SipMessage(this.context, "INVITE", this.localUri, this.remoteUri, this.cseq);
        msg.setVia(this.localEndpoint, this.branch);
        msg.setContact(this.localEndpoint);
        msg.setCallId(this.localMac, this.localEndpoint.getHost());
        if (this.authParams != null)
            msg.setAuthorization(buildAuthParams());

        // body
        String from = localUri.getSipsUri();
        String to = remoteUri.getSipsUri();
        String transactionId = newTransactionId(from, to);
        // The raw invite template is filled by position with transaction id, userName, domain and
        // authUser. Returning false here leaves cseq incremented.
        String xml = readRawResource(this.context, R.raw.invite);
        if (xml == null)
            return false;
        xml = String.format(xml, transactionId, this.userName, this.domain, this.authUser);
        msg.setBody("application/xml", xml.getBytes());

        if (!sendBytes("INVITE", msg.toBytes()))
            return false;
        logResponse(msg);
        return true;
    }
}
