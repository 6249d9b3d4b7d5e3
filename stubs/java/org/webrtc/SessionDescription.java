// Stand-in for org.webrtc.SessionDescription (old Google WebRTC Android API, not served here): an
// offer or answer; the text is the stand-in's own SDP, carried by the app's signalling.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        /**
         * There is no PRANSWER type here, unlike the library.
         */
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
