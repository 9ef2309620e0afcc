/*
 * Reads resources built from chunks, each an unsigned big-endian 16-bit length followed by that
 * many bytes, through one shared static stream. openResource sets stream, either to a new resource
 * stream or, for names cached by loadChunk, to a rewound in-memory copy. readChunk, readImage and
 * skipChunks then consume chunks in order, and closeStream ends the pass. loadChunks keeps seven
 * chunks in chunks so createImage can rebuild those images without rereading.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class Resources
{
	private static final int MAX_CHUNKS = 7;

	public static DataInputStream stream;

	public static byte[][] chunks;

	private static Vector openStreams;

	/**
	 * Reads the resource into memory (up to 128 KB) so that later openResource calls reuse the cached copy.
	 */
	public static final void loadChunk( String resourceID )
	{
		if( openStreams == null ) openStreams = new Vector();
		openResource( resourceID );

		try
		{
			int bytesToSkip = 1024 * 128;
			// The count actually skipped becomes the buffer size, and the second open starts
			// reading again from the beginning.
			int actualSkipped = stream.skipBytes( bytesToSkip );

			closeStream();
			openResource( resourceID );

			byte[] chunk = new byte[ actualSkipped ];

			stream.readFully( chunk );

			// Name and stream are stored as neighbouring entries, so openResource finds the stream
			// right after the name's index.
			openStreams.addElement( resourceID );
			openStreams.addElement( new DataInputStream( new ByteArrayInputStream( chunk ) ) );
		}
		catch (Exception e)
		{
			App.exit();
		}

		closeStream();
	}

	public static final void openResource( String name )
	{
		int index;
		if( openStreams != null && ( index = openStreams.indexOf( name ) ) >= 0 )
		{
			stream = (DataInputStream)openStreams.elementAt( ++index );
			// Resetting rewinds the in-memory copy to its start, so each open of a cached name
			// reads from the beginning.
			try { stream.reset(); } catch (Exception e) { }
			return;
		}
		stream = new DataInputStream( name.getClass().getResourceAsStream( name ) );
	}

	public static final void loadChunks() throws Exception
	{
		// Only the first call stores the chunks; later calls skip the same seven so the stream
		// ends up at the same position.
		if( chunks == null )
		{
			chunks = new byte[ MAX_CHUNKS ][];

			int i = -1;
			while( ++i < MAX_CHUNKS ) chunks[i] = readChunk();
		}
		else skipChunks( MAX_CHUNKS );
	}

	public static final void closeStream()
	{
		// Closing a cached in-memory stream leaves its bytes intact, so the name can be opened
		// again.
		if( stream != null ) { try { stream.close(); } catch (Exception e) { } }
	}

	public static final void skipChunks( int n ) throws IOException
	{
		while( --n >= 0 )
		{
			stream.skipBytes( stream.readUnsignedShort() );
		}
	}

	public static final byte[] readChunk() throws IOException
	{
		byte[] buffer;
		// A chunk is at most 65535 bytes, the largest length the prefix can hold.
		stream.readFully( buffer = new byte[ stream.readUnsignedShort() ] );

		return buffer;
	}

	public static final Image createImage( int index )
	{
		return Image.createImage( chunks[ index ], 0, chunks[ index ].length );
	}

	public static final Image readImage() throws IOException
	{
		byte[] b;
		return Image.createImage( b = readChunk(), 0, b.length );
	}

	public static final void collectGarbage()
	{
		System.gc();
		Thread.yield();
	}
}
