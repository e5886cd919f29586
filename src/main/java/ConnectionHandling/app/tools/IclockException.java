package ConnectionHandling.app.tools;

/**
 * Application exception that always carries a message text.
 */
public class IclockException extends Exception
{
   private static final long serialVersionUID = 5582280836923505669L;
   private String message;

   /**
    * Private so no instance can be created without a message text.
    */
   private IclockException()
   {
   } // IclockException must always have text

   /**
    * IclockException must always have text
    * 
    * @param message
    *           Text to be set
    */
   public IclockException(String message)
   {
      this.message = message;
   }

   /**
    * Returns this class's own field, not the message held by Exception.
    */
   @Override
   public String getMessage()
   {
      return message;
   }
}
