/*
 * Holds the single DcPingHandler, created when this class initialises.
 */
package unnamed;

final class PingHolder {

    /**
     * The Singleton instance.
     */
    static final RequestHandler instance = new DcPingHandler(null);

    private PingHolder() { 
    }
}
