import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays audio resources through MMAPI Players and keeps them in a table keyed by resource id.
 * cachePlayer builds, realizes and prefetches a Player from either the resource stream or supplied
 * bytes, choosing a MIME type from the id's high bits. playWithLoop finds the player, or builds it
 * if absent, stops other sounds or the same id, and starts it. currentPlayer tracks the last
 * player started so changeVolume can adjust it. When FAMGUY2.noSoundCache is set, a player is
 * rebuilt each time it is played and closed when it is stopped.
 */
public class SoundManager {

    /**
     * When this is false, play and playWithLoop return at once.
     */
    public static boolean soundEnabled	= true;
    public static boolean effectsEnabled  = true;
    private static Player currentPlayer = null;


    /**
     * Created on the first cachePlayer call; stop, stopAll and unload do nothing while it is null.
     */
    private static Hashtable playerCache = null;

    /**
     * Ranges from 0 to 100 in steps of 10. New players get this level, and changeVolume applies it
     * to currentPlayer.
     */
    public static int volumeLevel = 70;


    public static void preload(int id)
    {

        cachePlayer(id, null, 0);
    }

    public static void cachePlayer(int id, byte d[], int type)
    {

        // An id of 0 means no sound, and it is never cached.
        if(id == 0)
            return;

        if( playerCache == null )
            playerCache = new Hashtable();

        Integer key = new Integer(id);

        // With noSoundCache set, any existing entry is closed and replaced on every call.
        if( playerCache.get( key ) == null || FAMGUY2.noSoundCache )
        {
            if( FAMGUY2.noSoundCache )
                unload(id);

            // createPlayer can return null. prefetch on a null player then throws
            // NullPointerException, the empty catch swallows it, and the null check below keeps
            // the entry out of the table.
            Player player = createPlayer(id, d, type);

            try
            {
                player.prefetch();
            }
            catch (Exception e) {}

            if( player != null )
                playerCache.put( key, player );

            // Runs after every creation attempt, whether it succeeded or not.
            ResourceLoader.uncache(id);
        }
    }



    private static Player createPlayer(int id, byte d[], int type)
    {
        Player player = null;

        // Without supplied bytes, the type comes from the id masked with 0x1F000000. For example,
        // id 0x0B000005 gives 0x0B000000, which is audio/midi.
        if(d == null)
            type = id & 0x1F000000;

        String mimeType;

        if(type == 0xB000000)
            mimeType = "audio/midi";
        else if(type == 0xA000000)
            mimeType = "audio/mpeg";
        else if(type == 0x12000000)
            mimeType = "audio/amr";
        else if(type == 0x10000000)
            mimeType = "audio/adpcm";
        else
            mimeType = "audio/x-wav";

        // Any exception is swallowed. If realize or a later step throws, the player is returned
        // without a volume level set.
        try
        {
            InputStream in = null;

            if(d == null)
                in = ResourceLoader.openStream(id);
            else
                in = new ByteArrayInputStream(d);

            player = Manager.createPlayer(in,mimeType);
            player.realize();

            // getControl returns null when the player has no volume control, so the level is set
            // only if one exists.
            VolumeControl vcPlayer = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            if(vcPlayer != null)
            {
                vcPlayer.setLevel(volumeLevel);
            }
        }
        catch (Exception e){}

        return player;
    }

    public static void play(int id, boolean loop)
    {
        if(!soundEnabled)
            return;

        if(id == 0)
            return;


        playWithLoop(id, loop);
    }


    //play sound resource, optionally looping
    public static void playWithLoop( int id, boolean loop )
    {
        if(!soundEnabled)
            return;

        if( id == 0 )
            return;

        // With singleSoundChannel set, every cached player is stopped; otherwise only this id is
        // stopped so it can start again.
        if( FAMGUY2.singleSoundChannel )
            stopAll();
        else
            stop( id );

        Player player = null;

        // When caching is off, or no table exists yet, preload builds the player before it is
        // looked up.
        if(!FAMGUY2.noSoundCache && playerCache != null)
        {
            Integer key = new Integer(id);
            player = (Player)playerCache.get(key);
        }
        else
        {
            preload( id );
            Integer key = new Integer(id);
            player = (Player)playerCache.get(key);
        }

        // An id that was never preloaded is cached here, so stop and stopAll can reach it.
        if(player == null)
        {
            preload( id );
            player = (Player)playerCache.get(new Integer(id));
        }

        currentPlayer = player;

        if(currentPlayer != null)
        {
            try
            {
                // A loop count of -1 makes MMAPI repeat the sound until it is stopped.
                if( loop )
                    currentPlayer.setLoopCount(-1);
                else
                    currentPlayer.setLoopCount(1);

                currentPlayer.prefetch();
                currentPlayer.start();
            }
            catch (Exception e) {}
        }
    }

    public static void changeVolume(boolean flag)
    {
        // The level is clamped to the range 0 to 100. For example, 95 + 10 becomes 100 and 5 - 10
        // becomes 0.
        if(flag)
        {
            volumeLevel += 10;
            if(volumeLevel > 100)
                volumeLevel = 100;
        }
        else
        {
            volumeLevel -= 10;
            if(volumeLevel < 0)
                volumeLevel = 0;
        }

        try
        {
            if(currentPlayer != null)
            {
                VolumeControl vcPlayer = (VolumeControl)(currentPlayer).getControl("VolumeControl");
                if(vcPlayer != null)
                {
                    vcPlayer.setLevel(volumeLevel);
                }
            }
        }
        catch (Exception e){}
    }

    public static void stopAll()
    {
        if(playerCache != null)
        {
            Enumeration en = playerCache.keys();
            while(en.hasMoreElements())
            {
                // Each Integer key is unboxed and passed to stop.
                stop((Integer)en.nextElement());
            }
        }
    }

    public static void stop(int id)
    {
        if(playerCache != null)
        {
            Integer key = new Integer(id);
            Player player = (Player)playerCache.get(key);

            // Only players that are started or prefetched are stopped; players in other states are
            // left alone.
            if( player != null && (player.getState() == player.STARTED || player.getState() == player.PREFETCHED))
            {
                try
                {
                    player.stop();

                    if( !FAMGUY2.noSoundCache )
                    {
                        // Releases and then reacquires the player's resources so it is ready to
                        // start again.
                        player.deallocate();
                        player.prefetch();
                    }
                }
                catch (Exception e) {}

                // Clearing currentPlayer stops changeVolume from touching a player that has
                // stopped.
                if(currentPlayer == player)
                    currentPlayer = null;

                if( FAMGUY2.noSoundCache )
                    unload(id);
            }
        }
    }

    public static synchronized void reset(int id) {
    }

    public static void unload( int id ) {
        if( id == 0 || playerCache == null )
            return;

        Integer key = new Integer(id);
        // Removing the player before closing it means the next play builds a new one, since a
        // closed player cannot be reused.
        Player player = (Player)playerCache.remove(key);

        if( player != null )
            player.close();
    }

}
