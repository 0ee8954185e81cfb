package calvavex;

import java.net.InetSocketAddress;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Starts the calvavex server: main(server-url [port]). The url is where DataHandler posts each
 * decoded frame; the port defaults to 5555, the port DataHandler's log names carry.
 */
public class ServerClass {

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.out.println("Invalid arguments please try again");
            System.exit(0);
        }
        DataHandler.SERVERURL = args[0];
        int port = args.length == 2 ? Integer.parseInt(args[1]) : 5555;
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MessageCodecFactory()));
        acceptor.setHandler(new HandlerClass());
        // A session quiet for 120 s is closed by HandlerClass.sessionIdle.
        acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 120);
        acceptor.bind(new InetSocketAddress(port));
        System.out.println("Listening on port " + port);
    }
}
