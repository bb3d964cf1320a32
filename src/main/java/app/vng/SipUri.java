/*
 * Represents a SIP address stored without its sips: prefix, plus an optional tag. toString renders
 * it as <sips:...> followed by ;tag= when a tag is set, and parse reads that form back from a
 * header value.
 */
package app.vng;

import android.text.TextUtils;

public class SipUri {
    private String uri;
    private String tag;

    public SipUri(String uri) {
        setUri(uri);
    }

    public SipUri(String uri, String tag) {
        setUri(uri);
        this.tag = tag;
    }

    public String getSipsUri() {
        return "sips:" + uri;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        // "sips:alice@h" and "alice@h" both store alice@h, so getSipsUri never doubles the prefix;
        // a null uri throws NullPointerException.
        this.uri = uri.startsWith("sips:") ? uri.substring(5) : uri;
    }

    @Override
    public String toString() {
        String s = "<" + getSipsUri() + ">";
        if (!TextUtils.isEmpty(tag)) {
            s += ";tag=" + tag;
        }
        return s;
    }

    /**
     * "<sips:bob@h>;tag=9" yields uri bob@h and tag 9; a later tag overwrites an earlier one, and
     * a part named tag with no '=' throws ArrayIndexOutOfBoundsException.
     */
    public static SipUri parse(String to) {
        String[] parts = to.split(";");
        String sip = parts[0].trim();
        sip = sip.indexOf("<") != -1 && sip.indexOf(">") != -1
                ? sip.substring(sip.indexOf("<") + 1, sip.indexOf(">")).trim()
                : sip;

        String tag = null;
        for (String part : parts) {
            part = part.trim();
            String[] kv = part.split("=");
            String name = kv[0].trim();
            if (PARAM_TAG.equals(name)) {
                tag = kv[1].trim();
            }
        }
        return new SipUri(sip, tag);
    }

    private static final String PARAM_TAG = "tag";
}
