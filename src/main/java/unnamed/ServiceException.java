package unnamed;

/**
 * The Service exception
 * 
 */
public final class ServiceException extends Exception
{

}
