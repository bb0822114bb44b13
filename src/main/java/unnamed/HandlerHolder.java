/*
 * Holds one shared DocumentSender, built with null, as a RequestHandler.
 */
package unnamed;

final class HandlerHolder {

    /**
     * The Singleton instance.
     */
    static final RequestHandler instance = new DocumentSender(null);

    private HandlerHolder() { 
    }
}
