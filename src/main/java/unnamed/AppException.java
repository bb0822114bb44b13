package unnamed;

/**
 * Thrown when no data was received
 * 
 */
public final class AppException extends Exception
{

}
