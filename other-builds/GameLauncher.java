/*
 * Central static state and lifecycle for the game, running as a BlackBerry MIDlet. initDevice2
 * builds the canvas, registers a global event listener and reads device settings, and loadConfig
 * reads the remaining application properties into the input, sound, localisation and timing
 * fields. Settings and game progress are saved as zero-padded 512-byte records 0 and 1, and each
 * load falls back to defaults. startControlLoop2 starts a thread on the canvas; run is the frame
 * loop that paces updates, pauses on idle or on the wrong orientation, updates handlers and
 * repaints, while pause2, resume and eventOccurred switch the shared paused flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.ui.UiApplication;

public class GameLauncher implements GlobalEventListener
{

   /**
    * loadConfig fills index 0 from the upsell property and index 2 from the demo property.
    */
   public static final boolean[] featureFlags;
   public static GameCanvas canvas;
   public static FAMGUY2 midlet;
   public static int idleThreshold;
   public static int minimumDelay;
   public static int yieldDelay;
   /**
    * Seven slots; handleRequest clears the slot numbered by requestType when it finishes, even
    * after an exception.
    */
   public static Thread[] threads;
   /**
    * Selects the case that handleRequest runs and which threads slot it clears afterwards.
    */
   public static int requestType;
   /**
    * For request type 2, element 0 must be the URL String.
    */
   public static Object[] requestArgs;
   public static boolean needsRepaint;
   public static boolean paused;
   /**
    * Set by every pause2 call and cleared at the start of each run pass; while it is set, redraw
    * clears the screen again after painting.
    */
   public static boolean pauseRequested;
   public static int screenWidth;
   public static int halfWidth;
   public static int halfHeight;
   public static int screenHeight;
   public static int clearColor;
   public static boolean doubleBuffer;
   /**
    * Only "landscape" and "portrait" are compared; null turns off all orientation forcing.
    */
   public static String forcedOrientation;
   /**
    * savedHeight and savedWidth hold the last size that matched the forced orientation;
    * setScreenSize reuses it when the device reports the other orientation.
    */
   public static int savedHeight;
   public static int savedWidth;
   /**
    * Default labels that the control table property can replace; that property is split on '~'.
    */
   public static String controlTable[] = {
      "Up/2", "Left/4", "Right/6", "OK/5", "Down/8"
   };
   public static String exitUrl;
   
   /**
    * Timestamp of the previous loop pass; startControlLoop2 resets it so that the first delta
    * counts from the thread start.
    */
   private static long lastTimeMillis;
   /**
    * Delta of the previous pass, reused when a pass takes over 1000 ms; seeded with 1000.
    */
   private static long frameDelta; 
   private static long totalElapsed;
   /**
    * When true, run skips the handler updates and sleeps 50 ms, the same as when paused.
    */
   private static boolean loopSuspended;
   /**
    * Counts handleRequest calls still in progress; run only derives its wait from minimumDelay
    * when this is zero.
    */
   public static int requestDepth;
   /**
    * run loops while controlThread equals runningThread, so setting controlThread to null or to a
    * new thread ends the current loop after its pass.
    */
   public static Thread controlThread;
   public static Thread runningThread;
   public static String wapType;
   public static String upsellUrl;
   public static int platformRequestMode;
   public static boolean forceTryCatch;
   public static int menuLogoX;
   public static int menuLogoY;
   public static char buffer[];
   public static boolean cheatsEnabled;
   public static boolean flagUnused;
   public static boolean flagReady;
   public static boolean ignoreNotify;
   /**
    * Added to the reported height in setScreenSize before any orientation check.
    */
   public static int canvasVariance;
   public static String version;
   /**
    * Set by pause2 and consumed by redraw, which clears the screen to clearColor once and then
    * resets it.
    */
   public static boolean needsClear;
   private static long startTime;
   public static boolean portrait;
   public static int nokiaOffset;
   public static int reservedCounter;
   public static int pressedKeyDelay;
   public static GameLauncher instance;
   public static boolean noCutSfx;
   public static LongValue auxLong;
   public static int auxValue;
   public static int auxIndex;
   public static int auxCount;
   public static int auxLimit;
   
   GameLauncher(){};
   
   static 
   {
      featureFlags = new boolean[3];
      canvas = null;
      idleThreshold = 0;
      minimumDelay = 0;
      yieldDelay = 0;
      threads = new Thread[7];
      needsRepaint = true;
      paused = true;
      pauseRequested = false;
      clearColor = 0;
      savedHeight = 0;
      savedWidth = 0;
      exitUrl = null;
      requestDepth = 0;
      platformRequestMode = 0;
      menuLogoX = 0;
      menuLogoY = 0;
      buffer = new char[10];
      flagUnused = false;
      flagReady = true;
      ignoreNotify = false;
      needsClear = true;
      startTime = 0L;
      portrait = false;
      reservedCounter = 0;
      noCutSfx = false;
      auxLong = new LongValue( -65536L );
      auxValue = 0;
      auxIndex = 0;
      auxCount = 0;
      auxLimit = 6;
   }
   /**
    * Creates the canvas, registers the event listener and reads the device settings.
    * @return the new canvas
    */
   public static GameCanvas initDevice2() {
       log("initDevice()");
       
       canvas = new GameCanvas();
       
       instance = new GameLauncher();
       UiApplication.getUiApplication().addGlobalEventListener( instance );
       
       forcedOrientation = getAppProperty2("Glu-Force-Orientation", null);
       canvasVariance = Integer.parseInt(getAppProperty2("Glu-Canvas-Variance", "0"));
       nokiaOffset = Integer.parseInt(getAppProperty2("Glu-Nokia-G-Offset", "0"));
       InputState.releaseAllKeys = TextRenderer.parseBoolean( getAppProperty2( "Glu-Release-All-Keys", null ) );
       pressedKeyDelay = Integer.parseInt(getAppProperty2("Glu-Pressed-Key-Delay", "0"));
       noCutSfx = TextRenderer.parseBoolean( getAppProperty2( "Glu-No-Cut-SFX", "false" ) );
         
       GameLauncher.setScreenSize(canvas.getWidth(), canvas.getHeight());
       
       // Cached so that run can notice an orientation change between passes.
       GameLauncher.portrait = GameLauncher.isPortrait();
       
       return canvas;
   }
   
   public static void collectGarbage2()
   {
       System.gc();
   }
   
   /**
    * Increments requestDepth for the length of the call and undoes it in finally. Types without a
    * case, such as 1 and 6, do nothing. Exceptions are printed, not rethrown.
    */
   public static void handleRequest()
   {
      requestDepth++;
      try {
         switch (requestType) {
            case 0: /* start in loop thread */
               Renderer.startInLoopThread();
               break;
            case 4: /* menu init */
               GameStateMachine.start();
               break;
            case 5: /* game init */
               BattleScene.init();
               break;
            case 3: /* ending */
               midlet.notifyDestroyed();
               break;
            case 2: /* open url */
               ((MIDlet)midlet).platformRequest((String)requestArgs[0]);
               // Gives the platform request 100 ms before the MIDlet is destroyed.
               Timing.sleep(100L);
               midlet.notifyDestroyed();
               break;
         }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            requestDepth--;
            threads[requestType] = null;
        }
   }

   /**
    * With true, only the demo flag is read; with false, every other setting is read.
    */
   public static void loadConfig(boolean secretbool)
   {
      if(secretbool)
      {
         featureFlags[2] = TextRenderer.parseBoolean( getAppProperty2( "Glu-Demo-Enabled", null ) );
      }
      else
      {
         version = getAppProperty2( "MIDlet-Version", "1.0.0" );
     
         Localization.setLocale(getAppProperty2( "Glu-Locale", null ));
      
         // Each key code falls back to the number given when its property is absent.
         InputState.leftKeyCode = Integer.parseInt( getAppProperty2( "Glu-Left-Key-Code", String.valueOf( -600 ) ) );
         InputState.rightKeyCode = Integer.parseInt( getAppProperty2( "Glu-Right-Key-Code", String.valueOf( -700 ) ) );
         InputState.backKeyCode = Integer.parseInt( getAppProperty2( "Glu-Back-Key-Code", String.valueOf( 8 ) ) );
      
         InputState.setSoftkeyReverse( TextRenderer.parseBoolean( getAppProperty2( "Glu-Softkey-Reverse", null ) ) );
      
         InputState.leftKeyOffset = Integer.parseInt( getAppProperty2( "Glu-Left-Key-Offset", "0" ) );
         InputState.rightKeyOffset = Integer.parseInt( getAppProperty2( "Glu-Right-Key-Offset", "0" ) );
      
         InputState.softkeyWidthOffset = Integer.parseInt( getAppProperty2( "Glu-Softkey-Width-Offset", "0" ) );
         InputState.softkeyHeightOffset = Integer.parseInt( getAppProperty2( "Glu-Softkey-Height-Offset", "0" ) );
         InputState.touchKeySizeOffset = Integer.parseInt( getAppProperty2( "Glu-TouchKey-Size-Offset", "0" ) );
      
         InputState.sideSoftkeysMode = TextRenderer.parseBoolean( getAppProperty2( "Glu-SideSoftkeys-Mode", null ) );
      
         String s;
         // The translate table is split on spaces and accepted only with an even number of
         // entries, for example "-6 21 -7 22" gives four ints. A non-numeric entry leaves the
         // previous table in place and only prints a message.
         if( (s = getAppProperty2( "Glu-Key-Trans", null )) != null && !s.equals( "" ) )
         {
            try {
                   String a[] = TextRenderer.split( s, ' ');
                   if( ( a.length & 0x01 ) == 0 )
                   {
                       int table[] = new int[ a.length ];

                       for( int i = 0; i < table.length; ++i )
                       {
                           table[ i ] = Integer.parseInt( a[ i ] );
                       }
                       InputState.keyTranslateTable = table;
                   }
               } catch( Exception e ) {
               System.out.println( "JADKEY__KEY_TRANSLATE_TABLE EXCEPTION" );
               }
         }
      
         if( (s = getAppProperty2( "Glu-Control-Table", null )) != null && !s.equals( "" ) )
         {
            try {
                   String a[] = TextRenderer.split( s, '~');
                   int length = a.length;

                   for( int i = 0; i < a.length || i < controlTable.length; ++i )
                   {
                      controlTable[i] = a[i];
                   }
            } catch(Exception e) {}
         }
      
         ignoreNotify = TextRenderer.parseBoolean( getAppProperty2( "Glu-Ignore-Notify", null ) );
      
         platformRequestMode = Integer.parseInt( getAppProperty2( "Glu-Plat-Req-Mode", "0" ) );
      
         forceTryCatch = TextRenderer.parseBoolean( getAppProperty2( "Glu-Force-Try-Catch", "true" ) );
      
         // The property is an offset added to the current volume, and the result is then clamped:
         // 80 + 30 = 110 becomes 100, and 80 - 90 = -10 becomes 10, not 0.
         InputHandler.soundVolume += Integer.parseInt( getAppProperty2( "Glu-Sound-Volume", "0" ) );
      
         if( InputHandler.soundVolume > 100 )
         {
            InputHandler.soundVolume = 100;
         }
         if( InputHandler.soundVolume <= 0 )
         {
            InputHandler.soundVolume = 10;
         }
      
         menuLogoX = Integer.parseInt( getAppProperty2( "Glu-menu-logo-x-off", "0" )) ;
         menuLogoY = Integer.parseInt( getAppProperty2( "Glu-menu-logo-y-off", "0" ) );
      
         wapType = getAppProperty2( "Glu-Wap-Type", "0" );
      
         // A wap type of "2" is handled the same as "1".
         if( wapType.equals( "2" ) )
         {
            wapType = "1";
         }
      
         featureFlags[0] = TextRenderer.parseBoolean( getAppProperty2( "Glu-Upsell-Enabled", null ) ) ;
         if( featureFlags[0] ) {
             // When upsell is off, upsellUrl keeps its earlier value.
             upsellUrl = getAppProperty2( "Glu-Upsell-URL", null );
         }
         flagReady = true;
      
         doubleBuffer = TextRenderer.parseBoolean( getAppProperty2( "Glu-Use-Double-Buffer", null ) ) ;
      
         cheatsEnabled = TextRenderer.parseBoolean( getAppProperty2( "Glu-Cheats-Enable", null ) ) ;        
      
         Localization.testLocalisation = TextRenderer.parseBoolean( getAppProperty2( "Glu-Test-Localisation", null ) ) ;
      
         idleThreshold = Integer.parseInt( getAppProperty2( "Glu-Idle-Threshold", "0" ) ) ;
      
         // Defaults are 20 ms for minimumDelay and 500 ms for yieldDelay.
         minimumDelay = Integer.parseInt( getAppProperty2( "Glu-Minimum-Delay", "20" ) ) ;
      
         yieldDelay = Integer.parseInt( getAppProperty2("Glu-Yield-Delay", "500" ) ) ;
      }
   }

  /**
   * Reads record 0, which holds a single boolean for InputHandler.optionFlag. Any failure, whether
   * inside the inner IOException handler or caught by the outer catch, leaves success false, so
   * optionFlag becomes false and Party.resetDefaults runs.
   */
  public static void loadSettings2()
   {
	   boolean success = false;
	   try
	   {
	     if( RecordStorage.hasRecord( 0 ) )
	     {		
		    ByteArrayInputStream input = null;
		    DataInputStream input2 = null;
	
		    try
		    {
		  	   log("loadSettings() Loading...");
			
		  	   byte[] data = RecordStorage.read( 0, 1 );
			 
		  	   input = new ByteArrayInputStream( data );			 
		  	   input2 = new DataInputStream( input );
			 
		  	   InputHandler.optionFlag = input2.readBoolean();		 	
			 
		  	   success = true;
		    }
		    catch( IOException e )
		    {
			    // Deleting the record means the next load does not meet the same unreadable data.
			    RecordStorage.delete( 0 );
			    e.printStackTrace();
		    }
		    finally
		    {
		       try
		       {
			      if( input != null )
			      {
			       input.close();
			      }
			
			    if( input2 != null )
			    {
			       input2.close();
			    }
			       }
			       catch( IOException e )
			       {
			          e.printStackTrace();
			       }
		       }	
	       }
	   }
	   catch( Exception e )
	   {}
	
	   if( !success)
	   {
		    log( "loadSettings() Using default settings..." );
		
		    InputHandler.optionFlag = false;
		
		    Party.resetDefaults();
	   }
   }

   /**
    * Writes optionFlag and pads the record with zeros to 512 bytes: 1 byte written gives 511
    * padding bytes. If more than 512 bytes were written, pad starts negative and no padding is
    * added.
    */
   public static void saveSettings() 
   {
      ByteArrayOutputStream output = null;
      DataOutputStream output2 = null;
      try {
         log("saveSettings() Saving settings...");         
         int totalBytes = 512;         
         output = new ByteArrayOutputStream(totalBytes);
         output2 = new DataOutputStream(output);
         
         output2.writeBoolean(InputHandler.optionFlag);
         
         // DataOutputStream writes straight through to the ByteArrayOutputStream, so output.size()
         // already counts the boolean.
         int pad = totalBytes - output.size();
         while(pad-- > 0) {
            output.write( (byte) 0 );
         }
         
         // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the data
         // afterwards.
         output.close();
         
         RecordStorage.write( 0, 1, output.toByteArray() );
           
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            if( output != null ) 
            { 
               output.close();
            }
            if( output2 != null )
            {  
               output2.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Loads progress from record 1 through Party.load. Only IOException is caught here: it deletes
    * the record and falls back to Party.resetDefaults, while other exceptions from Party.load
    * reach the caller.
    */
   public static void loadGame2()
   {
	   boolean success = false;
	   if( RecordStorage.hasRecord( 1 ) )
	   {
	      ByteArrayInputStream input = null;
	      DataInputStream input2 = null;
	
	      try
	      {
		     log("loadSettings() Loading...");
			
		     byte[] data = RecordStorage.read( 1, 1 );
			 
		     input = new ByteArrayInputStream( data );			 
		     input2 = new DataInputStream( input );
			 
		     Party.load( input2 );
			 
		     success = true;
	      }
	      catch (IOException e)
	      {
		     RecordStorage.delete( 1 );
		     e.printStackTrace();
	      }
	      finally
	      {
		     try
		     {
		    	 if( input != null )
		    	 {
		    	    input.close();
		    	 }
			     if( input2 != null )
			     {
			        input2.close();
			     }
		     }
		     catch( IOException e )
		     {
			    e.printStackTrace();
		     }
	      }	
	   }
	
	   if( !success )
	   {
		   log("loadGame() Using default settings...");
			
	       Party.resetDefaults();
	   }
   }

   /**
    * Uses the same 512-byte zero-padded layout as saveSettings, but in record 1 and with the
    * content written by Party.save.
    */
   public static void saveGame2()
   {
      ByteArrayOutputStream output = null;
      DataOutputStream output2 = null;
      try {
         log("saveGame() Saving...");         
         int totalBytes = 512;         
         output = new ByteArrayOutputStream(totalBytes);
         output2 = new DataOutputStream(output);
         
         Party.save( output2 );
         
         int pad = totalBytes - output.size();
         while(pad-- > 0) {
            output.write( (byte) 0 );
         }
         
         output.close();
         
         RecordStorage.write( 1, 1, output.toByteArray() );
           
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            if( output != null )
            {
               output.close();
            }
            if( output2 != null )
            {
               output2.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }
   
   /**
    * With forcedOrientation "landscape" and a first report of 240x320, the height is larger, so
    * the values swap to 320 wide by 240 high; after a matching size has been saved, that size is
    * used instead. A square size counts as matching either orientation. halfWidth for 320 is 160.
    */
   public static void setScreenSize(int width, int height)
   {
       InputState.resetLayout(); 
      
       /* Location / Rotation */
       height += canvasVariance;
      
       if( forcedOrientation != null )
       {
           if( forcedOrientation.equals( "landscape" ) && height <= width || forcedOrientation.equals( "portrait" ) && height >= width )
           {
               savedHeight = height;
               savedWidth = width;
           }
           else
           {
               if( savedHeight == 0 )
               {
                   /* Swap to the forced orientation */
                   int swap = height;
                   height = width;
                   width = swap;
               }
               else
               {
                   width = savedWidth;
                   height = savedHeight;
               }
           }

           // In forced mode the buffer is rebuilt at the canvas's actual size on every call.
           if( doubleBuffer )
           {
               /* Force the canvas to ignore the rotation */
               ClipRegion.createBuffer( canvas.getWidth(), canvas.getHeight() );
           }
       }
       else
       {
           /* Create the double buffer if needed */
           if( doubleBuffer && (ClipRegion.bufferImage == null || height > screenHeight || width > screenWidth) )
           {
        	   ClipRegion.createBuffer( width, height );
           }
       }

       /* Set width / height variables */
       screenWidth = width;
       halfWidth = width >>> 1;

       screenHeight = height;
       halfHeight = height >>> 1;
   }

   /**
    * Resetting lastTimeMillis keeps the first delta small. Assigning controlThread a new thread
    * makes any older run loop stop after its current pass.
    */
   public static void startControlLoop2()
   {
	   lastTimeMillis = System.currentTimeMillis();
	   frameDelta = 1000L;
	
	   log( "startControlLoop() starting thread loop" );
	      
	   controlThread = new Thread( canvas );
	      
	   controlThread.start();
   }

  /** Control thread  -  Top level program flow
   */
   public static void run()
   {
    // The listener is added on every run and removed on both ways out.
    UiApplication.getUiApplication().addGlobalEventListener( instance );
    
    final Thread currentThread = Thread.currentThread();
    
    /* Make sure old threads are terminated */
    synchronized( canvas )
    {
    	// Waits in 50 ms steps until the previous loop clears runningThread; if a newer thread has
    	// taken controlThread in the meantime, this one gives up.
    	while( runningThread != null )
    	{
    		if( controlThread != currentThread ) {
    			UiApplication.getUiApplication().removeGlobalEventListener( instance );
    			return;
    		}
           
    		Timing.sleep( 50 );
    	}
           
    	runningThread = currentThread;
    }
       
    /* Main Loop/Control */
    log( "run() started");
       
    do
    {
        pauseRequested = false;
           
        long curTime;
        long delta;
        // Spins until at least 10 ms have passed, so delta is never below 10.
        do{
            curTime = System.currentTimeMillis();
            delta = curTime - lastTimeMillis;
        }while( delta < 10 );
           
        lastTimeMillis = curTime;
           
        /* Pause if idle too long */
        if( idleThreshold > 0 && delta > idleThreshold )
        {
        	log( "run() Trying to pause due to inactivity." );
           
        	pause2( false );
        }
           
        /* If a frame took too long, reuse the previous delta */
        if( delta > 1000 )
        {
           delta = frameDelta;
        }
           
        /* Update time of last loop completion */
        frameDelta = delta;
           
        /* Check rotation */
        if( forcedOrientation != null &&          
            ( forcedOrientation.equals( "landscape" ) && canvas.getHeight() >= canvas.getWidth() || 
              forcedOrientation.equals( "portrait" ) && canvas.getHeight() <= canvas.getWidth() ) )
        {
           pause2( false );
        }

        /* Is the game loop running? */
        if( !paused && !loopSuspended ) 
        {
            /* Update core handlers */
            synchronized( midlet )
            {
                CoreHandler.update( (int)delta );
                InputState.update( (int)delta );
                Renderer.update( (int)delta );
            }
            
            /* Check current orientation */
            if( portrait != GameLauncher.isPortrait() ) {
                Renderer.onOrientationChanged(); 
            }
            
            portrait = GameLauncher.isPortrait();
            
            /* Check state */
            if ( Renderer.state == 34 ) {
            
                log( "run() Ending program execution now." );
                
                controlThread = null;

                InputHandler.stopAll();

                if( exitUrl != null ) 
                {
                	log( "run() Pushing URL )" );
                	
                	log( exitUrl );
                	
                	GameCanvas.openUrl( midlet, exitUrl );
                	
                	// Only this build variant destroys the MIDlet right after opening the exit
                	// URL.
                	if( FAMGUY2.buildVariant.equals( "dor" ) ) {
                		midlet.notifyDestroyed();
                	}
                }
                else
                {
                    log( "run() Exitting application here." );
                    
                    midlet.notifyDestroyed();
                }
            }
        }else {
        	Timing.sleep(50);
        }
           
        // Repaints run even when loopSuspended skipped the updates; only paused stops them.
        if( !paused )
        {
            needsRepaint = true;
            
        	/* Copy buffer to the screen */
        	if( doubleBuffer && ClipRegion.bufferGraphics != null )
            {    
        		ClipRegion.setGraphics( ClipRegion.bufferGraphics );
        		GameLauncher.redraw();
            }
            
            canvas.repaint();
            
            // serviceRepaints blocks until the pending repaint has been handled, so each pass
            // paints at most one frame.
            canvas.serviceRepaints();
        }

        /* Delay for this frame; it is computed but not applied */
        long wait = yieldDelay;
        if( requestDepth == 0 ) 
        {
            wait = Math.max( 0L - delta, minimumDelay );
        }
           
        /* Update the total elapsed */
        totalElapsed += delta;
           
    }while( controlThread == runningThread );
       
    log( "run() Thread ending." );
       
    // Clearing runningThread lets a run waiting in the startup loop take over.
    runningThread = null;
       
    UiApplication.getUiApplication().removeGlobalEventListener(instance);
}
   
public static void redraw()
   {
      try
      {
         synchronized( midlet )
         {
            // When a double buffer exists and the current graphics are not the buffer's, the
            // screen just gets the buffered image.
            if( doubleBuffer && ClipRegion.currentGraphics != ClipRegion.bufferGraphics )
            {
               ClipRegion.drawImage( ClipRegion.bufferImage, 0, 0, 0 );
            }
            else
            {
                /* Check rotation and draw message to user to rotate the screen */
                if( forcedOrientation != null && (
                        ( forcedOrientation.equals( "landscape" ) && canvas.getHeight() >= canvas.getWidth() ) ||
                        ( forcedOrientation.equals( "portrait" ) && canvas.getHeight() <= canvas.getWidth() ) ) )
                {
                    ClipRegion.setClip( 0, 0, canvas.getWidth(), canvas.getHeight() );
                    ClipRegion.setColor( 0x000000 );
                    ClipRegion.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
                    ClipRegion.setColor( 0xFFFFFF );	

                    // The message wraps to three quarters of the width, for example 180 pixels on
                    // a 240-pixel canvas.
                    int maxWidthAvailable = canvas.getWidth() * 3/4;
                    // The result holds the characters in index 0 and the per-line start and end
                    // offsets in indexes 1 and 2.
                    final char[][] paragraphs = Renderer.font.wrapText(
                                                               "Please switch your screen to continue.", 
                                                               maxWidthAvailable );

                    final char[] text = paragraphs[0];

                    final char[] lineStarts = paragraphs[1];

                    final char[] lineEnds = paragraphs[2];

                    final int lineCount = paragraphs[1].length;

                    final int centerX = canvas.getWidth() / 2;
                    // Centres the block vertically: with a height of 320, 3 lines and a font
                    // height of 16, the first line starts at (320 - 48) / 2 = 136.
                    int lineY = (canvas.getHeight() - lineCount * Renderer.font.getHeight()) / 2;

                    for (int paragraphIndex = 0; paragraphIndex < lineCount; paragraphIndex++)
                    {
                        Renderer.font.drawText(
                                              text,        
                                              lineStarts[paragraphIndex],        
                                              lineEnds[paragraphIndex],        
                                              centerX,        
                                              lineY,        
                                              0,        
                                              0,        
                                              canvas.getWidth(),        
                                              canvas.getHeight(), 
                                              17);
                        lineY += Renderer.font.getHeight();
                    }
        

                    return;
                }

                /* Clear whole screen to color */
                if( needsClear )
                {
                   Graphics.reset();
                   Graphics.clear( clearColor );
                   needsClear = false;
                }

                Renderer.paint();
                
                /* Clear whole screen to color */
                if( pauseRequested )
                {
                    Graphics.reset();
                    Graphics.clear( clearColor );
                }
            }

            needsRepaint = false;
         }
      }
      catch( Exception e )
      {
 
         // needsRepaint stays true when painting throws.
         e.printStackTrace();
      }
   }

   /**
    * The body only runs when not already paused. A forced pause also nulls controlThread, which
    * ends the loop, and sets all three paused flags. A non-forced pause only stops sounds, flags a
    * state change, releases keys and requests a clear, leaving paused false. pauseRequested is set
    * in every case.
    */
   protected static void pause2( boolean forced )
   {         
      log("pause()");
         
      if( !paused )
      {
         /* kill thread */
         if( forced )
         {
            controlThread = null;
            
            paused = true;
            Localization.paused = true;
            Renderer.paused = true;
         }

         InputHandler.stopAll();
         
         GameStateMachine.stateChanged = true;
         InputState.releaseKey( -1 );
            
         needsClear = true;
      }
      pauseRequested = true;
   }
    
   protected static void resume()
   {     
      log("resume()");
         
      // Starts a fresh control thread; the old loop, if still running, stops because controlThread
      // no longer matches it.
      if( paused )
      {
    	 paused = false;
         Localization.paused = false;
            
         startControlLoop2();
      }
   }
   
   /**
    * Returns the trimmed application property, or the default when it is not set.
    */
   public static String getAppProperty2( String key, String defaultString )
   {
      final String ret = ((MIDlet)midlet).getAppProperty( key );
   
      if( ret == null )
      {
         return defaultString;
      }
   
      // Trimming lets Integer.parseInt accept values such as " 20 ", which would otherwise throw.
      return ret.trim();
   }
   
   private static void log( String msg )
   {
   
   }
   
   /**
    * A square canvas counts as not portrait.
    */
   public static boolean isPortrait() {
      return( canvas.getWidth() < canvas.getHeight() );
   }

   public void eventOccurred(long guid, int data0, int data1, java.lang.Object object0, java.lang.Object object1) {
      // Pauses, without forcing, for one event GUID with the data pairs (1,0), (1,4), (0,0) and
      // (3,0); every other event is ignored.
      if( ( guid == 5961289116197897667L && ( data0 == 1 && data1 == 0 ) ) ||
          ( guid == 5961289116197897667L && ( data0 == 1 && data1 == 4 ) ) ||
          ( guid == 5961289116197897667L && ( data0 == 0 && data1 == 0 ) ) ||
          ( guid == 5961289116197897667L && ( data0 == 3 && data1 == 0 ) ) ) {

         pause2(false);

      }
    }
}
