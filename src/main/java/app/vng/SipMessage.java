/*
 * Models one SIP message as a start line, a header map and an optional byte body. Outgoing
 * messages are built by the request constructor and setters, then serialized by toBytes as the
 * start line, one line per header, a blank line and the raw body, with CRLF line ends. Incoming
 * ones are read through MessageReader, which unfolds continuation lines, and each header line is
 * stored by parseHeaderLine; the getters parse values on demand.
 */
package app.vng;

import android.content.Context;
import android.text.TextUtils;

import app.vpn.NetworkInfo;
import app.vpn.StreamUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SipMessage {
    private String startLine;
    /**
     * A HashMap, so names match case-sensitively, a repeated name keeps only its last value, and
     * headers are written in no fixed order.
     */
    private Map<String, String> headers = new HashMap<>();
    private byte[] body;

    public SipMessage() {
    }

    /**
     * For method INVITE and a To URI of bob@h the start line is "INVITE sips:bob@h SIP/2.0";
     * Content-Length stays 0 until setBody replaces it.
     */
    public SipMessage(Context context, String method, SipUri from, SipUri to, int cseq) {
        setStartLine(String.format("%s %s %s", method, to.getSipsUri(), "SIP/2.0"));
        putHeader("From", from.toString());
        putHeader("To", to.toString());
        putHeader("CSeq", String.format("%d %s", cseq, method));
        putHeader("Max-Forwards", "70");
        putHeader("User-Agent", NetworkInfo.getAppVersionName(context));
        putHeader("Content-Length", "0");
    }

    private String getHeader(String name) {
        return headers.get(name);
    }

    private void putHeader(String name, String value) {
        headers.put(name, value);
    }

    public byte[] getBody() {
        return body;
    }

    public String getCSeq() {
        return getHeader("CSeq");
    }

    public int getContentLength() {
        // Integer.valueOf throws NumberFormatException when the header is absent or not a plain
        // integer.
        return Integer.valueOf(getHeader("Content-Length"));
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public String getStartLine() {
        return startLine;
    }

    /**
     * Returns null when Proxy-Authenticate is absent or doesn't start with "Digest". The substring
     * skips the six letters plus one separator. Parameters split on the commas outside quotes and
     * then on the first '=', and an item with no '=' throws ArrayIndexOutOfBoundsException.
     */
    public Map<String, String> parseAuthenticate() {
        String authenticate = getHeader("Proxy-Authenticate");
        if (!TextUtils.isEmpty(authenticate) && authenticate.startsWith("Digest")) {
            String data = authenticate.substring(7).trim();
            Map<String, String> info = new HashMap<>();
            // The lookahead splits only at commas followed by an even number of quotes: in
            // realm="a,b", nonce="x" the inner comma has three quotes after it and stays, while
            // the outer one has two and splits.
            String[] list = data.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            String name, value;
            for (String item : list) {
                item = item.trim();
                String[] kv = item.split("=", 2);
                name = kv[0].trim();
                value = kv[1].trim();
                // Strips one pair of surrounding quotes only; a value quoted on just one side is
                // kept as is.
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                // A repeated parameter name keeps its later value.
                info.put(name, value);
            }
            return info;
        }
        return null;
    }

    public int getStatusCode() {
        // Takes the second space-separated token: "SIP/2.0 407 Proxy Authentication Required"
        // gives 407, while a request start line yields its URI and makes Integer.valueOf throw.
        return Integer.valueOf(getStartLine().split(" ")[1].trim());
    }

    public SipUri getTo() {
        return SipUri.parse(getHeader("To"));
    }

    public void setBody(String contentType, byte[] body) {
        putHeader("Content-Type", contentType);
        // Content-Length counts the bytes of the array, not characters; a null body throws
        // NullPointerException here.
        putHeader("Content-Length", Integer.toString(body.length));
        this.body = body;
    }

    public void setCallId(String id, String callAddress) {
        putHeader("Call-ID", String.format("%s@%s", id, callAddress));
    }

    public void setContact(SocketEndpoint endpoint) {
        putHeader("Contact", String.format("<sips:%s;transport=tls>", endpoint));
    }

    public void parseHeaderLine(String line) {
        // Splits at the first colon only, so "Via: SIP/2.0/TLS host:5061" keeps the port in the
        // value, and a line with no colon is dropped.
        int index = line.indexOf(":");
        if (index != -1) {
            String key = line.substring(0, index).trim();
            String value = line.substring(index + 1).trim();
            headers.put(key, value);
        }
    }

    public void setStartLine(String startLine) {
        this.startLine = startLine;
    }

    /**
     * Each value is quoted except algorithm and nc, and pairs are joined with ", " in the map's
     * iteration order; username u and nc 00000001 give Digest username="u", nc=00000001 when
     * iterated in that order.
     */
    public void setAuthorization(Map<String, String> data) {
        String value = "";
        String field;
        for (String key : data.keySet()) {
            if (!TextUtils.isEmpty(value)) {
                value += ", ";
            }
            field = data.get(key);
            if (!"algorithm".equals(key) && !"nc".equals(key)) {
                field = "\"" + field  + "\"";
            }
            value += key + "=" + field;
        }
        putHeader("Proxy-Authorization", "Digest " + value);
    }

    public void setVia(SocketEndpoint endpoint, String branch) {
        putHeader("Via", "SIP/2.0/TLS " + String.format("%s;branch=%s", endpoint, branch));
    }

    /**
     * Header text is encoded by String.getBytes() in the platform default charset, and any body is
     * appended unchanged after the blank line.
     */
    public byte[] toBytes() {
        MessageWriter writer = new MessageWriter();
        try {
            writer.writeLine(startLine);
            for (String key : headers.keySet()) {
                writer.writeFormattedLine("%s: %s", key, headers.get(key));
            }
            writer.writeLineBreak();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = writer.toString().getBytes();
        if (body == null) {
            return data;
        }

        int offset = data.length;
        // Arrays.copyOf pads the header bytes with zeros to the full length, and arraycopy then
        // fills that tail; 120 header bytes and a 30-byte body give 150 bytes.
        byte[] data2 = Arrays.copyOf(data, offset + body.length);
        System.arraycopy(body, 0, data2, offset, body.length);

        return data2;
    }

    /**
     * Carriage return then line feed, written after every line and used by readLine as its
     * delimiter.
     */
    private static final String CRLF = new String(new byte[]{(byte) 0x0d, (byte) 0x0a});

    private static final class MessageWriter extends StringWriter {
        public void writeLineBreak() throws IOException {
            write(CRLF);
        }

        public void writeLine(String line) throws IOException {
            write(line);
            writeLineBreak();
        }

        public void writeFormattedLine(String format, Object... args) throws IOException {
            write(String.format(format, args));
            writeLineBreak();
        }
    }

    /**
     * Reads the header section of one message from a stream, one logical header per call.
     */
    public static final class MessageReader extends BufferedInputStream {
        public MessageReader(InputStream in) {
            super(in);
        }

        /**
         * Once the blank line is seen this turns false, and every later readHeaderLine call
         * returns null.
         */
        private boolean hasMore = true;
        /**
         * One line of lookahead: a header is complete only after the next line that is not a
         * continuation has been read.
         */
        private String pendingLine;

        private String takePending() {
            String pending = pendingLine;
            pendingLine = null;
            return pending;
        }

        private void setPending(String pending) {
            pendingLine = pending;
        }

        /**
         * With lines "A: 1", " 2", "B: 3" and a blank line, the first call returns "A: 1 2", the
         * second "B: 3", and the third null.
         */
        public String readHeaderLine() {
            if (!hasMore) {
                return null;
            }

            do {
                String line = readLine();
                // An empty line and end of stream, where readLine returns null, both end the
                // header section.
                if (TextUtils.isEmpty(line)) break;
                String previous = takePending();
                char firstChar = line.charAt(0);
                // a line starting with whitespace continues the previous header
                if (firstChar == ' ' || firstChar == '\t') {
                    setPending(previous + line);
                } else {
                    setPending(line);
                    if (!TextUtils.isEmpty(previous)) {
                        return previous;
                    }
                }
            } while (true);

            // end of header
            hasMore = false;
            return takePending();
        }

        public String readLine() {
            // A null from StreamUtils.readUntil is passed on as null; the bytes are decoded with
            // the platform default charset.
            byte[] line = StreamUtils.readUntil(this, new byte[]{(byte) 0x0d, (byte) 0x0a});
            if (line == null) {
                return null;
            }
            return new String(line);
        }
    }
}
