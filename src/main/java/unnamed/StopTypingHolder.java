/*
 * Holds one shared StopTypingHandler, built with null, as a RequestHandler.
 */
package unnamed;

final class StopTypingHolder {

    /**
     * The Singleton instance.
     */
    static final RequestHandler instance = new StopTypingHandler(null);

    private StopTypingHolder() { 
    }
}
