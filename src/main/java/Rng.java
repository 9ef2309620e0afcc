/**
 * Provides a time-seeded multiplicative pseudo-random generator, a signed byte noise table and an
 * image set read from the current resource, and a palette-tinting helper for PNG data. The static
 * initializer seeds the generator and fills crcTable with the standard CRC-32 lookup values for
 * polynomial 0xEDB88320. tintAndChecksum uses that table through crc32 to rewrite the PLTE chunk's
 * checksum after changing its colours, so the checksum matches the changed bytes.
 */
public abstract class Rng
{
 public static int seed;
 
 public static byte[] table;
 public static Object[] objects;
 
 public static long[] crcTable = new long[256];
 
 
 static
  { 
   // retry until the time-based seed gives a non-negative first draw
   do seed = (int)System.currentTimeMillis();
   while( rand() < 0 );
   
    long crc = 0; 
	
    for( int i = 0; i < 256; i++ )
	   {
	    crc = i;

	    for( int j = 0; j < 8; j++ )
	     {
	      if( ( crc & 1L ) != 0L ) crc = 0xEDB88320L ^ ( crc >> 1 );
	      else crc = ( crc >> 1 );
	     }

	    Rng.crcTable[i] = crc;
	   }
 	}
 
 public static final void load() throws Exception
	 {
	  // The table bytes are signed, so the callers' value * n / 127 gives noise of about -n to n.
	  Rng.table = Resources.readChunk();
	  objects = Screens.makeScaledSet( Resources.readImage(), Resources.readImage(), 9 );
	 }
	
 public static final int rand()
  {
   // Multiplies seed by 125 modulo 2796203, stores it and returns its magnitude minus one.
   return Math.abs( seed = seed * 125 % 2796203 ) - 1;
  }
 
 public static final int rand( int i )
  {
   return rand() % i;
  }
 
 // Blends the PLTE chunk of a PNG toward the given colour and rewrites the chunk's CRC.
 public static final void tintAndChecksum( byte buffer[], int color, int fraction )
	{
		byte[] clc = new byte[] { 'P', 'L', 'T', 'E' };

		int z = 0;
		int bufferLen = buffer.length;
		int i, l;
		
		int[] cs = new int[3];
		
		// cs holds the target red, green and blue: index 0 takes bits 16 to 23, and index 2 takes
		// the low byte.
		for( i = 3; --i >= 0; ) cs[i] = ( color >> ( ( 2 - i ) << 3 ) ) & 0xFF ;
		
		// z counts consecutive matched letters of PLTE; on success i points just past the E.
		for( i = 0; i < bufferLen; )
		{   
			if( buffer[i++] == clc[z] ) z++;
			else z = 0;
			if( z >= 4 ) break;
		}
		
		if( i < bufferLen ){
		 // Takes the two low bytes of the big-endian length field, which sits just before the
		 // type.
		 l = ( buffer[ i - 5 ] & 0xFF ) + ( ( buffer[ i - 6 ] & 0xFF ) << 8 );
			
			int n = i - 4;
			i--;
			// Palette bytes are RGB triples, so i2 % 3 picks the channel. Both branches move a
			// byte toward the target by fraction/256; with colour 0 and fraction 128, 200 becomes
			// 100.
			for( int i2 = 0; l-- > 0; i2++ )
			{
				color = buffer[++i] & 0xFF;
				if( color < cs[ (i2 % 3) ] ) buffer[i] = (byte)( color + ( ( ( cs[ (i2 % 3) ] - color ) * fraction ) >> 8 ) );
				else buffer[i] = (byte)( cs[ (i2  % 3) ] + ( ( (color - cs[ (i2  % 3) ]) * ( 0x100 - fraction ) ) >> 8 ) );
			}
			
			// The CRC covers the type and data, from n to the last palette byte, and is written
			// big-endian right after them.
			l = (int)crc32( buffer, n, i - n + 1 );
			
			buffer[++i] = (byte)((l >> 24) & 0xFF);
			buffer[++i] = (byte)((l >> 16) & 0xFF);
			buffer[++i] = (byte)((l >> 8) & 0xFF);
			buffer[++i] = (byte)(l & 0xFF);
		}
	}

  private static long crc32(byte[] buffer, int start, int length )
	{
		long crcValue = 0xFFFFFFFFL; 

		for( int i = start; i < start + length; i++ ) 
		 {
		  // Table-driven CRC-32: start at all ones, fold in each byte, and invert at the end.
		  crcValue = crcTable[ ((int) (crcValue ^ buffer[ i ])) & 0xFF ] ^ (crcValue >> 8);
		 }

		return crcValue ^ 0xFFFFFFFFL;
	}
  
}
