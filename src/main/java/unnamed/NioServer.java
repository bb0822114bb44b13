package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerConfig;

/**
 * This class is to accept connection from client<br>
 * Use the Reactor design pattern<br>
 * Accepted connections are handled by the ConnectionAcceptor attached to the server key<br>
 * @see unnamed.ConnectionAcceptor
 * 
 */
public class NioServer implements Runnable {

	//The socket channel this class listening...
	private final ServerSocketChannel serverChannel;
	
	//The selectors for worker threads
	private final Selector[] workerSelectors;

	/**
	 * Accepting runs on the thread that calls run(). Each worker selector gets its own thread and
	 * lock.
	 */
	private final Selector acceptSelector;

	private int nextWorker;
	// Keeps track of what kind of protocol this service serves
	private int protocolType = 0;

	// A reference to the logger
	private final Logger logger = Logger.getLogger(NioServer.class);

	/**
	 * workerLocks[i] belongs to workerSelectors[i]; the pair is always handed out together.
	 */
	private final Object[] workerLocks;
	
	public NioServer(int protocolType, String host, int port, int workerThreadPoolSize) throws IOException {
		nextWorker = 0;
		this.protocolType = protocolType;
		SelectorProvider selProvider = SelectorProvider.provider();
		
		// "*" binds to all local addresses.
		InetSocketAddress isa = host.equals("*") ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
		workerSelectors = new Selector[workerThreadPoolSize];
		workerLocks = new Object[workerSelectors.length];
		for (int i = 0; i < workerSelectors.length; i++) {
			Selector selector = selProvider.openSelector();
			workerSelectors[i] = selector ;
			workerLocks[i] = new Object();
		}
		
		//Create a new selector
		acceptSelector = selProvider.openSelector();
		//Create a new non-blocking server socket channel
		serverChannel = selProvider.openServerSocketChannel();
		// Set before bind so a restart can bind while old connections are still closing.
		serverChannel.socket().setReuseAddress(true);
		// A channel must be non-blocking before it can be registered with a selector.
		serverChannel.configureBlocking(false);
		//Bind the server socket to service port...
		serverChannel.socket().bind(isa);
		
		//Now we register the channel ready for accept operation
		final SelectionKey serverKey = serverChannel.register(acceptSelector, SelectionKey.OP_ACCEPT);
		//Now, attach a ConnectionAcceptor instance to the selection key
		serverKey.attach(new ConnectionAcceptor(this, serverKey));
		//Start a thread for each worker selector
		for (int i = 0; i < workerSelectors.length; i++) {
			// Worker threads start here, before run() is ever called.
			new Thread(new SelectorLoop(workerSelectors[i], workerLocks[i]),
					"SelectorHandler" + i).start();
		}
		// Report startup
		final String s = protocolType == Session.tcpType ? "tcp" : "http";
		String msg = new StringBuffer("Starting the chat ").append(s).append(" server on: ").append(isa.toString()).toString();
		logger.info(msg);  
		System.out.println(msg);  
		// With the HTTP server enabled, the first TCP server only sets the started flag and a
		// later one prints the startup info.
		if (protocolType == Session.tcpType) {
			if (!ServerConfig.httpServerEnabled) {
				ServerConfig.printStartupInfo();
			} else if (!TcpServerStarter.isStarted()) {
				TcpServerStarter.setStarted(true);
			} else {
				ServerConfig.printStartupInfo();
			}
		} else if (protocolType == Session.httpType) {
			ServerConfig.showTestUrl = true;
		}
	}

	
	/**
	 * Start the NIO Engine
	 */
	public void run() {
		while (true) {
			try {
				if (acceptSelector.select() > 0) {//Pending reactor events come, need to handle
					Set readyKeys = acceptSelector.selectedKeys();
					Iterator it = readyKeys.iterator();
					while (it.hasNext()) {//Waiting for client ready to connect
						SelectionKey key = (SelectionKey) it.next();
						// Removed from the selected set so the key is not handled again on the
						// next select.
						it.remove();
						if (key.isValid()) {
							final ConnectionAcceptor acceptor = (ConnectionAcceptor) key.attachment();
							if (acceptor != null) {//use the ConnectionAcceptor handle the incoming connections
								acceptor.acceptConnection();
							}
						} else {
							key.cancel();
						}
					}
				}
			} catch (IOException e) {
			  logger.error("Reactor IOException:"+e);
			}catch (Exception e) {
			  logger.error("Reactor Exception:"+e);
			}
		}
	}

	static ServerSocketChannel getServerChannel(final NioServer nioServer) {
		return nioServer.serverChannel;
	}

	/**
	 * Return the next worker selector and its lock to balance the selectors(worker) load.<br>
	 * Round-Robin
	 * @return Object[]
	 */
	static Object[] nextWorkerPair(final NioServer nioServer) {
		// Round-robin, e.g. with 3 workers the indexes go 0, 1, 2, 0. Selector and lock come from
		// the same index.
		Object[] objects = new Object[2];
		objects[0] = nioServer.workerSelectors[nioServer.nextWorker];
		objects[1] = nioServer.workerLocks[nioServer.nextWorker];
		nioServer.nextWorker++;
		nioServer.nextWorker %= nioServer.workerSelectors.length;
		return objects;
	}

	static int getProtocolType(final NioServer nioServer) {
		return nioServer.protocolType;
	}
	
}
