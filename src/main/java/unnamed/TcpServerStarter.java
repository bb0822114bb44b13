/*
 * Starts the TCP NioServer on its own thread named TcpServer, and holds a process-wide started
 * flag that NioServer reads and sets during startup.
 */
package unnamed;

/**
 * Start server accepting request from client on the socket port<br>
 */
public final class TcpServerStarter implements Runnable {
	private String host;
	private int port;
	private int workerCount;
	private static boolean started;
	
	public TcpServerStarter(String host, int port, int workerCount) {
		this.host = host;
		this.port = port;
		this.workerCount = workerCount;
	}
	/**
	 * Start chat tcp server
	 */
	public final void run() {
		try {
			new Thread(new NioServer(Session.tcpType, host, port, workerCount), "TcpServer").start();
		} catch (Exception e) {
			// Any failure while building the server, such as binding the port, is printed and ends
			// the process with status 1.
			System.err.println(new StringBuffer("Tcp server started failed: ").append(e.getMessage()).toString());
			System.exit(1);
		}
	}
	public static void setStarted(boolean b) {
		started = b;
	}
	public static boolean isStarted() {
		return started;
	}
}
