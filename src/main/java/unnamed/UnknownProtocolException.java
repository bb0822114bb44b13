package unnamed;

/**
 * Thrown for an unknown protocol
 * 
 */
public final class UnknownProtocolException extends Exception
{

}
