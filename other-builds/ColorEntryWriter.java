public class ColorEntryWriter
{
    public final
    static void storeColorEntry( int overrideDepthOverrideTintID,
                                Sprite sprite, byte[] cs, int entryIdx )
    {
        int entryValue = sprite.scene.getCurrentValue();

        // non-negative ids index the sprite's own attributes, negative ones the shared bucket flags
        byte colorId = cs[ entryIdx ];
        // An id of -1 maps to bucket 0 and -2 to bucket 1. The value keeps only its low 16 bits.
        if ( colorId >= 0 )
            sprite.attrs[ colorId ] = ( short )entryValue;
        else
            ActorLayerManager.bucketFlags[ -colorId - 1 ] = ( short )entryValue;

    }
}
