package calvavex;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class MessageDecoder extends CumulativeProtocolDecoder {

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // The length at index 2 must be present before anything is read.
        if (in.remaining() < 4) {
            return false;
        }
        byte length = in.get(in.position() + 2);
        int lengthInt = length & 0xFF;
        // A zero length cannot describe a frame, so the buffer is dropped.
        if (lengthInt < 1) {
            while (in.hasRemaining()) {
                in.get();
            }
            return true;
        }
        // A frame is 78 78, the length byte, length bytes from protocol to CRC, then 0D 0A. The
        // serial sits at indexes length-1 and length. For example, 0x1F puts it at 30-31.
        if (in.remaining() < lengthInt + 5) {
            return false;
        }
        // Only this frame is taken; bytes after it stay for the next call.
        IoBuffer frame = in.getSlice(lengthInt + 5);
        String data = frame.getHexDump();
        byte protocol = frame.get(3);
        char sno = (char) frame.getUnsignedShort(lengthInt - 1);
        Message message = new Message(data, length, sno, protocol);
        out.write(message);
        return true;
    }
}
