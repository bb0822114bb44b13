/*
 * Holds the single StopTalkHandler, created when this class initialises.
 */
package unnamed;

final class StopTalkHolder {

    /**
     * The Singleton instance.
     */
    static final RequestHandler instance = new StopTalkHandler(null);

    private StopTalkHolder() { 
    }
}
