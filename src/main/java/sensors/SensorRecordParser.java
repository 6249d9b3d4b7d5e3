package sensors;

import com.neovisionaries.bluetooth.ble.advertising.ADManufacturerSpecific;
import com.neovisionaries.bluetooth.ble.advertising.ADManufacturerSpecificBuilder;

/**
 * Builds SensorRecords from the manufacturer specific advertisements CameraActivity registers it
 * for (company id 307). The layout read here (the code names none, so this is the chosen one):
 * bytes 0-1 company id (little endian, as nv-bluetooth passes them), bytes 2-3 temperature in
 * hundredths of a degree Celsius (signed, little endian), bytes 4-5 relative humidity in
 * hundredths of a percent (unsigned, little endian), byte 6 battery percent (optional).
 * Shorter data is left to nv-bluetooth's plain ADManufacturerSpecific.
 */
public class SensorRecordParser implements ADManufacturerSpecificBuilder {
    @Override
    public ADManufacturerSpecific build(int length, int type, byte[] data, int companyId) {
        if (data == null || data.length < 6) {
            return null;
        }
        // The short cast sign-extends the value: bytes 0x18, 0xFC give 0xFC18 = -1000, which is
        // -10.00 °C.
        int temperature = (short) ((data[2] & 0xFF) | (data[3] << 8));
        // Unsigned: bytes 0x88, 0x13 give 0x1388 = 5000, which is 50.00%.
        int humidity = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);
        // -1 marks data of exactly 6 bytes, which has no battery byte.
        int battery = data.length > 6 ? data[6] & 0xFF : -1;
        return new SensorRecord(length, type, data, companyId, temperature / 100.0, humidity / 100.0, battery);
    }
}
