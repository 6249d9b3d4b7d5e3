// Stand-in for org.webrtc.StatsReport (old Google WebRTC Android API, not served here): one report
// in the old id/type/name-value shape, filled with what the stand-in measures.
package org.webrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    /**
     * No timestamp field here, unlike the library.
     */
    public final Value[] values;

    public StatsReport(String id, String type, Value[] values) {
        this.id = id;
        this.type = type;
        this.values = values;
    }
}
