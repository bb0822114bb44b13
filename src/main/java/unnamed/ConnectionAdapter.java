package unnamed;

/**
 * Reads what a connection has received
 * 
 */
public interface ConnectionAdapter {

    /**
     * Reads the data available on the connection.
     */
    void readAvailable();
}
