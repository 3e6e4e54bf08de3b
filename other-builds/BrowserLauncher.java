/*
 * Holds a MIDlet and a URL so that opening the URL can run as a Runnable, using the BlackBerry
 * browser session from GameCanvas when one exists.
 */
import javax.microedition.midlet.MIDlet;

import net.rim.blackberry.api.browser.BrowserSession;

class BrowserLauncher implements Runnable
{
   private final MIDlet midlet;

   private final String url;
   
   BrowserLauncher( MIDlet midlet, String url )
   {
      this.midlet = midlet;
      this.url = url;
   }
 

   /**
    * Opens the URL in a browser session, falling back to platformRequest, then exits.
    */
   public void run()
   { 
      try
      {
         final BrowserSession s = GameCanvas.getBrowserSession();
         if (s == null) {
            midlet.platformRequest(url);
         }
         else {
            s.displayPage(url);
            s.showBrowser();
         }
      }
      catch( Exception e )
      {
      }
      
      // Runs even when opening the page threw, because the catch swallows every exception.
      midlet.notifyDestroyed();
   }
}
