/*
 * Holds the single InitHandler, created when this class initialises.
 */
package unnamed;

final class InitHandlerHolder {

    /**
     * The Singleton instance.
     */
    static final RequestHandler instance = new InitHandler(null);

    private InitHandlerHolder() { 
    }
}
