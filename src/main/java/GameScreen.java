/*
 * Runs a static screen with six slots in a two-by-three grid: slots 0 to 4 can be bought with
 * SlotMachineCanvas.credits and then opened as a scrollable page image, and slot 5 unlocks once
 * the other five are owned. The field state drives a small per-frame state machine. keyPressed
 * switches modes and arms timer, and paint advances timer once per frame and performs each
 * transition: the purchase reveal, the falling curtain, loading the page, scrolling, and the
 * curtain rising back to the grid. init must run before paint, because it calls load to fill the
 * shared static image arrays, and unload releases them when the screen is left. selected and
 * unlocked are kept through save and load(DataInputStream).
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen
{
	/**
	 * Normal flow is NORMAL_MODE, then SWAP_CARDS after a purchase, DROP, PAGE_ENTER, SCROLL,
	 * ON_MENU and back to NORMAL_MODE.
	 */
	private static final int NORMAL_MODE = 0, SWAP_CARDS = 1, DROP = 2, SCROLL = 3, PAGE_ENTER = 4, ON_MENU = 5;
	private static final int KEY_UP = 1, KEY_LEFT = 2, KEY_RIGHT = 5, KEY_DOWN = 6, KEY_ENTER = 8, KEY_BACKWARD = 9, KEY_FORWARD = 10, KEY_BACK = 13;

	  /**
	   * Cost of slots 0 to 4. load paints these onto each locked image, and SWAP_CARDS uses them
	   * to slide the displayed credits.
	   */
	  public static final int[] PRICES = new int[] { 1000, 3000, 5000, 7000, 9000 };
	  /**
	   * Starting scroll position of each page, with x in the low 16 bits and y above them; for
	   * example 720914 is 11 * 65536 + 18, giving x 18 and y 11.
	   */
	  public static final int[] LIMITS = new int[] { 23, 18, 43, 26, 720914 };
	  /**
	   * Set by init; chooses whether leaving goes to Menu.show or to canvas screen 4.
	   */
	  private static boolean returnToMenu;
	  /**
	   * selected is -1 for the leave item below the grid, or a slot index from 0 to 5; unlocked
	   * holds one bit per slot.
	   */
	  public static int selected, unlocked, state, timer, slideOffset, velX, velY, momentum, tick, phase, frame;
	  public static Image tabImage, scrollImage;
	  public static Image[] sprites, smallSprites; 
	  /**
	   * Particle storage for the two sparks of paintBurst: ten particles of five ints per spark.
	   */
	  public static int[][] waves = new int[2][50];
	  public static Graphics tabGraphics;
	  public static int scrollX, scrollY;
	  public static int[] pixels;

	public static final void load() throws Exception
	 {
	  // Images are read only once; unload nulls sprites so the next init reads them all again.
	  if(sprites == null)
	   {
	   // Sprites not rebuilt from Resources.chunks are read from this resource in index order, so
	   // the loop must consume its chunks in exactly that order.
	   Resources.openResource( "/4" );

	   sprites = new Image[ 20 ];
	   smallSprites = new Image[ 6 ];

	   // translucent black used to shade the edges of the scroll view
	   pixels = new int[ 20 * 20 * 2 ];
	   
	   // 800 entries fit the taller strip drawn in paint, 4 wide by 200 high; the 152 by 4 strip
	   // uses only 608.
	   for( int i = pixels.length; --i >= 0; ) pixels[ i ] = 0x88000000;  
	    
	   for( int i = -1; ++i < 20; ) 
	    {
	    // Slot pictures: fraction 128 in tintAndChecksum moves each palette channel halfway to
	    // black, so 200 becomes 100.
	    if( i < 5 ) 
	     {
	     byte[] chunk = Resources.readChunk();
	    	
	     sprites[ i ] = Image.createImage( chunk, 0, chunk.length );
	     
	     // darkened copy for locked slots
	     Rng.tintAndChecksum( chunk, 0, 128 );
	     
	     smallSprites[ i ] = Image.createImage( chunk, 0, chunk.length );
	    }
	     else
	     {
	      int j = -1;
	  	   
		  	// These four indices are rebuilt from Resources.chunks, which must already be filled
		  	// by loadChunks; every other index reads the next image from the stream.
		  	switch( i )
		  	{
		  		case 7: j = 0; break;
		  		case 9: j = 1; break;
		  		case 16: j = 3; break;
		  		case 17: j = 4; break;  		
		  	}
		  	
	     sprites[ i ] = j < 0 ? Resources.readImage() : Resources.createImage( j );     
	     }
	    }
	   // Slot 5 is never bought, so its locked image is sprite 6 instead of a tinted copy with a
	   // price.
	   smallSprites[ 5 ] = sprites[ 6 ];
	    
	   // Each locked image is copied onto a 40 by 44 canvas with its price drawn 17 pixels down;
	   // this needs the digit strip sprites[11], read in the loop above.
	   for( int i = 5; --i >= 0; ) 
	    { 
	     Image image = Image.createImage( 40, 44 );
	     Graphics g = image.getGraphics();
	     g.drawImage( smallSprites[ i ], 0, 0, 0 ); paintNumber( g, PRICES[ i ], 40, 17 );
	     smallSprites[ i ] = image;
	    }
	    
	   // Offscreen buffer for the credits badge, redrawn by paintTab every frame.
	   tabImage = Image.createImage( 162, 22 );
	   tabGraphics = tabImage.getGraphics();
	   
	   Resources.closeStream();
    } 	
  }

	public static final void reset()
	{
		init( returnToMenu );
	}
	
	/**
	 * @param duringGame decides which screen is shown when this one is left.
	 */	
	public static final void init( boolean duringGame )
	{
		SlotMachineCanvas.instance.captureBlur( SlotMachineCanvas.credits );
		returnToMenu = duringGame;
		
		SlotMachineCanvas.instance.setScreen( 21 );
		
		 // Sparks restart from empty particles each time the screen opens.
		 clearWaves(); 
    	    
		try
		{
			// Any failure while reading images ends the app through App.exit.
			load();
		}
	    catch (Exception ex)
	    {
	    App.exit();
	    }
	}

	public static final void unload()
	{
		 // load checks sprites for null, so after this the next init rebuilds everything.
		 smallSprites = null;
		 sprites = null;
		 tabImage = null;
		 scrollImage = null;
		 tabGraphics = null;
		 pixels = null;
	}	
	
	
	/**
	 * x and y start at 0, which shows the frame overlays at rest. States that set them to 1 hide
	 * the overlays, and DROP slides them in with negative offsets.
	 */
	public static final void paint( Graphics g ) 
	{	 
	  	int x = 0, y = 0;
	   
	   MidiPlayer.play(0);
	  
		// Reset every frame, so only SWAP_CARDS can shift the displayed credits.
		slideOffset = 0;
		
	  switch( state )
	   {
	   case NORMAL_MODE:
	   	x = 1; y = 1; 		
	   	paintSlots( g );  	
	   break;
	   
	   case SWAP_CARDS:
	   	// Credits were already reduced at purchase; slideOffset adds back the remaining share so
	   	// the badge counts down. For example, price 3000 at timer 20 shows 1500 above the new
	   	// balance.
	   	if( timer-- == 0 ) { beginDrop(); x = 1; y = 1; paintSlots( g );  }
	   	else { slideOffset = PRICES[ selected ] * timer / 40; x = 1; y = 1; paintSlots( g );  } 
	   break;

	   case DROP: 
	   	x = 1; y = 1;
	    // The curtain edge falls from about y -20 at timer 25 to 260 at timer 0, and two table
	    // lookups add up to 15 pixels of wobble each; black fills above the edge and a yellow line
	    // marks it.
	    for( int y0, x0 = 176; --x0 >= 0; )
        {
         y0 = 260 - timer * 280 / 25
              + Rng.table[ timer * 20 + x0 * 3 & 0xFF ] * 15 / 127
              + Rng.table[ x0 * 7 & 0xFF ] * 15 / 127;
	   	 
	   	 g.setColor( 0 ); 
	   	 g.drawLine( x0, y0 , x0, 0 );  
	   	 g.setColor( 0xFFFF00 );    
	   	 g.drawLine( x0, y0 , x0, y0 + 2 );
        }
        
        // The top bar moves from y -16 at timer 11 to -2 at timer 4; then the side bars move from
        // x -12 at timer 3 to 0, the right one drawn at 164 - x.
        if( timer <= 11 )
        {
     		if( timer > 3 ) y = ( timer - 3 ) * -16 / 8;
     		else 
     		{  y = 0; x = timer * -12 / 3;
     		}
        }
        			
   		// PAGE_ENTER starts with timer already 0, so the page loads on the next paint.
   		if( timer > 0 ) timer--;
        	else state = PAGE_ENTER;
	    break;
	    
	   case SCROLL:
	   	// Speed grows while keys are held: momentum 1 gives 2 pixels per frame and momentum 12
	   	// reaches the cap of 6. Only the sign of velX and velY is kept from keyPressed.
	   	if( momentum > 0 ) {
	   		int b = Math.min( Math.abs( momentum++ / 3 ) + 2, 6 );  
	   		if( velX != 0 ) velX = velX / Math.abs( velX ) * b; 
	   		if( velY != 0 ) velY = velY / Math.abs( velY ) * b;
	   	}
	   	
	   	scrollX = Math.min( 48, Math.max( 0, scrollX + velX ) );
	   	scrollY = Math.min( 46, Math.max( 0, scrollY + velY ) ); 
	   break;
	    
	   case PAGE_ENTER:  	 
	   	// With timer 1, set by a page switch, one black frame is drawn first; with timer 0, coming
	   	// from DROP, the page loads on this frame.
	   	if( timer-- == 0 )
	   	{
	   	 // The old page and background sprite 7 are released before the new image is read,
	   	 // lowering peak memory. keyPressed rebuilds sprite 7 from chunk 0 before paintSlots needs
	   	 // it again.
	   	 scrollImage = null; sprites[ 7 ] = null; 
	   	 System.gc(); Thread.yield();
	   	 Resources.openResource( "/5" );
           
	   	 try 
	   	  {
          // Resource /5 holds one page image per slot in slot order, so skipping selected chunks
          // lands on this page.
          Resources.skipChunks( selected ); 
          scrollImage = Resources.readImage();
   	  	 } 
          catch (Exception ex) 
           {
           App.exit();
           }
        
        Resources.closeStream();
	   	state = SCROLL; 
	   	momentum = 0; 
	   	scrollX = LIMITS[ selected ] & 0xFFFF; scrollY = LIMITS[ selected ] >>> 16; 
	   	}
	   	else
	   	{
	   	 scrollImage = null;
	   	 g.setColor( 0x000000 );
	   	 g.fillRect( 0, 0, 176, 220 );
	   	}
	   break; 
	   
	   case ON_MENU:
	   	scrollImage = null;
	   	// Sparks are cleared on every frame of this state, so they start fresh when NORMAL_MODE
	   	// resumes.
	   	y = 1; x = 1; clearWaves();
	   	// At timer 0 the state returns to NORMAL_MODE, but this frame still goes on to the overlay
	   	// drawing.
	   	if( timer-- == 0 ) { state = NORMAL_MODE; break; }
	   	
	   	// maxY runs from -50 at timer 25 to 258 at timer 1. The grid is drawn only above it, so it
	   	// is uncovered from the top down while a 40-pixel black band hides the boundary.
	   	int maxY = 270 - timer * 320 / 25;
	   	
	   	g.setClip( 0, 0, 176, maxY );
	   	
	   	if( maxY > 0 ) paintSlots( g );
			 
	   	g.setClip( 0, 0, 176, 220 );	
	    
	    for( int y0, x0 = 176; --x0 >= 0; )
        {
         y0 = maxY + 20
              + Rng.table[ timer * 20 + x0 * 3 & 0xFF ] * 15 / 127
              + Rng.table[ x0 * 7 & 0xFF ] * 15 / 127;
	   	 g.setColor( 0 ); 
	   	 g.drawLine( x0, y0 , x0, y0 - 40 );  
	   	 g.setColor( 0xFFFF00 );    
	   	 g.drawLine( x0, y0 , x0, y0 + 2 );
        }
	   break;
	   }
	       
	   // scroll camera and overlay images
	   if( scrollImage != null ) 
	    {	    
	     // Scroll (0,0) puts the page corner at (12,16); the two translucent strips darken the
	     // view's left and top inner edges.
	     g.drawImage( scrollImage, 12 - scrollX, 16 - scrollY, 0 ); 
	     g.drawRGB( pixels, 0, 4, 12, 20, 4, 200, true );
	     g.drawRGB( pixels, 0, 152, 12, 16, 152, 4, true );
	    }
	   
	   // An overlay is drawn only when the state left its offset at 0 or below.
	   if( y <= 0 ) g.drawImage( sprites[ 14 ], 0, y, 0 );
	   if( x <= 0 ) 
	    {
	     g.drawImage( sprites[ 12 ], x, 16, 0 );
	     g.drawImage( sprites[ 13 ], 164 - x, 16, 0 );
	    }   
	       
	   // blinking scroll arrows
	   if( state == SCROLL && ( System.currentTimeMillis() / 500 & 0x1 ) != 0 )
	    {
	      // Each arrow shows only while scrolling that way is still possible, using the same
	      // limits as the SCROLL clamps.
	      if( scrollX < 48 ) g.drawImage( sprites[ 17 ], 165, 106, 0 ); 
		   if( scrollX > 0 ) g.drawImage( sprites[ 16 ], 3, 106, 0 );
		   if( scrollY > 0 ) g.drawImage( sprites[ 18 ], 84, 3, 0 ); 
		   if( scrollY < 46 ) g.drawImage( sprites[ 19 ], 84, 209, 0 );
       }	       
  }
 
 	  /**
 	   * Slots sit 54 pixels apart at x 10, 64 and 118, in rows at y 46 and 112. bounce goes from 9
 	   * down to 0 and back up to 8 over 18 frames.
 	   */
 	  public static final void paintSlots( Graphics g )
 	  {
       g.drawImage( sprites[ 7 ], 0, 0, 0 );
       g.drawImage( sprites[ 8 ], 60, 3, 0 ); g.drawImage( sprites[ 9 ], 61, 182, 0 );
       paintTab( g );

       int px = -44, py = 46, xu = -255, yu = -255, bounce = Math.abs( ( ++frame % 18 ) - 9 );

       for( int i = -1; ++i < 6; )
        {
         px += 54; 	  
         // During SWAP_CARDS the bought slot, and slot 5 when this purchase set all six bits, get
         // 40 - timer as reveal progress; every other case passes 0, which skips the reveal.
         paintSlot( g, i, px, py, ( i == selected || ( i == 5 && ( unlocked & 0x3f ) == 0x3f ) ) && state == SWAP_CARDS ? (40 - timer) : 0, ( unlocked & 1 << i ) != 0 );

         // With selected -1 no slot matches, so xu and yu stay at -255 and the sparkle lands off
         // screen.
         if( i == selected ) { xu = px; yu = py; }
         if( i == 2 ) { py += 66; px = -44; }
        }
       
       if( state != ON_MENU ) paintSparkle( g, xu + 4, yu + 9, bounce );
       
      // While the leave item is selected, the preview cycles through Rng.objects by bounce;
      // otherwise it shows entry 0.
      paintPreview( g, selected < 0 ? bounce : 0 );   	      	   
 	  }
 	  
 	  /**
 	   * Each entry of Rng.objects is either an Image or a 29 by 29 ARGB array drawn with alpha.
 	   */
 	  public static final void paintPreview( Graphics g, int selected )
 	  {
 	  	Object o = Rng.objects[ selected ];
 	  	
 	  	if( o instanceof Image ) g.drawImage( (Image)o, 75, 185, 0 );
 	  	else g.drawRGB( (int[])o, 0, 29, 75, 185, 29, 29, true );
 	  }
 	
 	  public static final void paintSparkle( Graphics g, int x, int y, int bounce )
 	  {
       paintBurst( g, x, y, bounce); 
 	  }
 	  
 	  public static final void clearWaves()
 	  {
       int i = waves[0].length;
       
       while( --i >= 0 ) waves[1][i] = waves[0][i] = 0;        
 	  }
 	  
 	  // Two sparks circle the selected slot, each leaving a trail of fading particles.
 	  public static final void paintBurst( Graphics g, int x, int y, int bounce )
 	  {
 		  // Centres the 11 by 11 sprite on the path.
 		  x -= 5; y -= 5;
 		  	
 		  // phase advances 3 per frame along the 172-step border, so one lap takes about 57
 		  // frames. Bit 2 of tick switches the spark frame between 3 and 2 every four frames.
 		  phase += 3; tick++;
 		  
 		  int anim = (tick & 4) == 0 ? 3 : 2; 
 		  
 		  for (int i = -1; ++i < 2;)
 		  {
 		  	int[] dot = waves[i];
 		  	int pt = wavePoint();
 		  	
 		    int x0 = pt & 0xFFFF, y0 = pt >>> 16;
 		   
 		  	// The second spark is mirrored through the rectangle's centre, so the two sparks stay
 		  	// on opposite sides.
 		  	if( i == 1 ){ x0 = 41 - x0; y0 = 45 - y0; }
 		   
 		  	x0 += x; y0 += y; 
 		    
 		  	g.drawRegion( sprites[15], anim * 11, 0, 11, 11, 0, x0, y0, 0);
 		   
 		   // each particle: life, dx, dy, x, y (y falls over time)
 		   for( int j = dot.length - 1, spawned = 0; j > 0; )
 		   {
 			    // j starts at 49 and steps down by five, so ten particles are visited; the last
 			    // one uses indices 4 down to 0.
 			    int life = dot[ j ];
 			    if( life == 0 ) 
 			    { 
 			   	  // Only one dead particle per spark is respawned each frame, at the spark's
 			   	  // current position; other dead ones are skipped whole.
 			   	  if( spawned != 0 )  { j -= 5; continue; } spawned = 1;
 			   	 	dot[ j-- ] = 10;  		   	 	   	  	
 			    	dot[ j-- ] = Rng.rand( 18 ) - 9;
 			    	dot[ j-- ] = Rng.rand( 18 ) - 9;
 			    	dot[ j-- ] = x0; 
 			    	dot[ j-- ] = y0;  
 			    } 
 			    else 
 			    { 
 			    	dot[ j-- ] = --life;
 				  int dx = dot[ j-- ]; 
 				  int dy = dot[ j-- ];
 				  // x moves linearly to x + dx over ten frames. The stored y gains (10 - life) / 5
 				  // each frame, which is 0, then 1, then 2, so particles drop faster as they age.
 				  int px = dot[ j-- ] + dx * ( 10 - life ) / 10;
 				  int py = ( dot[ j ] += ( 10 - life ) / 5 ) + dy * ( 10 - life ) / 10;
 				  j--;
 				  // Sprite frame 1 is used while life is 5 to 9 and frame 0 from 4 down, giving a
 				  // fade before the slot is free again.
 				  g.drawRegion( sprites[15], 11 * ( 2 * life / 10 ), 0, 11, 11, 0, px, py, 0 ); 
 			    }
 		   }
 		  }			  
 	  }
 	  
 	  // Position along the border of a slot, packed as x | y << 16.
 	  public static final int wavePoint()
 	  {
 		  // The border of a 41 by 45 rectangle is 172 steps: top edge 0 to 40, right edge 41 to
 		  // 85, bottom edge 86 to 126 walking back, left edge 127 to 171 walking up. For example,
 		  // 100 gives x 27 and y 45.
 		  int x, y, i = phase % 172; 
 		  
 		  if( i < 41 ) { y = 0; x = i; } 
 		  else if( i < 86 ) { x = 41; y = i - 41; }
 		  else if( i < 127 ) { x = 41 - ( i - 41 - 45 ); y = 45; }
 		  else { x = 0; y = 45 - ( i - 82 - 45 ); }
 		  
 		  return x | y << 16;
 	  }
 	  
 	  /**
 	   * The slot image is inset by (4, 9): bright when color is set, darkened otherwise. A
 	   * non-zero bounce overlays the other version through 40 one-pixel clip columns whose tops
 	   * sit at py + 2 * bounce - 16 plus about 11 pixels of table noise. As bounce rises to 40,
 	   * the overlay is pushed off the image from the top down.
 	   */
 	  public static final void paintSlot( Graphics g, int i, int px, int py, int bounce, boolean color )
 	  {
       g.drawImage( sprites[ 10 ], px, py, 0 );
              
       Image image = color ? sprites[ i ] : smallSprites[ i ];
       
       px += 4; py += 9;
        
       g.drawImage( image, px, py, 0 );
        
        if( bounce != 0 )
         {
          image = color ? smallSprites[ i ] : sprites[ i ];   
          // wavy reveal, one pixel column at a time
          int c = 40;
          while( --c >= 0 )
           {
            g.setClip( px + c, py + bounce * 2 - 16 + ( ( Rng.table[ (bounce * 13 + c * 10) & 0xFF ] * 4 / 127 ) + ( Rng.table[ (28 * c) & 0xFF ] * 7  / 127 ) ) , 1, 88 );
            
            g.drawImage( image , px, py, 0 );     
           }    
          g.setClip( 0, 0, 176, 220 );
         }
 	  }   
 	  
 	  public static final void paintTab( Graphics g )
	  {
		 // Sprite 7 is drawn at (-7, -11) so the buffer matches the patch under its screen
		 // position (7, 11); credits plus slideOffset then go at the buffer's middle.
		 tabGraphics.setClip( 0, 0, 162, 22 );

		 tabGraphics.drawImage( sprites[ 7 ], -7, -11, 0 );

		 SlotMachineCanvas.instance.drawNumberBadge( tabGraphics, 81, 11, SlotMachineCanvas.credits + slideOffset );

		 g.drawImage( tabImage, 7, 11, 0 );
	  }
 	  
 	  // Draws score centred in the given width, without leading zeros.
 	  private static void paintNumber( Graphics g, int score, int width, int y )
 	  {
 	  	// digits counts the places left from div, so at the first printed digit it equals the
 	  	// printed width. For example, 3000 in width 40 reaches div 1000 with digits 4 and starts
 	  	// at (40 - 32) / 2 = 4.
 	  	int negative = (score < 0 ? 1 : 0);
 	  	if(negative != 0) score *= -1;
 	  	int digits = negative != 0 ? 11 : 10, div = 1000000000, x0 = -1, digit;
 	  	
 	  	while( div != 0 )
 	  	{
 	  			if( ( digit = score / div ) != 0 || div == 1 )
 	  			{
 	  			 if( x0 < 0 ) x0 = width - digits * 8 >> 1;
 	  			 g.setClip( x0, y, 7, 10 );
 	  			 // sprites[11] is a strip of 7-pixel glyphs with the minus sign at index 10. digit
 	  			 // % 10 is needed because score / div keeps the higher places, for example 3000 /
 	  			 // 100 is 30.
 	  			 g.drawImage( sprites[11], x0 + ( ( negative != 0 ? 10 : digit % 10 ) * -7 ), y, 0 );
 	  			 x0 += 8;	  			 
 	  			 // After the sign, the same div is tried again without decrementing digits, so the
 	  			 // first digit is drawn next.
 	  			 if( negative != 0 ) { negative = 0; continue; }
 	  			}
 	  			digits--;   
 	  			div /= 10;
 	  	}
 	  }
 	  
 	  private static void beginDrop()
 	  {
		state = DROP; timer = 25;
 	  }
 	  
 	  /**
 	   * During SWAP_CARDS, DROP and ON_MENU any key zeroes timer, so the next paint finishes that
 	   * animation. PAGE_ENTER ignores keys.
 	   */
 	  public static final void keyPressed( int key )
 	  {
	  switch( state ) 
	   {  
	   case NORMAL_MODE:	  	  
	    switch( key ) 
	     { 
	     case KEY_UP:
	    	  // Each column cycles through three positions: the leave item -1, the top row 0 to 2
	    	  // and the bottom row 3 to 5. Up from -1 lands on slot 3 and down from -1 on slot 0.
	    	  switch( selected ) 
	    	   {
	    	   		case -1: selected = 3; break;

	    	   		case 3: case 4: case 5: selected -= 3; break;
	    		
	    	   		case 0: case 1: case 2: selected = -1; break;
	    	   }
    	   break;        
          
      case KEY_LEFT:
	       // steps back two, then falls through to step forward one
	       selected = (( selected + 6) % 7) - 1;

      case KEY_RIGHT:
	       selected = (( selected + 2) % 7) - 1;
    	   break;
         
      case KEY_DOWN:
	    	 switch( selected ) 
	    	  {
	    	  	case -1: selected = 0; break;
	    	  	case 0:  case 1: case 2: selected += 3; break;
	    	  	case 3: case 4: case 5: selected = -1; break;
	    	  }
	    	 break;

      case KEY_ENTER:
	    	 if( selected < 0 )
	    	  {
	    	   unload();
	    	   if( returnToMenu ) { Menu.show( Screens.menus[2], 1 ); break; }
	    	   SlotMachineCanvas.instance.setScreen( 4 );
	    	   break;
	    	  }
	    	 // An owned slot opens: slot 5 switches to canvas screen 24, and slots 0 to 4 start
	    	 // the curtain to their page.
	    	 if( ( unlocked & 1 << selected ) != 0 )
	    	  {
	    	   if( selected == 5 ) { SlotMachineCanvas.instance.setScreen( 24 ); break; }
	    	   beginDrop();
	    	   break;
	    	  }
	    	 // Slot 5 cannot be bought, and a short balance leaves everything unchanged.
	    	 if( selected < 5 && SlotMachineCanvas.credits >= PRICES[ selected ] )
	    	  {
	    	   // credits drops at once; the SWAP_CARDS slide in paint changes only what the badge
	    	   // shows.
	    	   SlotMachineCanvas.credits -= PRICES[ selected ];
	    	   SlotMachineCanvas.instance.captureBlur( SlotMachineCanvas.credits );
	    	   state = SWAP_CARDS;
	    	   timer = 40;
	    	   unlocked |= 1 << selected;
	    	   // all five bought unlocks the sixth slot
	    	   if( ( unlocked & 0x1f ) == 0x1f ) unlocked |= 0x20;
	    	  }
	    	 break;

      case KEY_BACK:
	    	 unload();
	    	 if( returnToMenu ) { Menu.show( Screens.menus[2] ); break; }
	    	 SlotMachineCanvas.instance.setScreen( 4 );
	    	 break;
      }
	 return;        
	 
	 case SWAP_CARDS:
	 case DROP:
	 case ON_MENU:
	 	timer = 0;
	 	return;
	 
    	case SCROLL:
    	{
    	// A fresh press starts acceleration at 1; holding a second direction keeps the current
    	// momentum.
    	if( momentum == 0 ) momentum++;
    	int scrollDir = 0;
    	
    	switch( key )
    	 {
    	 case KEY_UP: velY = -1; break;
         case KEY_LEFT: velX = -1; break;
         case KEY_RIGHT: velX = 1; break;
         case KEY_DOWN: velY = 1; break;

    	 case KEY_ENTER: case KEY_BACK:
    		// Rebuilds the background sprite that PAGE_ENTER freed, before ON_MENU draws the grid.
    		scrollImage = null; sprites[ 7 ] = Resources.createImage( 0 );
    	 timer = 25;
    	 state = ON_MENU;
    	 break;
        	        		
      case KEY_BACKWARD: scrollDir = 4; break;  
      case KEY_FORWARD: scrollDir = 1; break;
    	 }
    	 
        if(scrollDir != 0 )
         {
         // move to the next unlocked page in that direction
         int k = selected, moves = 6;

         while( --moves >= 0 )
          {
          k = ( k + scrollDir ) % 5;  
           
          if( ( unlocked & 1 << k ) != 0 ) break;
          }

        	 // timer 1 gives one black frame before PAGE_ENTER reads the new page.
        	 if( selected != k ) { selected = k; timer = 1; state = PAGE_ENTER; }
         }
        
       break;    	
    	}
	   }
  }

	public static final void resetProgress()
   {
    unlocked = selected = 0;
   }
   
 public static final void save( DataOutputStream ds ) throws Exception
  {
   ds.writeByte( Screens.selectedLevel );
   ds.writeByte( selected );
   ds.writeByte( unlocked );
  } 
 public static final void load( DataInputStream ds ) throws Exception
  {
   Screens.selectedLevel = ds.readUnsignedByte();
   // readByte keeps the sign, so a saved -1 comes back as -1; unlocked fits in the low six bits.
   selected = ds.readByte();
   unlocked = ds.readUnsignedByte();
  } 
 
 public static final void keyReleased( int key )
 {
	 // Releasing keys on one axis stops only that axis; momentum resets only if the other axis is
	 // idle too, so a held diagonal keeps its speed.
	 switch( key )
		 {
		 case KEY_UP: case KEY_DOWN: if( velX == 0 ){ momentum = 0; } velY = 0; break;
		 case KEY_LEFT: case KEY_RIGHT: if( velY == 0 ){ momentum = 0; } velX = 0; break;
		 }
 }
   
}
