/*
 * Robolectric tests for SIP message parsing and writing, and for choosing the VNG host by account
 * domain. The parse test feeds raw bytes through MessageReader one line at a time into SipMessage,
 * checking header folding and the Digest challenge fields. The write test builds a request and
 * checks its serialized text. The host test goes through VpnPreferences.
 */
package app.vng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.vpn.VpnPreferences;

@RunWith(RobolectricTestRunner.class)
public class SipRulesTest {

    @Test
    public void readsFoldedHeadersAndTheDigestChallenge() {
        // The Proxy-Authenticate value spans two lines. The second line starts with a space, so it
        // is a continuation that must be joined to the first before the challenge is parsed.
        String text = "SIP/2.0 407 Proxy Authentication Required\r\n"
                + "To: <sips:vng@example.com>;tag=ab12\r\n"
                + "Proxy-Authenticate: Digest realm=\"example.com\",\r\n"
                + " nonce=\"MWYyZQ==\", qop=\"auth,auth-int\", algorithm=MD5\r\n"
                + "Content-Length: 0\r\n\r\n";
        SipMessage.MessageReader reader = new SipMessage.MessageReader(new ByteArrayInputStream(text.getBytes()));
        SipMessage msg = new SipMessage();
        msg.setStartLine(reader.readLine());
        // The loop ends when readHeaderLine returns null, here at the blank line or the end of
        // input.
        for (String line = reader.readHeaderLine(); line != null; line = reader.readHeaderLine()) {
            msg.parseHeaderLine(line);
        }
        assertEquals(407, msg.getStatusCode());
        assertEquals(0, msg.getContentLength());
        Map<String, String> auth = msg.parseAuthenticate();
        assertEquals("example.com", auth.get("realm"));
        assertEquals("MWYyZQ==", auth.get("nonce"));
        // The quoted qop keeps its inner comma, so commas inside quotes do not split parameters.
        assertEquals("auth,auth-int", auth.get("qop"));
        assertEquals("MD5", auth.get("algorithm"));
        assertEquals("vng@example.com", msg.getTo().getUri());
        // toString keeps the angle brackets and tag, while getUri drops the brackets and the sips:
        // scheme.
        assertEquals("<sips:vng@example.com>;tag=ab12", msg.getTo().toString());
    }

    @Test
    public void writesHeadersBodyAndAuthorization() {
        SipMessage msg = new SipMessage(RuntimeEnvironment.getApplication(), "INVITE",
                new SipUri("sips:u1@example.com", "7"), new SipUri("vng@example.com"), 2);
        msg.setVia(new SocketEndpoint("127.0.0.1", 5070), "z9hG4bK1");
        // A TreeMap keeps the keys sorted. The expected header lists them in that order, with
        // algorithm and nc unquoted and realm quoted.
        Map<String, String> auth = new TreeMap<>();
        auth.put("algorithm", "MD5");
        auth.put("nc", "00000001");
        auth.put("realm", "example.com");
        msg.setAuthorization(auth);
        msg.setBody("application/xml", "<a>日本</a>".getBytes());
        String text = new String(msg.toBytes());
        assertTrue(text.startsWith("INVITE sips:vng@example.com SIP/2.0\r\n"));
        assertTrue(text.contains("From: <sips:u1@example.com>;tag=7\r\n"));
        assertTrue(text.contains("CSeq: 2 INVITE\r\n"));
        assertTrue(text.contains("Via: SIP/2.0/TLS 127.0.0.1:5070;branch=z9hG4bK1\r\n"));
        assertTrue(text.contains("Proxy-Authorization: Digest algorithm=MD5, nc=00000001, realm=\"example.com\"\r\n"));
        // 13 is the UTF-8 byte count: seven ASCII bytes plus two three-byte characters. The string
        // is only 9 characters long.
        assertTrue(text.contains("Content-Length: 13\r\n"));
        assertTrue(text.endsWith("\r\n\r\n<a>日本</a>"));
        // A message with no parsed headers has no challenge, so parseAuthenticate returns null
        // rather than an empty map.
        assertNull(new SipMessage().parseAuthenticate());
    }

    @Test
    public void vngHostIsTheLongestMatchingDomainSuffix() {
        VpnPreferences prefs = new VpnPreferences(RuntimeEnvironment.getApplication());
        // Two subdomains of example.com map to different hosts, and an unmatched domain gets the
        // plain fallback host.
        assertEquals("vng2.service.example", prefs.getVngHostFor("@corp.example.com"));
        assertEquals("vng1.service.example", prefs.getVngHostFor("@dev.example.com"));
        assertEquals("vng.service.example", prefs.getVngHostFor("@example.org"));
        prefs.setDebugHost("localhost");
        // This last lookup is made after a debug host is set.
        assertEquals("vng1.service.example", prefs.getVngHostFor("@example.com"));
    }
}
