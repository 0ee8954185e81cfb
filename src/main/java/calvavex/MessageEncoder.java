/*
 * Turns a Message into a fixed ten-byte reply. The reply is two 0x78 bytes, the length 5, the
 * echoed protocol byte and the two-byte serial. It then holds a CRC16 over the length, protocol
 * and serial, and ends with 0D 0A.
 */
package calvavex;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class MessageEncoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        Message messageFromServer = (Message) message;
        // The capacity is 2 + 1 + 1 + 2 + 2 + 2 = 10 bytes, which is exactly what the puts below
        // write.
        IoBuffer buffer = IoBuffer.allocate(10);
        byte preamble = 0x78;
        byte lastButOne = 0x0D;
        byte lastByte = 0x0A;
        CRC16 crc = new CRC16();
        byte responseLength = 5;
        byte protocol = messageFromServer.protocol;
        char sno = messageFromServer.sno;
        byte[] crcData = new byte[4];
        crcData[0] = responseLength;
        crcData[1] = protocol;
        // The serial is split high byte first, matching the big-endian order putChar uses, so the
        // CRC covers the same bytes that are sent.
        crcData[2] = (byte) ((sno >> 8) & 0xFF);
        crcData[3] = (byte) (sno & 0xFF);
        char actualCRC = (char) crc.crc16(crcData);
        buffer.put(preamble);
        buffer.put(preamble);
        buffer.put(responseLength);
        buffer.put(protocol);
        buffer.putChar(sno);
        buffer.putChar(actualCRC);
        buffer.put(lastButOne);
        buffer.put(lastByte);
        // flip sets the limit to the ten bytes written and the position to zero, so the whole
        // frame is sent.
        buffer.flip();
        out.write(buffer);
    }
}
