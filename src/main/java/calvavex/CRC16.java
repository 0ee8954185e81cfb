package calvavex;

/**
 * The CRC-ITU that the trackers' frames carry (CRC-16/X-25): reflected polynomial 0x8408, start
 * 0xFFFF, result inverted. Over 05 01 00 01 it is 0xD9DC.
 */
public class CRC16 {

    public int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return ~crc & 0xFFFF;
    }
}
