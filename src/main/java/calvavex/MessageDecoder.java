package calvavex;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class MessageDecoder extends CumulativeProtocolDecoder {

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // The length at index 2 must be present before anything is read.
        if (in.limit() < 4) {
            return false;
        }
        byte length = in.get(2);
        int lengthInt = length & 0xFF;
        // A zero length cannot describe a frame, so the buffer is dropped.
        if (lengthInt < 1) {
            while (in.hasRemaining()) {
                in.get();
            }
            return true;
        }
        // The serial sits at indexes length-1 and length. For example, 0x1F puts it at 30-31.
        if (in.limit() < lengthInt + 1) {
            return false;
        }
        String data = in.getHexDump();
        byte protocol = in.get(3);
        char sno = (char) in.getUnsignedShort((lengthInt - 1));
        // Draining stops further calls for this read, and any trailing bytes are discarded.
        while (in.hasRemaining()) {
            in.get();
        }
        Message message = new Message(data, length, sno, protocol);
        out.write(message);
        return true;
    }
}
