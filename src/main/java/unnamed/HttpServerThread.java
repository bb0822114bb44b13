package unnamed;

public final class HttpServerThread extends Thread {
    

    /**
     * Address to bind to.
     */
    private String host;
    
    /**
     * Port to accept connections on.
     */
    private int port;
    
    /**
     * Number of worker threads.
     */
    private int poolSize;
 
    /**
     * Creates a new HTTP server thread.
     *
     * @param host the address to bind to.
     * @param port the port to bind to.
     * @param poolSize the number of worker threads. 
     */
    public HttpServerThread(String host, int port, int poolSize) {
        this.host = host;
        this.port = port;
        this.poolSize = poolSize;
    }
    
    /**
     * Starts the HTTP socket server in its own thread; exits the process if that fails.
     */
    public final void run() {
        // This thread only starts a separate thread named "HttpServer" and then returns. A failure
        // while building or starting the server ends the whole process with status 1.
        try {
            Thread socketServerThread = new Thread(new NioServer(Session.httpType,
                host, port, poolSize), "HttpServer");
            socketServerThread.start();
        }
        catch (Exception e) {
            System.err.println("Http server started failed: " + e.getMessage());
            System.exit(1);
        }
    }
}
