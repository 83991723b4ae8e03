/*
 * Builds a raw BLE advertisement byte by byte and checks that BeaconParser reads out the UUID, the
 * major/minor pair and the RSSI. It also checks that the parser returns null for records that are
 * too short or carry a different company id. The advertisement helper is reused by
 * LocationHelperTest to feed simulated beacon sightings.
 */
package meridian.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BeaconParserTest {

    /** An iBeacon advertisement: flags, Apple manufacturer data, UUID, major, minor, power. */
    static byte[] advertisement(String uuid, int major, int minor) {
        // The record is 33 bytes long. The nine header bytes come first, then the UUID at offsets
        // 9 to 24, major at 25 to 26, minor at 27 to 28 and the power byte at 29. The last three
        // bytes stay zero.
        byte[] record = new byte[33];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // The UUID must have 32 hex digits once its dashes are removed. Each pair becomes one
        // byte, so a shorter string throws from substring.
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // Major and minor are written big-endian. For example, minor 65535 becomes 0xFF, 0xFF, and
        // major 1 becomes 0x00, 0x01.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xC5;
        return record;
    }

    @Test
    public void parsesUuidAndMajorMinorOfAnIBeaconRecord() {
        // The uppercase UUID comes back in lowercase, and the id is major/minor in decimal. Minor
        // 65535 shows that the two bytes are read as unsigned.
        BeaconParser parser = BeaconParser.parse(advertisement("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 65535), -60);
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", parser.uuid);
        assertEquals("1/65535", parser.beaconId);
        assertEquals(-60, parser.rssi);
    }

    @Test
    public void rejectsShortAndForeignRecords() {
        // Twenty zero bytes are too short to hold the UUID, major and minor, so parse returns null
        // instead of throwing.
        assertNull(BeaconParser.parse(new byte[20], -60));
        byte[] other = advertisement("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 2);
        other[5] = 0x06; // another maker's company id
        assertNull(BeaconParser.parse(other, -60));
    }
}
