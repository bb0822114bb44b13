package unnamed;

final class PingHolder2 {

    /**
     * The Singleton instance.
     */
    static final RequestHandler instance = new PingHandler(null);

    private PingHolder2() { 
    }
}
