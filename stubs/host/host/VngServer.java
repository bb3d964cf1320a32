package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * A small working replacement of the VNG server (the real one can't be had), for tests and the
 * debug start on this machine. TLS on localhost with the certificate the build makes
 * (-Dvng.keystore). It answers QUERY IP with the peer's address and port, challenges the first
 * INVITE with a 407 digest challenge, checks the second INVITE's Proxy-Authorization against its
 * accounts file and answers 404 (unknown user), 403 (wrong digest) or 200 with the account's
 * tunnel data as XML, then reads the ACK and answers the BYE.
 * Accounts file (properties, UTF-8): user id = password,device id,description,host,port,shared key
 */
public class VngServer implements Runnable {
    private final SSLServerSocket server;
    private final Properties accounts = new Properties();
    private final SecureRandom random = new SecureRandom();
    private final Thread thread = new Thread(this, "VngServer");

    public VngServer(int port, File accountsFile) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(accountsFile), StandardCharsets.UTF_8)) {
            accounts.load(in);
        }
        server = listen(port);
        thread.setDaemon(true);
        thread.start();
    }

    /** A TLS server socket on localhost with the build's certificate. */
    public static SSLServerSocket listen(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("vng.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    /** Closes the port and waits for the accept thread, which holds it until it leaves accept. */
    public void close() throws IOException, InterruptedException {
        server.close();
        thread.join(15000);
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                serve(socket.getInputStream(), socket.getOutputStream(), socket);
            } catch (IOException e) {
                // the client went away or the server was closed
            }
        }
    }

    private void serve(InputStream in, OutputStream out, Socket socket) throws IOException {
        if (!"QUERY IP".equals(new String(in.readNBytes(8), StandardCharsets.US_ASCII))) {
            return;
        }
        out.write(("ANSWER IP:" + socket.getInetAddress().getHostAddress() + " PORT:" + socket.getPort() + "\n").getBytes());
        out.flush();
        Map<String, String> invite = read(in);
        String realm = invite.get("To").replaceAll(".*@([^>;]*).*", "$1");
        String nonce = Long.toHexString(random.nextLong());
        respond(out, invite, "407 Proxy Authentication Required", "Proxy-Authenticate: Digest realm=\"" + realm
                + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5\r\n", null);
        read(in); // ACK
        invite = read(in);
        String userId = invite.get("From").replaceAll(".*<sips?:([^>]*)>.*", "$1");
        String account = accounts.getProperty(userId);
        if (account == null) {
            respond(out, invite, "404 Not Found", "", null);
        } else {
            String[] a = (account + ",,,,,,").split(",", -1);
            Map<String, String> auth = digestParams(invite.get("Proxy-Authorization"));
            String secret = a[1].isEmpty() ? a[0] : a[0] + a[1] + '\u000B';
            String ha1 = md5(userId.substring(0, userId.indexOf('@')) + ":" + realm + ":" + secret);
            String ha2 = md5("INVITE:" + auth.get("uri"));
            String expected = md5(ha1 + ":" + nonce + ":" + auth.get("nc") + ":" + auth.get("cnonce") + ":" + auth.get("qop") + ":" + ha2);
            if (!expected.equals(auth.get("response"))) {
                respond(out, invite, "403 Forbidden", "", null);
            } else {
                String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VNAP><Node><VNCInfo><Tunnel><Cug><Description>"
                        + URLEncoder.encode(a[2], "UTF-8") + "</Description></Cug><DstVNS><IPv4>" + a[3]
                        + "</IPv4><Port>" + a[4] + "</Port></DstVNS><Crypt><SharedKey>" + a[5]
                        + "</SharedKey></Crypt></Tunnel></VNCInfo></Node></VNAP>";
                respond(out, invite, "200 OK", "Content-Type: application/xml\r\n", xml.getBytes(StandardCharsets.UTF_8));
            }
        }
        read(in); // ACK
        Map<String, String> bye = read(in);
        respond(out, bye, "200 OK", "", null);
    }

    /** Reads one SIP message: its start line under "", its headers, its body under "body". */
    private static Map<String, String> read(InputStream in) throws IOException {
        Map<String, String> message = new LinkedHashMap<>();
        message.put("", line(in));
        for (String line = line(in); !line.isEmpty(); line = line(in)) {
            int colon = line.indexOf(':');
            message.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        int length = Integer.parseInt(message.getOrDefault("Content-Length", "0"));
        message.put("body", new String(in.readNBytes(length), StandardCharsets.UTF_8));
        return message;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                throw new IOException("closed");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8).replaceAll("\r$", "");
    }

    private void respond(OutputStream out, Map<String, String> request, String status, String headers, byte[] body) throws IOException {
        StringBuilder response = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        for (String name : new String[] {"Via", "From", "Call-ID", "CSeq"}) {
            if (request.containsKey(name)) {
                response.append(name).append(": ").append(request.get(name)).append("\r\n");
            }
        }
        response.append("To: ").append(request.get("To")).append(";tag=").append(Integer.toHexString(random.nextInt())).append("\r\n");
        response.append(headers).append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n\r\n");
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(response.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            message.write(body);
        }
        out.write(message.toByteArray());
        out.flush();
    }

    private static Map<String, String> digestParams(String header) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String item : header.replaceFirst("^Digest\\s+", "").split(",\\s*")) {
            int eq = item.indexOf('=');
            params.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim().replaceAll("^\"|\"$", ""));
        }
        return params;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
