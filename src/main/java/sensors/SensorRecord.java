package sensors;

import com.neovisionaries.bluetooth.ble.advertising.ADManufacturerSpecific;

/**
 * One reading of a Bluetooth LE temperature/humidity sensor, taken from a manufacturer specific
 * advertisement (see SensorRecordParser for the layout).
 */
public class SensorRecord extends ADManufacturerSpecific {
    /**
     * Temperature and humidity arrive already converted from hundredths by SensorRecordParser.
     */
    private final double temperature;
    private final double humidity;
    private final int battery;

    /**
     * This constructor is package-private, so records are built inside sensors, as
     * SensorRecordParser does, with values already converted.
     */
    SensorRecord(int length, int type, byte[] data, int companyId, double temperature, double humidity, int battery) {
        super(length, type, data, companyId);
        this.temperature = temperature;
        this.humidity = humidity;
        this.battery = battery;
    }

    /** Degrees Celsius. */
    public double getTemperature() {
        return temperature;
    }

    /** Relative humidity in percent. */
    public double getHumidity() {
        return humidity;
    }

    /** Battery level in percent, or -1 when the advertisement carries none. */
    public int getBattery() {
        return battery;
    }
}
