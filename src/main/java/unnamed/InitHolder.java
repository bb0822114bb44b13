/*
 * Holds the single DcLoginHandler, created when this class initialises.
 */
package unnamed;

final class InitHolder {

    /**
     * The Singleton instance.
     */
    static final RequestHandler instance = new DcLoginHandler(null);

    private InitHolder() { 
    }
}
