package unnamed;

/**
 * Thrown when a write ran out of its max attempts
 * 
 */
public final class ChatException extends RuntimeException
{

}
