/*
 * Holds the single PingHandler, created when this class initialises.
 */
package unnamed;

final class PingHandlerHolder {

    /**
     * The Singleton instance.
     */
    static final RequestHandler instance = new PingHandler(null);

    private PingHandlerHolder() { 
    }
}
