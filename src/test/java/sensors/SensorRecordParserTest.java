/*
 * Checks that SensorRecordParser, once registered with the ADPayloadParser for manufacturer id
 * 307, turns manufacturer-specific advertising data into SensorRecord values, and that data for
 * another company, or data too short for a record, stays a plain ADStructure. Each test builds raw
 * advertisement bytes, parses them and reads the fields back.
 */
package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;

import java.util.List;

import org.junit.Test;

public class SensorRecordParserTest {
    private static List<ADStructure> parse(byte[] advertisement) {
        ADPayloadParser parser = ADPayloadParser.getInstance();
        // The builder is registered on every call, so each test parses with it whichever test runs
        // first.
        parser.registerManufacturerSpecificBuilder(307, new SensorRecordParser());
        return parser.parse(advertisement);
    }

    @Test
    public void readsTemperatureHumidityAndBattery() {
        // Flags, then manufacturer data of company 307 (0x0133): 21.50 °C, 45.67 %, battery 87 %.
        byte[] advertisement = {0x02, 0x01, 0x06,
                0x08, (byte) 0xFF, 0x33, 0x01, 0x66, 0x08, (byte) 0xD7, 0x11, 0x57};
        // Read little-endian, 0x33,0x01 is 0x0133 = 307, 0x66,0x08 is 2150 = 21.50 °C, 0xD7,0x11
        // is 4567 = 45.67 % and 0x57 is 87.
        List<ADStructure> records = parse(advertisement);

        // One structure for the flags and one for the sensor data, so the record is at index 1.
        assertEquals(2, records.size());
        SensorRecord record = (SensorRecord) records.get(1);
        assertEquals(21.5, record.getTemperature(), 1e-9);
        assertEquals(45.67, record.getHumidity(), 1e-9);
        assertEquals(87, record.getBattery());
    }

    @Test
    public void negativeTemperatureAndNoBattery() {
        // -5.25 °C is -525 = 0xFDF3; no battery byte.
        byte[] advertisement = {0x07, (byte) 0xFF, 0x33, 0x01, (byte) 0xF3, (byte) 0xFD, 0x10, 0x27};
        // 0x10,0x27 is 0x2710 = 10000, read as 100.00 %; the data ends after humidity, so battery
        // reports -1.
        SensorRecord record = (SensorRecord) parse(advertisement).get(0);

        assertEquals(-5.25, record.getTemperature(), 1e-9);
        assertEquals(100.0, record.getHumidity(), 1e-9);
        assertEquals(-1, record.getBattery());
    }

    @Test
    public void otherCompanyOrShortDataIsNoSensor() {
        // 0x34,0x01 is company 308, so the builder registered for 307 is not used.
        byte[] otherCompany = {0x07, (byte) 0xFF, 0x34, 0x01, 0x66, 0x08, (byte) 0xD7, 0x11};
        // Length 5 holds the type, the company id and two temperature bytes but no humidity, so no
        // record can be built and one plain structure is expected.
        byte[] tooShort = {0x05, (byte) 0xFF, 0x33, 0x01, 0x66, 0x08};

        assertFalse(parse(otherCompany).get(0) instanceof SensorRecord);
        List<ADStructure> shortRecords = parse(tooShort);
        assertEquals(1, shortRecords.size());
        assertTrue(!(shortRecords.get(0) instanceof SensorRecord));
    }
}
