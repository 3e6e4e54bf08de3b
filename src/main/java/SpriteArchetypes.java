/*
 * Loads sprite and archetype tables from resource streams into shared static arrays. reset reads
 * the shared header once (palettes, pack sizes, tint entries, image and rect sprite records,
 * spritemaps) and allocates empty per-archetype slots; it must succeed before the other methods,
 * which index those arrays. enableHit and loadArchetypeCharacter2 load an archetype's layers,
 * frames, animations and character masks on demand, then fetch and load every image sprite the
 * character's mask selects into Display2 objects shared per tint entry. disableHit unloads a
 * character, releases images that no other loaded character still selects, and drops the archetype
 * once none of its characters is loaded.
 */
import java.io.DataInputStream;

/**
 * Static tables for sprites and archetypes. Sprite ids below 3316 are image sprites. Ids 3316 to
 * 3339 are rect sprites, found at index id minus 3316. Image sprites reach a tint entry through
 * imageSpriteIds, and 3316 sprites map onto 1607 entries, so some sprites share one Display2.
 * (B's archetype loader, joined as A's absent archetype class: SpriteTables in Metrics/ColorTrack/
 * Display2, Animations/ResourceManager/SpriteCache elsewhere; members renamed to A's names.)
 */
public class SpriteArchetypes
{
    /**
     * Image count of each of the 22 packs, in order; getImageResourceId subtracts these to find
     * which pack holds an image number.
     */
    static
    short[]         packInfo;

    /**
     * Two byte blocks picked by tintIndices and swapped into image data around each load.
     */
    static
    byte[][]        palettes;

    /**
     * Per tint entry, the image number to fetch; every image sprite pointing at the entry loads
     * the same image.
     */
    static
    short[]         tintIds;
    /**
     * One Display2 per tint entry, made by getRegion on demand and set back to null by
     * dumpCharacter2 once it holds no flags.
     */
    static
    Display2[]      spriteImages;
    /**
     * Per tint entry, an index into palettes, or -1 for no swap.
     */
    static
    byte[]          tintIndices;

    /**
     * Per image sprite, the index of its tint entry in tintIds, tintIndices and spriteImages.
     */
    static
    short[]         imageSpriteIds;
    /**
     * Per image sprite, the flags handed to Display2's load, isFlag and clearFlag.
     */
    static
    byte[]          imageSpriteFlags;
    static
    byte[]          imageSpriteDepths;

    /**
     * Per rect sprite; -1 marks a blank rect for isBlankRect.
     */
    static
    int[]           spriteOffsets;
    static
    short[]         rectWidths;
    static
    short[]         rectHeights;
    static
    byte[]          rectFlags;

    static
    short[]         spritemapCounts;
    static
    short[][]       animKeysA;
    static
    short[][]       animKeysB;
    static
    short[][]       animKeysC;
    static
    short[][]       animKeysD;

    /**
     * Also marks that the header was read: hasHeaders tests it for null, and reset allocates it
     * only after every header read has succeeded.
     */
    static
    boolean[]       archetypeLoaded;

    static
    short[]         layerCounts;
    static
    byte[][]        partLayers;
    static
    short[][][]     partOffsets;
    static
    int[][][]       partHandles;

    static
    short[]         frameCounts;
    static
    byte[][]        shapeLayers;
    static
    short[][][]     shapeOffsets;
    static
    int[][][]       shapeHandles;

    static
    short[]         animationCounts;
    static
    short[][]       animationLengths;
    static
    short[][][]     clipOffsets;
    static
    int[][][]       clipHandles;

    /**
     * Number of characters in each loaded archetype, bounding the inner arrays of characterLoaded,
     * characterSpriteMasks and hitFlags.
     */
    static
    byte[]          hitCounts;
    static
    boolean[][]     characterLoaded;
    static
    byte[][][]      characterSpriteMasks;
    static
    byte[][]        hitFlags;
    /**
     * Per character, an int array sorted into descending order, stored only when one is passed in;
     * dumpCharacter2 hands it to removeFrames.
     */
    static
    int[][][]       characterImageData;

    private static
    int             reservedCount = 0;
    private static
    int             reservedIndex = 0;

    public static boolean hasHeaders()
    {
        return archetypeLoaded != null;
    }

    ////////////////////////////////////////////////////////////////////////////////

    public static void reset()
    {
        // Returning here keeps the header tables from being read twice.
        if ( hasHeaders() )
            return;

        DataInputStream fileStream = null;

        try
        {
            logMessage( "init() begin" );


            // fileStream

            logStep( "init() acquiring data input stream" );

            // The stream is opened before its cached copy is released. The reads below must follow
            // the file's order: palettes, pack sizes, tints, image sprites, rect sprites,
            // spritemaps.
            // A's archetype resource ids are not known: plain file 0x030006F3 (/6f3) is chosen
            // here for the header, 0x030006F4 + n for archetype n, and images from archive 0x0D
            // entry 0x717 (getImageResourceId). A has no resource cache, so B's uncache is gone.
            fileStream = Display2.openResourceStream( 0x030006F3 );

            // palettes

            int i, j, temp;


            logStep( "init() reading palettes" );

            // Counts are fixed here, not read from the stream; each palette is a short length
            // followed by that many bytes.
            temp = 2;

            logStep( "init() paletteCount == 2" );

            palettes = new byte[ temp ][];
            for ( i = 0; i < temp; ++i )
            {
                palettes[ i ] = new byte[ fileStream.readShort() ];
                fileStream.readFully( palettes[ i ] );
            }


            // packInfo

            logStep( "init() reading pack info" );

            temp = 22;

            logStep( "init() packCount == 22" );

            packInfo = new short[ temp ];
            for ( i = 0; i < temp; ++i )
                packInfo[ i ] = fileStream.readShort();


            // sprite images

            logStep( "init() reading spriteimage info" );

            logStep( "init() imageCount == 1588" );

            // tintIds, tintIndices

            logStep( "init() reading tints" );

            // Each tint record is a short image number followed by a palette index byte.
            temp = 1607;

            logStep( "init() tintCount == 1607" );

            tintIds = new short[ temp ];
            tintIndices = new byte[ temp ];
            // Sized by the tint count, not the image count, because getRegion indexes it with
            // the tint entry taken from imageSpriteIds.
            spriteImages = new Display2[ temp ];
            for ( i = 0; i < temp; ++i )
            {
                // Tint ids are image numbers. loadCharacter2 sets them in a 1588-bit array (A's
                // Display2.createEmptyBitmap; B used 1602), so they must be below 1588.
                tintIds[ i ] = fileStream.readShort();
                tintIndices[ i ] = fileStream.readByte();
            }


            // imageSprites

            logStep( "init() reading imagesprites" );

            // Each record is a short tint entry index, a flag byte and a depth byte, so image
            // sprite ids run 0 to 3315.
            temp = 3316;

            logStep( "init() imagespriteCount == 3316" );

            imageSpriteIds = new short[ temp ];
            imageSpriteFlags = new byte[ temp ];
            imageSpriteDepths = new byte[ temp ];
            for ( i = 0; i < temp; ++i )
            {
                imageSpriteIds[ i ] = fileStream.readShort();
                imageSpriteFlags[ i ] = fileStream.readByte();
                imageSpriteDepths[ i ] = fileStream.readByte();
            }


            // rectSprites

            logStep( "init() reading rectsprites" );

            // Each rect record is an int offset, two shorts for width and height and a flag byte;
            // rect index 0 is sprite id 3316, so 3316 plus 24 gives 3340 ids in all.
            temp = 24;

            logStep( "init() rectspriteCount == 24" );

            spriteOffsets = new int[ temp ];
            rectWidths = new short[ temp ];
            rectHeights = new short[ temp ];
            rectFlags = new byte[ temp ];
            for ( i = 0; i < temp; ++i )
            {
                spriteOffsets[ i ] = fileStream.readInt();
                rectWidths[ i ] = fileStream.readShort();
                rectHeights[ i ] = fileStream.readShort();
                // rectFlags also serves as the depth of a rect sprite in getTileLayer.
                rectFlags[ i ] = fileStream.readByte();
            }

            logStep( "init() spriteCount == 3340" );
            logStep( "init() reading spritemaps" );

            temp = 20;

            logStep( "init() spritemapCount == 20" );

            spritemapCounts = new short[ temp ];
            animKeysA = new short[ temp ][];
            animKeysB = new short[ temp ][];
            animKeysC = new short[ temp ][];
            animKeysD = new short[ temp ][];

            // Each spritemap is a short count followed by that many groups of four shorts, one per
            // key table, interleaved.
            for ( short spritemapCount = 0; spritemapCount < temp; ++spritemapCount )
            {
                short count = spritemapCounts[ spritemapCount ] = fileStream.readShort();
                animKeysA[ spritemapCount ] = new short[ count ];
                animKeysB[ spritemapCount ] = new short[ count ];
                animKeysC[ spritemapCount ] = new short[ count ];
                animKeysD[ spritemapCount ] = new short[ count ];

                for ( j = 0; j < count; ++j )
                {
                    animKeysA[ spritemapCount ][ j ] = fileStream.readShort();
                    animKeysB[ spritemapCount ][ j ] = fileStream.readShort();
                    animKeysC[ spritemapCount ][ j ] = fileStream.readShort();
                    animKeysD[ spritemapCount ][ j ] = fileStream.readShort();
                }
            }


            // archetype tables, filled in per archetype on load


            logStep( "init() loading archetypes shell" );

            // Only the outer per-archetype arrays are made here; loadArchetype2 fills the inner
            // ones.
            temp = 35;

            logStep( "init() archetypeCount == 35" );

            archetypeLoaded = new boolean[ temp ];
            characterImageData = new int[ temp ][][];
            layerCounts = new short[ temp ];
            partLayers = new byte[ temp ][];
            partOffsets = new short[ temp ][][];
            partHandles = new int[ temp ][][];
            frameCounts = new short[ temp ];
            shapeLayers = new byte[ temp ][];
            shapeOffsets = new short[ temp ][][];
            shapeHandles = new int[ temp ][][];
            animationCounts = new short[ temp ];
            animationLengths = new short[ temp ][];
            clipOffsets = new short[ temp ][][];
            clipHandles = new int[ temp ][][];
            hitCounts = new byte[ temp ];
            characterLoaded = new boolean[ temp ][];
            characterSpriteMasks = new byte[ temp ][][];
            hitFlags = new byte[ temp ][];


            logStep( "init() closing data input stream" );

            // On success the stream is closed here; on failure the catch closes it and the
            // exception is not rethrown, so a failure before the archetype shell leaves hasHeaders
            // false and reset can run again.
            fileStream.close();

            logReturn( "init() return" );
        }
        catch ( Exception e )
        {
            logError( e, "in SG_Home.init()" );
            Display2.closeStream( fileStream );
        }
    }

    /**
     * Loads nothing itself, since checkArchetype and ensureCharacterLoaded have empty bodies; it
     * reports false for an archetype that is not loaded.
     */
    public static boolean hasHitFlag( int archNum, int charNum )
    {
        checkArchetype( archNum );
        if ( archetypeLoaded[ archNum ] )
        {
            ensureCharacterLoaded( archNum, charNum );
            return characterLoaded[ archNum ][ charNum ];
        }
        else
            return false;
    }

    public static void enableHit( int archNum, int charNum )
    {
        // Passing null means no character image data is stored and pass 0 may load images straight
        // from null data.
        loadArchetypeCharacter2( archNum, charNum, null );
    }

    public static void loadArchetypeCharacter2( int archNum, int charNum, int[] imageData )
    {
        prepareArchetypes();

        logMessage( "loadArchetypeCharacter() begin" );
        logIndexed( "loadArchetypeCharacter() loading (if necessary) archetype,character", archNum, charNum );

        int[] localImageData = null;

        // The caller's array is copied because storeCharacterImageData sorts it in place and keeps
        // the reference.
        if ( imageData != null )
        {
            localImageData = new int[ imageData.length ];
            for ( int i = 0; i < imageData.length; ++i )
                localImageData[ i ] = imageData[ i ];
        }

        // The archetype comes first because loadCharacter2 indexes characterLoaded and
        // characterSpriteMasks, which loadArchetype2 creates.
        loadArchetype2( archNum );
        loadCharacter2( archNum, charNum, localImageData );

        logReturn( "loadArchetypeCharacter() return" );
    }

    public static void disableHit( int archNum, int charNum )
    {
        prepareArchetypes();

        logMessage( "dumpArchetypeCharacter() begin" );
        logIndexed( "dumpArchetypeCharacter() dumping (if necessary) archetype,character", archNum, charNum );

        // Nothing happens for an unloaded archetype, and dumpCharacter2 returns false for a
        // character already unloaded, so the archetype is then left alone.
        if ( archetypeLoaded[ archNum ] )
        {
            if ( dumpCharacter2( archNum, charNum ) )
            {
                boolean found = false;

                for ( int i = 0; i < hitCounts[ archNum ]; ++i )
                {
                    if ( characterLoaded[ archNum ][ i ] )
                    {
                        found = true;
                        break;
                    }
                }

                // the archetype goes once none of its characters is loaded
                if ( !found )
                {
                    dumpArchetype2( archNum );
                }
                else
                    logLabeled( "dumpArchetypeCharacter() leaving intact enclosing archetype", archNum, "" );
            }
        }

        logReturn( "dumpArchetypeCharacter() return" );
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Accessor Functions

    public static int getTileLayer( int spriteId )
    {
        ensureLoaded();

        // Rect sprites read rectFlags at id minus 3316; for example, id 3320 reads rectFlags[4].
        return isTileIndex( spriteId ) ? ( int )imageSpriteDepths[ spriteId ] : ( int )rectFlags[ spriteId - 3316 ];
    }

    // width in the high 16 bits, height in the low 16 bits
    static int getTileKey( int spriteId )
    {
        int w, h;

        if ( isTileIndex( spriteId ) )
        {
            // With create false the image must already exist; a null here throws at getWidth2.
            Display2 image = getRegion( spriteId, false );
            // flag 0x04 swaps width and height
            if ( ( getTileFlags( spriteId ) & 0x04 ) == 0 )
            {
                w = image.getWidth2();
                h = image.getHeight2();
            }
            else
            {
                w = image.getHeight2();
                h = image.getWidth2();
            }
        }
        else
        {
            spriteId -= 3316;
            w = rectWidths[ spriteId ];
            h = rectHeights[ spriteId ];
        }

        // For a 40 by 24 image this gives (40 << 16) | 24 = 2621464; h is not masked, so it must
        // lie in 0 to 65535 for the halves to split cleanly.
        return ( w << 16 ) | h;
    }

    static boolean isTileIndex( int spriteId )
    {
        return spriteId < 3316;
    }

    static boolean isRectSprite( int spriteId )
    {
        return spriteId >= 3316;
    }

    static boolean isBlankRect( int spriteId )
    {
        // The short circuit keeps image sprite ids from reaching spriteOffsets with a negative
        // index.
        return isRectSprite( spriteId ) && ( spriteOffsets[ spriteId - 3316 ] == -1 );
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Private Functions

    private static
    void loadArchetype2( final int archNum )
    {
        DataInputStream fileStream = null;

        try
        {
            // An archetype already loaded is not reread, so repeated calls cost nothing.
            if ( !archetypeLoaded[ archNum ] )
            {


                // fileStream

                logStep( "loadArchetype() acquiring data input stream" );

                // Archetype n's stream id is the header stream id plus 1 plus n.
                fileStream = Display2.openResourceStream( 0x030006F4 + archNum );

                // partLayers, partOffsets, partHandles

                logLabeled( "loadArchetype() loading archetype", archNum, "" );

                logStep( "loadArchetype() reading layers" );


                // Layers, frames and animations each start with a short count, then per entry a
                // size byte and that many records; the reads must keep this order.
                short p, i, temp = fileStream.readShort();

                layerCounts[ archNum ] = temp;
                partLayers[ archNum ] = new byte[ temp ];
                partOffsets[ archNum ] = new short[ temp ][];
                partHandles[ archNum ] = new int[ temp ][];
                {

                    byte layerSize;
                    for ( i = 0; i < temp; ++i )
                    {
                        layerSize = fileStream.readByte();

                        partLayers[ archNum ][ i ] = layerSize;
                        partOffsets[ archNum ][ i ] = new short[ layerSize ];
                        partHandles[ archNum ][ i ] = new int[ layerSize ];

                        for ( p = 0; p < layerSize; ++p )
                        {
                            // Masking the second short with 0xFFFF keeps its sign from filling the
                            // high half: shorts 0x0001 and 0xFFFE give 0x0001FFFE, not -2.
                            partOffsets[ archNum ][ i ][ p ] = fileStream.readShort();

                            // first short is the high half, second the low half
                            partHandles[ archNum ][ i ][ p ] = ( fileStream.readShort() << 16 ) | ( 0xFFFF & fileStream.readShort() );
                        }
                    }

                }


                // shapeLayers, shapeOffsets, shapeHandles

                logStep( "loadArchetype() reading frames" );

                {
                    byte              frameSize;
                    temp = fileStream.readShort();

                    frameCounts[ archNum ] = temp;

                    shapeLayers[ archNum ] = new byte[ temp ];
                    shapeOffsets[ archNum ] = new short[ temp ][];
                    shapeHandles[ archNum ] = new int[ temp ][];


                    for ( i = 0; i < temp; ++i )
                    {
                        frameSize = fileStream.readByte();

                        shapeLayers[ archNum ][ i ] = frameSize;
                        shapeOffsets[ archNum ][ i ] = new short[ frameSize ];
                        shapeHandles[ archNum ][ i ] = new int[ frameSize ];

                        for ( p = 0; p < frameSize; ++p )
                        {
                            shapeOffsets[ archNum ][ i ][ p ] = fileStream.readShort();

                            shapeHandles[ archNum ][ i ][ p ] = ( fileStream.readShort() << 16 ) | ( 0xFFFF & fileStream.readShort() );
                        }
                    }
                }

                // animationLengths, clipOffsets, clipHandles

                logStep( "loadArchetype() reading animations" );

                {
                    byte animSize;
                    temp = fileStream.readShort();

                    animationCounts[ archNum ] = temp;

                    animationLengths[ archNum ] = new short[ temp ];
                    clipOffsets[ archNum ] = new short[ temp ][];
                    clipHandles[ archNum ] = new int[ temp ][];

                    for ( i = 0; i < temp; ++i )
                    {
                        animSize = fileStream.readByte();

                        animationLengths[ archNum ][ i ] = animSize;
                        clipOffsets[ archNum ][ i ] = new short[ animSize ];
                        clipHandles[ archNum ][ i ] = new int[ animSize ];

                        for ( p = 0; p < animSize; ++p )
                        {
                            clipOffsets[ archNum ][ i ][ p ] = fileStream.readShort();
                            // Clip handles are one short scaled by ten, so 12 becomes 120, unlike
                            // part and shape handles built from two shorts.
                            clipHandles[ archNum ][ i ][ p ] = 10 * fileStream.readShort();
                        }
                    }
                }

                // characterMasks, hitFlags

                logStep( "loadArchetype() reading characters" );

                // The character count is a byte and sizes every per-character array of this
                // archetype.
                temp = fileStream.readByte();

                characterImageData[ archNum ] = new int[ temp ][];
                hitCounts[ archNum ] = ( byte )temp;

                characterLoaded[ archNum ] = new boolean[ temp ];

                characterSpriteMasks[ archNum ] = new byte[ temp ][];
                hitFlags[ archNum ] = new byte[ temp ];

                for ( i = 0; i < temp; ++i )
                {
                    // Each character's mask holds one bit per image sprite id, tested over 0 to
                    // 3315.
                    characterSpriteMasks[ archNum ][ i ] = Display2.readBitmap( fileStream );
                    hitFlags[ archNum ][ i ] = fileStream.readByte();
                }


                // Set only after every read succeeds, so a failure midway leaves the archetype
                // unloaded; a later call rereads it and replaces the partly filled arrays.
                archetypeLoaded[ archNum ] = true;

                logStep( "loadArchetype() closing data input stream" );

                fileStream.close();
            }
            else
                logValue( "loadArchetype() no need to load - already loaded is archetype", archNum );
        }
        catch ( Exception e )
        {
            logError( e, "in SG_Home.loadArchetype()" );
            Display2.closeStream( fileStream );
        }
    }

    private static
    void dumpArchetype2( int archNum )
    {
        if ( archetypeLoaded[ archNum ] )
        {
            logLabeled( "dumpArchetype() now dumping archetype", archNum, "" );
            // The inner arrays are dropped, but layerCounts, frameCounts, animationCounts and
            // hitCounts keep their old values.
            archetypeLoaded[ archNum ] = false;
            characterImageData[ archNum ] = null;
            partLayers[ archNum ] = null;
            partOffsets[ archNum ] = null;
            partHandles[ archNum ] = null;
            shapeLayers[ archNum ] = null;
            shapeOffsets[ archNum ] = null;
            shapeHandles[ archNum ] = null;
            animationLengths[ archNum ] = null;
            clipOffsets[ archNum ] = null;
            clipHandles[ archNum ] = null;
            characterLoaded[ archNum ] = null;
            characterSpriteMasks[ archNum ] = null;
            hitFlags[ archNum ] = null;
        }
        else
            logValue( "dumpArchetype() no need to dump - already not loaded is archetype", archNum );
    }

    private static
    void loadCharacter2( int archNum,
                    int charNum, int[] imageData )
    {
        if ( !characterLoaded[ archNum ][ charNum ] )
        {
            logLabeled( "loadCharacter() loading character", charNum, "" );

            // Set before the images are read, so the character counts as a user of its sprites
            // even if loading stops partway.
            characterLoaded[ archNum ][ charNum ] = true;

            storeCharacterImageData( archNum, charNum, imageData );

            // One bit per image number, so images shared by several sprites are fetched once in
            // the batch.
            byte[] imageNumFlags = Display2.createEmptyBitmap();
            int[] imageNums = null;
            int i, imageNum, p, pass;

            // pass 0 gathers the images to fetch, pass 1 loads them into the sprite images
            for ( pass = 0; pass < 2; ++pass )
            {
                // p counts loads made in pass 1 for the sleep below; it has no use in pass 0.
                for ( p = 0, i = 0; i < 3316; ++i )
                {
                    if ( Display2.isBitSet( characterSpriteMasks[ archNum ][ charNum ], i ) )
                    {
                        imageNum = getImageId( i );

                        byte[] data = null;

                        // Creating the Display2 on demand means sprites sharing a tint entry all
                        // load into the same object.
                        Display2 theImage = getRegion( i, true );
                        byte flags = getTileFlags( i );

                        // Sprites whose flags the shared image already reports through isFlag are
                        // skipped in both passes.
                        if ( !theImage.isFlag( flags ) )
                        {
                            if ( pass == 0 )
                            {
                                // In pass 0 an empty image without caller data marks its image
                                // number for the batch; a non-empty one is loaded from null data
                                // with this sprite's flags.
                                if ( theImage.isEmpty()
                && ( imageData == null ) )
                                {
                                    Display2.setBit( imageNumFlags, imageNum );
                                }
                                else
                                {
                                    if ( imageData != null )
                                    {
                                        // B called SpriteImage.prepareScaledFrames here; A's
                                        // Display2 has no such member and A never passes
                                        // imageData (enableHit has two arguments), so nothing is
                                        // done.
                                    }
                                    else
                                    {
                                        theImage.load( data, flags );
                                    }
                                }
                            }
                            else
                            {
                                data = Display2.loadResourceBytes(
                                  getImageResourceId( imageNum ) );

                                // the swap is applied before loading and undone after
                                if ( tintIndices[ imageSpriteIds[ i ] ] != ( byte )-1 )
                                    Display2.swapBlock( data, palettes[ tintIndices[ imageSpriteIds[ i ] ] ] );

                                theImage.load( data, flags );

                                if ( tintIndices[ imageSpriteIds[ i ] ] != ( byte )-1 )
                                    Display2.swapBlock( data, palettes[ tintIndices[ imageSpriteIds[ i ] ] ] );

                                // Every 20 loads the thread sleeps 25 ms, so a character needing
                                // 60 loads pauses three times.
                                if ( ++p == 20 )
                                {
                                    Display2.sleepMillis( 25L );
                                    p = 0;
                                }
                            }
                        }
                    }
                }

                if ( pass == 0 )
                {
                    // The bits set in pass 0 become resource ids, fetched in one batch before pass
                    // 1 (A has no resource cache, so B's release after pass 1 is gone).
                    imageNums = new int[ Display2.countBits( imageNumFlags ) ];
                    // Walking all 1588 image numbers in order lists the resource ids in ascending
                    // image order.
                    for ( i = 0, p = 0; i < 1588; ++i )
                        if ( Display2.isBitSet( imageNumFlags, i ) )
                            imageNums[ p++ ] = getImageResourceId( i );

                    logValue( "loadCharacter() loading this number of images from ResMgr", imageNums.length );
                    Display2.readResourceBatch(imageNums);
                }
                else
                {
                    logValue( "loadCharacter() freeing this number of images from ResMgr", imageNums.length );
                }
            }
        }
        else
            logValue( "loadCharacter() no need to load - already loaded is character", charNum );
    }

    private static
    boolean dumpCharacter2( int archNum, int charNum )
    {
        if ( characterLoaded[ archNum ][ charNum ] )
        {
            // Cleared before the scan, so this character no longer counts as a user of any sprite.
            characterLoaded[ archNum ][ charNum ] = false;

            logLabeled( "dumpCharacter() dumping character", charNum, "" );

            logStep( "dumpCharacter() searching for and losing references to unneeded images" );

            // The scan checks 3316 sprites against every loaded character of every loaded
            // archetype.
            for ( int i = 0; i < 3316; ++i )
            {
                // With create false, sprites that never got an image are skipped.
                Display2 sa = getRegion( i, false );
                if ( sa != null )
                {
                    boolean found = false;
                    for ( int j = 0; j < 35; ++j )
                    {
                        if ( archetypeLoaded[ j ] )
                            for ( int k = 0; k < ( int )hitCounts[ j ]; ++k )
                            {
                                if ( ( characterLoaded[ j ][ k ] )
                  && Display2.isBitSet( characterSpriteMasks[ j ][ k ], i ) )
                                {
                                    found = true;
                                    break;
                                }
                            }

                        if ( found )
                            break;
                    }


                    // no loaded character still uses this sprite
                    if ( !found )
                    {
                        // Only this sprite's flags are removed; the shared image is dropped just
                        // when no flags remain, since other sprites on the same tint entry may
                        // still use it.
                        sa.clearFlag( getTileFlags( i ) );

                        if ( getCharacterImageData( archNum, charNum ) != null )
                            if ( sa.frameIndices != null )
                                sa.removeFrames( getCharacterImageData( archNum, charNum ) );

                        if ( sa.hasFlags() == false )
                            setSpriteImage( i, null );
                    }
                }
            }

            // The stored image data goes after the scan because removeFrames reads it for every
            // released sprite.
            characterImageData[ archNum ][ charNum ] = null;

            return true;
        }

        logValue( "dumpCharacter() no need to dump - already not loaded is character", charNum );

        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Access Functions

    static void setSpriteImage( int spriteId, Display2 theImage )
    {
        // Stored by tint entry, so every sprite sharing that entry sees the change.
        spriteImages[ imageSpriteIds[ spriteId ] ] = theImage;
    }

    static Display2 getRegion( int spriteId, boolean create )
    {
        Display2 theImage = spriteImages[ imageSpriteIds[ spriteId ] ];

        if ( ( create ) && ( theImage == null ) )
        {
            theImage = new Display2();
            setSpriteImage( spriteId, theImage );
        }

        return theImage;
    }

    static int getImageId( int spriteId )
    {
        return tintIds[ imageSpriteIds[ spriteId ] ];
    }

    static byte getTileFlags( int spriteId )
    {
        return imageSpriteFlags[ spriteId ];
    }

    // walks the pack sizes to find the pack that holds the image
    static int getImageResourceId( int imageNum )
    {
        // imageNum must be below the sum of all 22 pack sizes, or the loop runs packNum past the
        // end of packInfo.
        int packNum = 0;
        int imageNum2 = imageNum;

        while ( imageNum2 >= ( int )packInfo[ packNum ] )
            imageNum2 -= packInfo[ packNum++ ];

        // The pack number goes into bits 16 and up, and the full imageNum is added. Example: with
        // packInfo[0] of 100, imageNum 130 gives pack 1 and base plus 65536 plus 130.
        // 0x220D0717 (archive 0x0D + pack, entry 0x717 + imageNum) is chosen here because A's
        // image ids are not known; B used 571279160 (entry 0x738).
        return 0x220D0717 + packNum * 65536 + imageNum;
    }

    ////////////////////////////////////////////////////////////////////////////////

    static void storeCharacterImageData( int archNum, int charNum, int[] permImageData )
    {
        if ( permImageData == null )
            return;

        // Sorted in place even when an array is already stored and this one is not kept.
        sortDescending( permImageData );

        // The first array stored for a character stays until dumpCharacter2 clears it.
        if ( characterImageData[ archNum ][ charNum ] == null )
            characterImageData[ archNum ][ charNum ] = permImageData;
    }

    static int[] getCharacterImageData( int archNum, int charNum )
    {
        return characterImageData[ archNum ][ charNum ];
    }

    ////////////////////////////////////////////////////////////////////////////////

    static void sortDescending( int[] permImageData )
    {
        int temp;
        // bubble sort into descending order
        int i, j = permImageData.length;

        // Each pass moves the smallest remaining value to the end and shrinks j; {1, 3, 2} becomes
        // {3, 1, 2}, then {3, 2, 1}, and an empty array skips the loop.
        while ( j > 0 )
        {
            for ( i = 0, --j; i < j; ++i )
                if ( permImageData[ i ] < permImageData[ i + 1 ] )
                {
                    // swap
                    temp = permImageData[ i + 1 ];
                    permImageData[ i + 1 ] = permImageData[ i ];
                    permImageData[ i ] = temp;
                }
        }
    }


    /**
     * The logging hooks have empty bodies, so every call to them does nothing.
     */
    static private
void logMessage( String message )
{
}

    static private
void logStep( String message )
{
}

    static private
void logIndexed( String message, int index, int subindex )
{
}

    static private
void logValue( String message, int value )
{
}

    static private
void logLabeled( String message, int value, String label )
{
}

    static private
void logReturn( String message )
{
}

    static private
void logError( Exception e, String message )
{
}

    /**
     * These hooks also have empty bodies; callers such as hasHitFlag and getTileLayer still need
     * reset to have filled the tables.
     */
    static void prepareArchetypes()
    {
    }

    static void checkArchetype( int archetype )
    {
    }

    static void ensureCharacterLoaded( int archetype, int character )
    {
    }

    static void hintCharacterUnload( int archetype, int character )
    {
    }

    static void ensureLoaded()
    {
    }

} // END CLASS
