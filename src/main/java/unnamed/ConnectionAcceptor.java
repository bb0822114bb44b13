/*
 * Takes one pending client connection from the server's listening channel and hands it to a
 * worker. acceptConnection only acts while the stored key is valid and ready to accept, and builds
 * a Session from the protocol type, the accepted channel and the two-element pair returned by
 * NioServer.nextWorkerPair.
 */
package unnamed;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A Connection Acceptor
 * 
 */
final class ConnectionAcceptor
{
    private NioServer server;
    private SelectionKey selectionKey;

    public ConnectionAcceptor(NioServer server, SelectionKey key)
    {
        this.server = server;
        this.selectionKey = key;
    }

    /**
     * Accepts a client channel and creates a new NioConnection for it
     * on the next worker's selector.
     * 
     */
    public final void acceptConnection()
    {
        if (selectionKey.isValid() && selectionKey.isAcceptable())
        {
            SocketChannel clientChannel = null;
            try
            {
                // On a non-blocking channel accept returns null when no connection is pending,
                // which the null check covers.
                clientChannel = NioServer.getServerChannel(this.server).accept();
                if (clientChannel!=null && clientChannel.isConnected())
                {
                    Object[] pair = NioServer.nextWorkerPair(this.server);
                    new Session(
                    		NioServer.getProtocolType(server),
                    		(Selector) pair[0],
                    		clientChannel,
                    		pair[1]);
                }
            }
            catch (Exception e) { }
        }
    }
}
