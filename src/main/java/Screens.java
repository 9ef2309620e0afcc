/*
 * Builds and drives the menu screens on top of the Menu base class: a title group, a level and
 * sound choice with a loading bar, and the main, options and confirmation menus, all kept by index
 * in the shared static menus array. buildTitle must run first because it allocates menus; the
 * title's tick then calls buildGame, while start and loadResources rebuild the main menus after a
 * game. onEvent routes menu events by comparing the event's menu with menus entries, and paintItem
 * handles the type codes 0 to 8 that the builders pass to addCustom, including bar and wave meters
 * drawn into one offscreen image. makeOutline and scaleFrames produce highlight frame sets, and
 * toIndex/fromIndex map the shared images and tables to positions in objectTable.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Screens extends Menu {
	/**
	 * Sizes waveHeights: 3 * 20 + 1 = 61 slots, one volume slot plus three per wave for 20 waves.
	 */
	public static int levelCount = 3;

	/**
	 * Set only by begin; when true, start calls begin again and main-menu item 1 opens the resume
	 * confirmation panel instead of resuming at once.
	 */
	public static boolean started = false;
	
	/**
	 * Slots as used here: 0 level choice, 1 sound choice, 2 main menu, 3 options, 4 to 6
	 * confirmation panels, 7 loading screen, 8 title.
	 */
	public static Vector[] menus;
	/**
	 * Stamped by a forward event on the title; tick sends key 8 once more than 1500 ms have
	 * passed. It starts at 0, so without a stamp the first title tick already advances.
	 */
	private static long lastTouchTime;
	
	/**
	 * Null means "not loaded" and is the trigger tested by tick and loadResources; buildGame fills
	 * 14 entries, loadResources replaces them with a 31-entry array.
	 */
	public static Image[] images;
	public static Image[] segmentImages;
	/**
	 * Only slots 24 and 25 are filled, with bytes decoded into images each time an info page
	 * opens.
	 */
	public static byte[][] rawData;
	/**
	 * One frame set per odd image slot 1 to 15, each the array returned by scaleFrames.
	 */
	public static Object[] tables;
	/**
	 * Flattened list of images and tables, searched by toIndex; null until rebuildObjectTable runs
	 * and again after releaseResources.
	 */
	public static Vector objectTable;

	/**
	 * Advanced in tick only while the sound or options menu is the ticked menu; drives every blink
	 * and scroll in paintItem, drawBars and drawWaves.
	 */
	public static int frameCounter;
	
	/**
	 * Points at waveGraphics after createGradient, so bars and waves both render into waveImage.
	 */
	public static Graphics mainGraphics;
	
	public static int selectedLevel;
	
	/**
	 * Allocates the nine-slot menus array and shows the title group in slot 8, a white 176x220
	 * rectangle with one image from resource "/6" at 88,110. Must precede tick and buildGame,
	 * which both index menus.
	 */
	public static final void buildTitle() throws Exception {
		// title/menu
		Resources.openResource("/6");
		menus = new Vector[9];
		menus[8] = newGroup();
		Vector q = newDrawing();
		addRect(q, 0, 0, 176, 220, 0xffffff);
		addImage(q, Resources.readImage(), 88, 110, 3);
		add(menus[8], q);
		show(menus[8], 2);
	}
	
	/**
	 * Reads every image from the stream in a fixed order, so the order of readImage and
	 * createImage calls must match the resource layout; it builds menus 0, 1 and 7.
	 */
	public static final void buildGame() throws Exception {
		// sound/loading + level selection
		Resources.loadChunks();
		Rng.load();

		images = new Image[14];
		// The loop form starts at -1 and pre-increments, visiting 0 to length-1.
		for (int i = -1; ++i < images.length;)
			images[i] = Resources.readImage();
		segmentImages = new Image[6];
		for (int i = -1; ++i < segmentImages.length;)
			segmentImages[i] = Resources.readImage();
		
		Vector q1 = newDrawing();
		addImage(q1, Resources.createImage(2), 171, 0, 10);
		Vector q2 = newCursor(q1, 3);
		Vector q3 = newDrawing();
		addImage(q3, Resources.createImage(0), 0, 0, 0);

		// make level selection menu
		menus[0] = newPage(26, 28);
		add(menus[0], q3);
		add(menus[0], q2);
		int n = 0;
		// Arguments are evaluated left to right, so item i receives images 2i and 2i+1; seven
		// items consume exactly slots 0 to 13.
		for (int i = -1; ++i < 7;)
			addBarItem(menus[0], i, images[n++], images[n++]);
		select(menus[0], selectedLevel); 
		
		// createBackdrop must come first: createGradient copies waveImage and waveGraphics, which
		// createBackdrop creates.
		createBackdrop();
		createGradient();
		// sound, waves menu
		menus[1] = newPage(60, 70);
		add(menus[1], q3);
		add(menus[1], q2);
		// Starts at 5 so the two sound items use createImage(5) and createImage(6).
		n = 5;
		for (int t = -1; ++t < 2;) {
			q1 = newDrawing();
			addImage(q1, Resources.createImage(n++), 6, 0, 2);
			q2 = newDrawing();
			// Type t * 3 gives item 0 code 0 (rising bars) and item 1 code 3 (falling waves with
			// the blinking dot), matching onEvent where id 1 turns sound off.
			addCustom(q2, t * 3, 171, 0, 131, 20, 10);
			add(menus[1], newItem(t, q1, new Vector[] { q2 }));
		}
	
		menus[7] = newGroup();
		q3 = newDrawing();
		addImage(q3, segmentImages[0], 0, 0, 0);
		// Code 7 is the segmented loading bar drawn by paintItem.
		addCustom(q3, 7, 42, 29, 92, 16, 0);
		add(menus[7], q3);
		
		Resources.closeStream();
	}
	
	/**
	 * Each section is guarded by a null check, so repeat calls only rebuild what releaseResources
	 * dropped. Six slots are created directly first; the loop then fills the remaining null slots
	 * in index order from the stream.
	 */
	public static final void loadResources() throws Exception {
		if (images == null) {
			Resources.openResource("/1");
			images = new Image[31];		
			rawData = new byte[31][];

			images[27] = Resources.createImage(0);

			images[28] = Resources.createImage(2);
			images[29] = Resources.createImage(3);
			images[30] = Resources.createImage(4);
			
			images[18] = Resources.createImage(5);
			images[19] = Resources.createImage(6);

			for (int i = -1; ++i < images.length;) {
				if (images[i] == null) {
					switch(i) {
						// Each odd slot has seven candidates in the stream: skip selectedLevel,
						// read one, skip 6 - selectedLevel. For level 2 that is skip 2, read 1,
						// skip 4, always seven chunks, keeping later reads aligned.
						case 1: case 3: case 5: case 7: case 9: case 11: case 13: case 15: // level images
							Resources.skipChunks(selectedLevel);
							images[i] = Resources.readImage();
							Resources.skipChunks(6 - selectedLevel);
							continue;
						case 24: case 25: // info text
							// These slots keep raw bytes, so images[24] and images[25] stay null.
							rawData[i] = Resources.readChunk(); 
							continue;
						default:
							images[i] = Resources.readImage();
					}
				}
			}
			Resources.closeStream();
		}
		if (tables == null) {
			tables = new Object[8];
			// Outlines the odd slots 1, 3, ..., 15; resolution 1 makes each set three entries: the
			// image, one blended frame and the outline array.
			for (int i = 0; i < 8; i++) {
				Image img = images[1 + i * 2];
				int[] pix = makeOutline(img);
				tables[i] = scaleFrames(img, pix, 1);
			}
		}
		// Rebuilt on every call because images or tables may have just been replaced.
		rebuildObjectTable();
		// start nulls menus to force this rebuild; buildLevelMenus needs images and tables filled
		// first.
		if (menus == null) {
			menus = new Vector[9];
			buildLevelMenus();
		}
	}

	public static final void buildLevelMenus() {
		// level selection + options menus, game pause menu
		Vector q1 = newDrawing();
		addImage(q1, images[28], 171, 0, 10);
		Vector q2 = newCursor(q1, 3);
		Vector q3 = newDrawing();
		addImage(q3, images[27], 0, 0, 0);
		menus[2] = newPage(22, 22);
		add(menus[2], q3);
		add(menus[2], q2);
		// Starting at -2 and adding 2 picks even slots 0 to 14 as labels, while tables[l] comes
		// from the odd slot 1 + 2l.
		int n = -2;
		for (int l = -1; ++l < 8;) {
			q1 = newDrawing();
			addImage(q1, images[n += 2], 10, 0, 2);
			Object[] tab = (Object[]) tables[l];
			Vector[] qT = new Vector[tab.length];
			for (int t = tab.length; --t >= 0;) {
				Vector qI = newDrawing();
				// Frames shift left as t grows: with three frames t = 0, 1, 2 give x = 166, 160,
				// 153.
				addImage(qI, tab[t], 166 - t * 20 / tab.length, 0, 10);
				qT[t] = qI;
			}
			add(menus[2], newItem(l, q1, qT));
			// Item 5 opens the exit panel that sets App.openUrlOnExit, so it is disabled without a
			// valid URL.
			if (l == 5 && !App.urlValid)
				setEnabled(menus[2], l, false);
		}
		// Numbers the checkbox custom codes: the first checkbox gets 0 and 1 (bars), the second 2
		// and 3 (waves).
		int n0 = 0;
		// options
		menus[3] = newPage(38, 50);
		add(menus[3], q3);
		q1 = newDrawing();
		addImage(q1, Resources.createImage(1), 61, 182, 0);
		add(menus[3], q1);
		add(menus[3], q2);
		// Images 18 to 21 supply the two checkboxes' states in pairs.
		n = 18;
		for (int t = -1; ++t < 2;) {
			Vector qA = newDrawing();
			addImage(qA, images[n++], 6, 0, 2);
			Vector qD = newDrawing();
			addImage(qD, images[n++], 6, 0, 2);
			Vector qT = newDrawing();
			addCustom(qT, n0++, 171, 0, 131, 20, 10);
			Vector qTa = newDrawing();
			addCustom(qTa, n0++, 171, 0, 131, 20, 10);
			add(menus[3], newCheckBox(t, qA, qD, qT, qTa));
		}
		q1 = newDrawing();
		addImage(q1, images[22], 6, 0, 2);
		addCustom(q1, 4, 38, 0, 0, 3, 2); // slider fill
		q2 = newDrawing();
		addImage(q2, images[23], 38, 0, 2);
		addCustom(q2, 6, 38, 0, 17, 1, 2); // slider arrows
		// Slider id 2; loadSettings multiplies its value by 10 to get MidiPlayer.volume.
		add(menus[3], newSlider(2, 10, q1, q2, 99));
		q1 = newDrawing();
		addCustom(q1, 5, 0, 0, 0, 0, 0);
		// Item 3 shows the preview (code 5) and doubles as the leave-options action in onEvent.
		q3 = newItem(3, q1, new Vector[] { q1 });
		add(menus[3], q3);
		setFlag(q3, 4, false);
		
		// confirmation panels
		menus[4] = buildPanel(1, 80, 70);
		menus[5] = buildPanel(5, 97, 70);
		menus[6] = buildPanel(7, 110, 70);
		
		// Item 0 (continue) stays disabled until begin; the slider starts at 5, which loadSettings
		// turns into volume 50.
		setEnabled(menus[2], 0, false);
		select(menus[2], 1);
		setValue(menus[3], 2, 5);
	}

	/**
	 * Same as one level item in buildLevelMenus, but the frame set is computed here from the
	 * second image instead of read from tables.
	 */
	public static final void addBarItem(final Vector v, final int id, final Image image, final Image barHeight) {
		Vector q1 = newDrawing();
		addImage(q1, image, 10, 0, 2);
		Object[] tab = scaleFrames(barHeight, makeOutline(barHeight), 1);
		Vector[] qT = new Vector[tab.length];
		for (int t = tab.length; --t >= 0;) {
			Vector q2 = newDrawing();
			addImage(q2, tab[t], 166 - t * 20 / tab.length, 0, 10);
			qT[t] = q2;
		}
		add(v, newItem(id, q1, qT));
	}
	
	public static int[] barHeights;
	public static Image barImage;
	public static Image barGradient;
	

	/**
	 * Codes 0 and 2 set b and fall through to 1 and 3, so the even code of each pair draws the
	 * rising variant.
	 */
	public static final void paintItem(final Graphics g, final int t, int x, int y, final int w, final int h) {
		boolean b = false;
		switch(t) {
		case 0: b = true;
		case 1: // bars
			drawBars(barHeights, b);
			g.drawImage(barImage, x + w - 131, y, 0);
			break;
		case 2: b = true;
		case 3: // waves
			drawWaves(waveHeights, b);
			g.drawImage(waveImage, x, y, 0);
			break;
		case 4: {
			// slider fill
			int vx = x;
			int[] spliti = itemInfo(menus[3], 2); 
			// Fill length is element 4 of the slider info scaled by 116 over element 5: 5 and 10
			// give 58 pixels.
			int upper = x + spliti[4] * 116 / spliti[5];
			g.setColor(0x0099ff);
			// The post-increment and pre-increment put blue lines at y and y + 2, then green at y
			// + 1 between them.
			g.drawLine(vx, y, upper, y++);
			int lower = y;
			g.drawLine(vx, ++y, upper, y);
			g.setColor(0x66ff99);
			g.drawLine(vx, lower, upper, lower);
			break;
		}
		case 5: // wobbling offset while selectedId == 3
			// Triangle wave from 9 down to 0 and back: frameCounter 4 gives |2 - 9| = 7.
			int imgX = selectedId == 3 ? Math.abs(((frameCounter >> 1) % 18) - 9) : 0;
			GameScreen.paintPreview(g, imgX);
			break;
		case 6: // slider arrows
			// Arrows show only while the slider is selected and frameCounter bit 3 is set,
			// blinking in 8-frame phases; each arrow is hidden at its end of the range.
			if (selectedId == 2 && (frameCounter & 8) != 0) {
				g.setColor(0xffff00);
				int[] tmpSplit = itemInfo(menus[3], 2); 
				if (tmpSplit[4] > 0)
					g.drawImage(images[29], x - 8, y - 4, 0);
				if (tmpSplit[4] < tmpSplit[5] - 1)
					g.drawImage(images[30], x + 17, y - 4, 0);
			}
			break;
		case 7: // loading bar
			int tmpLen = 0;
			// Segment count grows with SlotMachineCanvas.loadStep: loadStep 52 gives a limit of
			// 312 / 103 = 3, drawing segments 1 and 2 side by side with 1 pixel gaps.
			for(int i = 0; ++i < SlotMachineCanvas.loadStep * 6 /103; tmpLen += segmentImages[i].getWidth() + 1)
				g.drawImage(segmentImages[i], x + tmpLen, y, 0);
			break;
		case 8: // version text
			int imgx = "1.0.13".length();
			// Walks the string from its end, moving left 6 pixels per character and clipping a 5x7
			// window over images[26], which offsets digit d by d * 5 and '.' by 50.
			while (--imgx >= 0) {
				x -= 6;
				g.setClip(x, y, 5, 7);
				char c = "1.0.13".charAt(imgx);
				g.drawImage(images[26], x - (c == '.' ? 50 : (c - '0') * 5), y, 0);
			}
			// Restores the full 176x220 clip so later painting is not confined to the last glyph.
			g.setClip(0, 0, 176, 220);
		}
	}
	
	public static final void onEvent(final int type, final Vector itemMenu, final int id) {
		if (type == 5) { // FORWARD ITEM
			if (itemMenu == menus[8]) {
				// tick moves on after 1.5 sec
				lastTouchTime = System.currentTimeMillis();
			} else if (itemMenu == menus[7]) {
				SlotMachineCanvas.instance.setScreen(2);
				releaseResources();
				menus = null;
				System.gc();
				Thread.yield();
			}
		} else if (type == 4) {
			// Applies checkbox changes immediately; the slider volume is only read by
			// loadSettings.
			MidiPlayer.musicEnabled = isChecked(menus[3], 0);
			MidiPlayer.effectsEnabled = isChecked(menus[3], 1);
		} else if (type == 0) { // FIRING ITEM
			if (itemMenu == menus[5]) {
				if (id == 1) {
					// exit game
					App.openUrlOnExit = true;
					App.exit();
				} else
					show(menus[2]);
			} else if (itemMenu == menus[4]) {
				if (id == 1) {
					// resume
					resume();
				} else
					show(menus[2]);
			} else if (itemMenu == menus[6]) {
				if (id == 1) {
					// exit
					App.exit();
				} else
					show(menus[2]);
			} else if (itemMenu == menus[3]) {
				if (id == 3) {
					loadSettings();
					// exit
					show(menus[2]);
				}
			} else if (itemMenu == menus[0]) {
				// level select
				selectedLevel = id;
				// Level chosen, so the sound choice comes next.
				show(menus[1], 1);
			} else if (itemMenu == menus[1]) {
				// waves option
				MidiPlayer.soundOff = id == 1;				
				show(menus[7]); // loading screen

				// The level and sound menus are no longer referenced after the choice.
				menus[0] = null;
				menus[1] = null;
			} else if (itemMenu == menus[2]) {
				// main menu
				switch (id) {
				case 0:
					SlotMachineCanvas.instance.setScreen(4);
					break;
				// Once a game has started, item 1 asks for confirmation via panel 4, whose id 1
				// calls resume.
				case 1: // continue or resume
					if (started) {
						// pause menu
						show(menus[4], 0);
					} else {
						resume();
					}
					break;
				case 2:
					GameScreen.init(true);
				break;
				case 3: // options
					setChecked(menus[3], 0, MidiPlayer.musicEnabled);
					setChecked(menus[3], 1, MidiPlayer.effectsEnabled);
					// Divides by 10 to undo loadSettings: volume 50 shows as slider value 5.
					setValue(menus[3], 2, MidiPlayer.volume / 10);
					select(menus[3], 0);
					show(menus[3], 1);
					// Music stops while options are open; tick resumes it with play(0) on any
					// other menu once ready.
					MidiPlayer.stop();
					break;
				case 7:
					show(menus[6], 0); // exit ask
					break;
				case 4: {
					// infos
					Vector q1 = newGroup();
					Vector q2 = newDrawing();
					addImage(q2, images[27], 0, 0, 0);
					addImage(q2, Image.createImage(rawData[24], 0, rawData[24].length), 88, 110, 3);
					add(q1, q2);
					show(q1, 1);
					break;
				}
				case 6: {
					Vector q1 = newGroup();
					Vector q2 = newDrawing();
					addImage(q2, images[27], 0, 0, 0);
					addImage(q2, Image.createImage(rawData[25], 0, rawData[25].length), 88, 110, 3);
					// The version text draws leftward 6 pixels per character from x = (176 + 36) /
					// 2 = 106, spanning 70 to 106 and centring on 88.
					addCustom(q2, 8, (176 + "1.0.13".length() * 6) / 2, 193, 0, 7, 0);
					add(q1, q2);
					show(q1, 1);
					break;
				}
				case 5:
					show(menus[5], 0); // exit ask
					break;
				}
			}
		} else if (type == 2) { // VISIBLE
			// When the title becomes visible the level choice follows; any other menu shows the
			// main menu.
			show(menus[itemMenu == menus[8] ? 0 : 2], 1);
		} else if (type == 3) {
			// Ignored until SlotMachineCanvas.ready; from the main menu it asks about exit, from
			// options it saves settings before returning.
			if (SlotMachineCanvas.ready) {
				if (itemMenu == menus[2]) {
					show(menus[6], 0); // exit ask
				} else {
					if (itemMenu == menus[3])
						loadSettings();
					show(menus[2]);
				}
			}
		}
	}
	
	private static void loadSettings() {
		MidiPlayer.musicEnabled = isChecked(menus[3], 0);
		MidiPlayer.effectsEnabled = isChecked(menus[3], 1);
		MidiPlayer.volume = getValue(menus[3], 2) * 10;		
	}

	/**
	 * A failed load exits the app; otherwise a started game re-enables continue before the main
	 * menu is shown.
	 */
	public static final void start() {
		menus = null; // force rebuilding the menus
		try {
			loadResources();
		} catch (Exception e) {
			App.exit();
		}
		if (started)
			begin();
		// screen 2 visible
		show(menus[2], 1);
	}
	
	public static final void begin() {
		started = true;
		// enable the continue item
		setEnabled(menus[2], 0, true);
		select(menus[2], 0);
	}
	
	/**
	 * begin runs first so continue is enabled before the progress reset and the switch to screen
	 * 4.
	 */
	private static void resume() {
		begin(); // enable continue + resume highlight
		GameScreen.resetProgress();
		SlotMachineCanvas.instance.resetGame();
		SlotMachineCanvas.instance.setScreen(4);
	}

	public static final void tick(final Vector menu) {
		// menus is null between leaving the loading screen and the next start, so nothing here may
		// run then.
		if (menus == null)
			return; // pause loading
		if (menu == menus[1] || menu == menus[3]) {
			if (SlotMachineCanvas.ready) {
				setChecked(menus[3], 0, MidiPlayer.musicEnabled);
				setChecked(menus[3], 1, MidiPlayer.effectsEnabled);
			}
			frameCounter++;
		} else if (menu == menus[8]) {
			// The first title tick builds the game lazily, relying on buildTitle having allocated
			// menus.
			if (images == null) {
				try {
					buildGame();
				} catch (Exception e1) {
					App.exit();
				}
			}
			if (System.currentTimeMillis() - lastTouchTime > 1500)
				keyPressed(8);
		} else if (SlotMachineCanvas.ready) { // any other menu
			MidiPlayer.play(0);
		}
	}

	/**
	 * Draws images[28] at y = w - 3 and y = w + h - 23 with a black band of height h from y = w
	 * between them; panel 4 gives a band at 80 to 150. Two blinking items follow: id 1 at x 78, id
	 * 0 at x 98, which onEvent reads as yes and no.
	 */
	public static final Vector buildPanel(final int parentID, final int w, final int h) {
		Vector q1 = newPage(false);
		Vector qf = newDrawing(0, 0);
		addImage(qf, images[28], 4, w + h - 23, 0);
		addRect(qf, 4, w, 168, h, 0);
		addImage(qf, images[28], 4, w - 3, 0);
		add(q1, qf);
		// Takes element 2 of the found main-menu item, which the cast requires to be a Vector[],
		// and places its last entry as the panel title.
		Vector[] qt = (Vector[]) findItem(menus[2], parentID).elementAt(2);
		add(q1, placeAt(qt[qt.length - 1], 0, w + 10));
		Vector q2 = newDrawing();
		addImage(q2, images[16], 78, w + h - 31, 8);
		add(q1, newBlinkingItem(q2, 1));
		q2 = newDrawing();
		addImage(q2, images[17], 98, w + h - 31, 0);
		add(q1, newBlinkingItem(q2, 0));
		return q1;
	}

	
	/*
	 * Image processing
	 */

	public static final int[] makeOutline(Image image) {
		// Builds a glyph outline whose last two array entries hold its width and height, the
		// format scaleFrames expects. Example: a 30x12 image whose key-colour-free columns form
		// two runs gives 38x16.
		int W_orig, H_orig;
		W_orig = image.getWidth();
		H_orig = image.getHeight();
		int[] pixdata_orig = new int[W_orig * H_orig];
		image.getRGB(pixdata_orig, 0, W_orig, 0, 0, W_orig, H_orig);
		// first opaque pixel gives the key color
		int start = 0;
		// The key colour is the first non-transparent pixel in row-major order; every later test
		// compares against it exactly.
		while ((pixdata_orig[start] & 0xff000000) == 0)
			start++;
		int keycolor = pixdata_orig[start];
		// count runs of columns without the key color
		int entraces = 0;
		boolean open = false;
		// Scans columns right to left and counts each run of columns that contain no key-colour
		// pixel.
		for (int xp = W_orig; --xp >= 0;) {
			int yp = W_orig * H_orig + xp;
			while ((yp -= W_orig) >= 0 && pixdata_orig[yp] != keycolor);
			if (yp < 0) {
				if (!open)
					entraces++;
				open = true;
			} else {
				open = false;
			}
		}
		// widen by two pixels per gap
		int W = W_orig + 2 * entraces + 4; // 2px border
		int H = H_orig + 4; // 2px border

		// parse
		int[] pixdata = new int[W * H + 2];
		int fromX = 0;
		int toX = 0;
		int gap = 0;
		for (int xp = -1; ++xp < W_orig;) {
			int yp = W_orig * H_orig + xp;
			while ((yp -= W_orig) >= 0 && (pixdata_orig[yp] != keycolor || xp == W_orig - 1));
			// no yp found
			if (yp < 0) {
				if (!open) {
					fromX = toX;
					toX = xp;
					for (int xp0 = fromX; ++xp0 <= toX;) {
						// Copies key-colour pixels as opaque white, shifted right 2 pixels per
						// earlier gap plus the 2-pixel border offset W * 2 + 2.
						yp = xp0 + gap * 2 + W * 2 + 2;
						for (int yp0 = -1; ++yp0 < H_orig;) {
							if (pixdata_orig[xp0 + yp0 * W_orig] == keycolor)
								pixdata[yp] = -0x1;
							yp += W;
						}
					}
					gap++;
				}
				open = true;
			} else {
				open = false;
			}
		}

		// Reuses the buffer as a counter grid: each set pixel marks itself and its four diagonal
		// neighbours.
		pixdata_orig = new int[pixdata.length];
		// mark the neighbours of every set pixel
		for (int p = pixdata.length; --p >= 0;) {
			if (pixdata[p] != 0) {
				pixdata_orig[p]++;
				pixdata_orig[p - 1 - W]++;
				pixdata_orig[p + 1 - W]++;
				pixdata_orig[p - 1 + W]++;
				pixdata_orig[p + 1 + W]++;
			}
		}
		
		// Any marked cell becomes opaque blue; the column pass then adds one teal pixel below each
		// painted run as a shadow.
		for (int p = pixdata.length; --p >= 0;)
			if (pixdata_orig[p] != 0)
				pixdata_orig[p] = 0xff0000ff;
		for (int xp = -1; ++xp < W;) {
			boolean open0 = false;
			for (int yp = -1; ++yp < H;) {
				int p = yp * W + xp;
				if (pixdata_orig[p] == 0) {
					if (open0) {
						pixdata_orig[p] = 0xff008888;
						open0 = false;
					}
				} else {
					open0 = true;
				}
			}
		}
		// paint default when != 0
		for (int p = pixdata.length; --p >= 0;)
			if (pixdata[p] != 0)
				pixdata_orig[p] = pixdata[p];

		pixdata_orig[pixdata_orig.length - 2] = W;
		pixdata_orig[pixdata_orig.length - 1] = H;

		return pixdata_orig;
	}
	
	
	public static final Object[] makeScaledSet(final Image target, final Image source, final int resolution) {
		int W = source.getWidth();
		int H = source.getHeight();
		int[] pixdata = new int[W * H + 2];
		source.getRGB(pixdata, 0, W, 0, 0, W, H);
		pixdata[pixdata.length - 2] = W;
		pixdata[pixdata.length - 1] = H;
		return scaleFrames(target, pixdata, resolution);
	}
	
	/**
	 * Returns resolution + 2 entries: the base Image first, the given frame array last, and
	 * between them int arrays with the same width/height trailer, stepping size and colour from
	 * base towards frame.
	 */
	public static final Object[] scaleFrames(final Image base, final int[] frame, final int resolution) {
		Object[] frames = new Object[resolution + 2];
		int W = base.getWidth();
		int H = base.getHeight();
		int[] pix = new int[W * H];
		base.getRGB(pix, 0, W, 0, 0, W, H);

		int Pw = frame[frame.length - 2];
		int Pp = frame[frame.length - 1];
		frames[0] = base;
		int m = 0;
		frames[resolution + 1] = frame;
		for (int n = resolution; n > 0; n--) {
			m++;
			// blend the base image towards the frame, scaled in between
			int w2 = W + (Pw - W) * m / resolution;
			int h2 = H + (Pp - H) * m / resolution;
			int[] small = new int[w2 * h2 + 2];
			for (int y = -1; ++y < h2;) {
				for (int x = -1; ++x < w2;) {
					// Nearest-neighbour sampling of both sources at the intermediate size.
					int whitePix = pix[(y * H / h2) * W + (x * W / w2)];
					int transPix = frame[(y * Pp / h2) * Pw + (x * Pw / w2)];
					// Blend weight out of 256: m = 1 of resolution 2 gives 128, a half mix of
					// every channel.
					int overlay = (m << 8) / resolution;
					
					// alpha
					int a1 = whitePix >>> 24;
					int a2 = transPix >>> 24;
					int a = a1 + (((a2 - a1) * overlay) >> 8);
					// r
					int r1 = (whitePix >>> 16) & 0xff;
					int r2 = (transPix >>> 16) & 0xff;
					int r = r1 + (((r2 - r1) * overlay) >> 8);
					// g
					int g1 = (whitePix >>> 8) & 0xff;
					int g2 = (transPix >>> 8) & 0xff;
					int g = g1 + (((g2 - g1) * overlay) >> 8);
					// b
					int b1 = whitePix & 0xff;
					int b2 = transPix & 0xff;
					int b = b1 + (((b2 - b1) * overlay) >> 8);
					
					small[y * w2 + x] = a << 24 | r << 16 | g << 8 | b;
				}
			}
			small[small.length - 2] = w2;
			small[small.length - 1] = h2;
			frames[m] = small;
		}
		return frames;
	}

	/**
	 * Replaces a shared image or frame set with its Integer position in objectTable, returning
	 * other objects unchanged; before the table exists everything passes through as is.
	 */
	public static final Object toIndex(Object object) {
		if (object == null)
			return null;
		if (objectTable == null)
			return object; // still parsing
		int pointer;
		if ((pointer = objectTable.indexOf(object)) < 0)
			return object;
		return new Integer(pointer);
	}
	
	public static final Object fromIndex(Object pointer) {
		if (pointer == null)
			return null;
		// Any Integer is treated as a table position, so objectTable must be built whenever
		// indices are resolved.
		return pointer instanceof Integer ? objectTable.elementAt(((Integer)pointer).intValue()) : pointer;
	}

	public static final void rebuildObjectTable() {
		objectTable = new Vector();
		collectObjects(images);
		collectObjects(tables);
	}
	
	/**
	 * Adds elements from last to first and recurses into nested Object arrays, so each frame set's
	 * members get their own positions; null slots such as images 24 and 25 are added too.
	 */
	private static void collectObjects(Object[] object) {
		for (int i = object.length; --i >= 0;) {
			objectTable.addElement(object[i]);
			if (object[i] instanceof Object[])
				collectObjects((Object[]) object[i]);
		}
	}

	public static final void releaseResources() {
		// segmentImages survives while SlotMachineCanvas.ready is false.
		if (SlotMachineCanvas.ready)
			segmentImages = null;
		images = null;
		rawData = null;
		tables = null;		
		objectTable = null;
		System.gc();
	}
	
	
	/*
	 * Bar and wave output
	 */
	public static int waveHeights[];
	public static Image waveImage;
	public static Image backdrop;
	public static Graphics waveGraphics;
	
	public static final void createGradient() {
		// Bars share the wave image and graphics, so whichever meter drew last fills waveImage.
		mainGraphics = waveGraphics;
		barImage = waveImage;
		barGradient = Image.createImage(11, 20);
		Graphics grad = barGradient.getGraphics();
		// Row 20 - i gets red i * 255 / 20 and green 255 minus that, so the top rows are reddest.
		for (int i = 20; --i >= 0;) {
			grad.setColor(i * 255 / 20, 255 - i * 255 / 20, 0);
			grad.drawLine(0, 20 - i, 11, 20 - i);
		}
		// 33 = 11 bars times three slots: height at b, peak at b + 11, peak countdown at b + 22.
		barHeights = new int[33];
	}
	
	public static final void drawBars(int[] barHeight, boolean waves) {
		Graphics gfx = mainGraphics;
		gfx.drawImage(backdrop, 0, 0, 0);
		
		gfx.setColor(0x3300);
		gfx.drawLine(0, 18 - (frameCounter >> 1) % 22, 131, 18 - (frameCounter >> 1) % 22);
		gfx.setColor(0x4400);
		gfx.drawLine(0, 19 - (frameCounter >> 1) % 22, 131, 19 - (frameCounter >> 1) % 22);
		gfx.setColor(0x5500);
		gfx.drawLine(0, 20 - (frameCounter >> 1) % 22, 131, 20 - (frameCounter >> 1) % 22);
		
		int[] sliderGFX = null;
		// Default 13 until ready; afterwards 0 when falling, which makes the target -5 so bars
		// only sink.
		int volume = 13;
		if (SlotMachineCanvas.ready) {
			sliderGFX = itemInfo(menus[3], 2);
			volume = waves ? sliderGFX[4] * 20 / sliderGFX[5] : 0;
		}
		// bars: height, peak holder, holder countdown
		for (int b = -1; ++b < 11;) {
			int h = volume > 0 ? Rng.rand(volume + 1) : -5;
			// A bar rises only when Rng.rand(5) exceeds 2; each rise raises the peak if needed and
			// resets its countdown to 5.
			if (barHeight[b] < h && Rng.rand(5) > 2) {
				barHeight[b] = h;
				// holders
				if (barHeight[b + 11] < h)
					barHeight[b + 11] = h;
				barHeight[b + 11 * 2] = 5;
			} else {
				// sink slowly
				h = --barHeight[b];
			}
			int barHeigh = h;
			int hc0 = b * 12;

			gfx.setClip(hc0, 20 - barHeigh, 11, 20);
			gfx.drawImage(barGradient, hc0, 0, 0);

			// While the countdown is positive the peak holds; after that it drops one row per
			// frame.
			int dup = barHeight[11 * 2 + b]--;
			int pos = dup > 0 ? barHeight[11 + b] : --barHeight[11 + b];
			if (dup < 0)
				dup = 0;

			gfx.setClip(0, 0, 131, 20);

			// Peak colour fades with the countdown: 5 gives (255, 128, 128), 0 gives (127, 0, 0).
			gfx.setColor(127 + (dup = (128 * dup) / 5), dup, dup);
			gfx.drawLine(hc0, 20 - pos, hc0 + 10, 20 - pos);
		}
		// when off, blink dot
		if (!waves && (frameCounter >> 2 & 1) == 0) {
			gfx.setColor(0xff0000);
			gfx.fillRect(127, 2, 2, 2);
		}
	}
	
	public static final void createBackdrop() {
		backdrop = Image.createImage(131, 20);
		Graphics back = backdrop.getGraphics();
		back.setColor(0x002200);
		back.fillRect(0, 0, 131, 20);
		back.setColor(0x004400);
		// Grid lines every 4 pixels: y = 3, 7, 11, 15, 19 and x = 3 to 127.
		for (int y = -5; (y += 4) < 20;)
			back.drawLine(0, y, 131, y);
		for (int x = -5; (x += 4) < 131;)
			back.drawLine(x, 0, x, 20);
		waveHeights = new int[levelCount * 20 + 1];
		waveImage = Image.createImage(131, 20);
		waveGraphics = waveImage.getGraphics();
	}

	/**
	 * 
	 * @param waveHeight pos 0: current volume, then three values per wave
	 * @param waves whether the volume rises or falls
	 */
	public static final void drawWaves(int[] waveHeight, boolean waves) {
		Graphics gfx = waveGraphics;
		gfx.drawImage(backdrop, 0, 0, 0);
		
		// A five-line band scrolls up from row 20, wrapping every 30 steps of frameCounter >> 1.
		int i = 20 - (frameCounter >> 1) % 30;
		(gfx = waveGraphics).setColor(0x003300);
		gfx.drawLine(0, i, 131, i);
		i++;
		gfx.setColor(0x004400);
		gfx.drawLine(0, i, 131, i);
		i++;
		gfx.setColor(0x006600);
		gfx.drawLine(0, i, 131, i);
		i++;
		gfx.setColor(0x004400);
		gfx.drawLine(0, i, 131, i);
		i++;
		gfx.setColor(0x003300);
		gfx.drawLine(0, i, 131, i);
		// WAVES
		int i0 = 0;
		int wave = ++i0;
		int volume = waveHeight[wave - 1];
		for (int w = 20; --w >= 0;) {
			int border = waveHeight[i0++];
			int height = waveHeight[i0++];
			int value = waveHeight[i0];

			// An amplitude below 2 respawns the wave with a new step, a start column from
			// Rng.rand(65) and an amplitude below the current volume.
			if (value < 2) { 
				// next wave
				waveHeight[i0-- - 2] = 20 + Rng.rand(20) - 5; 	// new step
				waveHeight[i0++] = Rng.rand(65);				// start
				value = waveHeight[i0] = volume > 0 ? Rng.rand(volume) : 0; // height
			}
			// Amplitude decays by 10 per frame but stays at least 1, so each wave fades and then
			// respawns.
			waveHeight[i0++] = Math.max(value - 10, 1); // height
			// Columns advance by border + 1; only positive values are drawn, mirrored at the start
			// column and at 131 minus it.
			for (int x = -1; ++x < 128; x += border) {
				int freqPower = Rng.table[x];
				freqPower *= value;
				// normalize
				freqPower = freqPower * 17 / 16129;
				int freqPower255 = Math.abs(freqPower) * 255 / 10;
				if (freqPower255 > 255)
					freqPower255 = 255;
				if (freqPower > 0)
					gfx.setColor(freqPower255, 255 - freqPower255, 0);
				else
					continue;
				gfx.drawLine(height, 10 - freqPower, height++, 10 + freqPower);
				gfx.drawLine(131 - height, 10 - freqPower, 131 - height, 10 + freqPower);
			}
		}
		// base bar
		gfx.setColor(0x009900);
		gfx.drawLine(0, 10, 131, 10);

		// Volume steps by 20 towards rising or falling, then is clamped to the slider maximum;
		// before ready that maximum is 0, so the stored volume becomes 0.
		volume += waves ? 20 : -20;
		if (volume <= 0)
			volume = 1;
		int maxVolume = 0;
		if (SlotMachineCanvas.ready) {
			int[] split = itemInfo(menus[3], 2); 
			maxVolume = split[4] * 127 / (split[5] - 1);
		}
		if (volume > maxVolume)
			volume = maxVolume;
		waveHeight[0] = volume; // store volume
		// when off, blink dot
		if (!waves && (frameCounter >> 2 & 1) == 0) {
			gfx.setColor(0xff0000);
			gfx.fillRect(127, 2, 2, 2);
		}
	}

}
