package unnamed;

final class InitHolder2 {

    /**
     * The Singleton instance.
     */
    static final RequestHandler instance = new InitHandler(null);

    private InitHolder2() { 
    }
}
