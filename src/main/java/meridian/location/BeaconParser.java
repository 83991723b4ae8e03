package meridian.location;

/**
 * Beacon data decoded from Apple's iBeacon BLE advertising format: a series of bytes with a certain
 * meaning which can be decoded into beacon data.
 */
public final class BeaconParser {
    /**
     * Beacon id, formatted as two numbers separated by a slash.
     */
    String beaconId;
    public int rssi;
    String uuid;

    /**
     * Parses an array of bytes to determine beacon data and return it in a structure. In order to
     * determine beacon information the parser checks for specific bytes in certain locations in the
     * provided byte array. If beacon information cannot be determined from the bytes, this method
     * returns null.
     *
     * @param scanRecord A byte array that presumably contains a serialized Beacon.
     * @param rssi The RSSI of the Beacon broadcasting the given scan record.
     * @return Parsed beacon data or null if it can't be parsed.
     */
    public static BeaconParser parse(byte[] scanRecord, int rssi) {
        // The fixed offsets read below reach index 32, so any record shorter than 33 bytes is
        // rejected.
        if (scanRecord == null || scanRecord.length < 33) return null;  // Too short for a beacon advertisement.
        // Checks a flags structure followed by a manufacturer-specific data structure of the
        // expected length; the length byte between them is not checked.
        boolean validAdvertisement = (scanRecord[0] & 0xFF) == 0x02 &&
                                     (scanRecord[1] & 0xFF) == 0x01  &&
                                     (scanRecord[3] & 0xFF) == 0x1A &&
                                     (scanRecord[4] & 0xFF) == 0xFF &&
                                     (scanRecord[5] & 0xFF) == 0x4C;
        if (!validAdvertisement) return null;  // Not a valid beacon advertisement.

        BeaconParser parser = new BeaconParser();

        // Get the UUID bytes.
        byte[] uuidBytes = new byte[16];
        // The 16-byte proximity UUID starts at offset 9.
        System.arraycopy(scanRecord, 9, uuidBytes, 0, 16);

        // Convert the UUID bytes to a hex string in a naive and more or less readable way.
        char[] hexChars = new char[16 * 2];
        for (int i = 0; i < 16; ++i) {
            int v = uuidBytes[i] & 0xFF;
            hexChars[i * 2]     = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        // Format the UUID string appropriately.
        String hex = new String(hexChars);
        // Groups the 32 hex digits as 8-4-4-4-12 in lower case, so callers compare it ignoring
        // case.
        parser.uuid = hex.substring(0 , 8 ) + '-' +
                      hex.substring(8 , 12) + '-' +
                      hex.substring(12, 16) + '-' +
                      hex.substring(16, 20) + '-' +
                      hex.substring(20, 32);

        // Get the BEACON ID bytes.
        byte[] beaconIdBytes = new byte[8];
        System.arraycopy(scanRecord, 25, beaconIdBytes, 0, 8);
        // Split the beacon id into two parts.
        int[] identifier = {0, 0};
        // The two big-endian 16-bit values at offsets 25 and 27 form the id; for example bytes 00
        // 01 00 02 give "1/2".
        identifier[0] = readUnsignedShort(beaconIdBytes, 0);
        identifier[1] = readUnsignedShort(beaconIdBytes, 2);

        // Format the Beacon ID string appropriately.
        parser.beaconId = String.format("%d/%d", identifier[0], identifier[1]);

        parser.rssi     = rssi;

        return parser;
    }

    /**
     * Helper method to read two bytes from the provide array at the given offset.
     *
     * @param bytes An array containing bytes.
     * @param offset The offset to read from.
     * @return A two byte big-endian value constructed from the provided array.
     **/
    private static int readUnsignedShort(byte[] bytes, int offset) {
        int ret = 0;
        // Masking after the shift drops the sign extension of the byte, so 0xFF gives 255 rather
        // than -1.
        ret |= ((int) bytes[offset])<<8 & 0xFF00;
        ret |= ((int) bytes[offset+1]) & 0xFF;
        return ret;
    }

    @Override public String toString() {
        return "Beacon <UUID=" + uuid + " BID=" + beaconId + " rssi=" + rssi + ">";
    }

    /** Array of hex digits to convert the UUID bytes to a hex string. */
    private static final char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
}
