/*
 * Builds and runs screen menus held as nested Vectors whose element 0 is an int[] header, and
 * keeps all display state in static fields. Pages, groups and child nodes are built with newPage,
 * newGroup, add and the new* factories, and drawings with newDrawing and the add* part methods.
 * show queues a page and sets a frame count. paint then runs the chosen transition, calls activate
 * to swap nextPage into currentPage, and afterwards paints that page every frame. keyPressed
 * ignores keys until the transition has ended; after that it moves the selection, changes item
 * values or reports events to Screens.onEvent.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Header slots of a child node: 0 type (0 placeAt, 1 newCursor, 2 newItem, 3 newCheckBox, 4
 * newSlider, 5 newBlinkingItem), 1 id, 2 flag bits, 3 per-frame counter, 4 and up type values.
 * Flag bit 1 makes paintItems draw the child, bits 1 and 2 together make it selectable, and bit 4
 * on the selected child shows the cursor. SIZES gives header length and default flags per type, so
 * a check box starts at 7 and a blinking item at 3 (no cursor).
 */
public abstract class Menu {

    // 各节点类型的信息长度(0-5)与默认标志(6-11)
    private static final int[] SIZES = {6, 9, 5, 5, 7, 4, 1, 1, 7, 7, 7, 3};

    // 当前页面
    public static Vector currentPage;
    // 待载入的页面
    public static Vector nextPage;
    // 页面主类型
    public static int pageType;
    // 页面信息
    public static int[] currentInfo;
    // 页面子节点
    public static Vector currentItems;
    // 当前选中的子节点编号
    public static int selectedId;
    // 光标是否可见
    public static boolean cursorVisible;
    // 光标移动已结束
    public static boolean cursorArrived;
    // 过度模式,1不使用
    public static boolean inTransition;
    // 过度模式 0合并,1变黑,2直接显示
    public static int transitionMode;
    // 过渡画面快照
    public static Image fadeImage;
    // 过度模块使用
    public static Graphics fadeGraphics;
    // 过渡模式,有1使用
    public static int[] fadeShades;
    // 过渡剩余帧数
    public static int transitionFrames;

    /**
     * Only fade mode 1 uses this. It paints the active page into a 176x220 off-screen image made
     * on first use, and builds the shade table once: seven bands of 16 rows by 176 black pixels,
     * where band b has alpha (7 - b) * 255 / 7, so band 0 is opaque (255) and band 6 is faint
     * (36).
     */
    private static void prepareFade() {
        if (transitionMode == 1) {
            if (fadeGraphics == null)
                fadeGraphics = (fadeImage = Image.createImage(176, 220)).getGraphics();
            paintActive(fadeGraphics);
            if (fadeShades == null) {
                fadeShades = new int[7 * 16 * 176];
                for (int level = 7; level-- > 0;)
                    for (int pixel = 16 * 176; pixel-- > 0;)
                        fadeShades[pixel + 16 * 176 * (6 - level)] = ((level + 1) * 255 / 7) << 24;
            }
        }
    }

    public static final void paint(Graphics graphics) {
        // A transition runs while frames remain or a page is queued; otherwise the page gets
        // Screens.tick and is painted.
        if (transitionFrames > 0 || nextPage != null) {
            switch (transitionMode) {
                case 0: {
                    // Counts down and activates the queued page when the count reaches zero.
                    // inTransition is true on the frame before, so the old page is drawn with item
                    // frame 0 and no cursor. Example: a page switch sets 2, so the first frame
                    // paints the old page and the second activates and paints the new one.
                    inTransition = (--transitionFrames > 0);

                    if (!inTransition)
                        activate(); // 激活

                    paintActive(graphics);
                    break;
                }
                case 1: {
                    // Starting at 14, the old page is snapped first. step is 7 minus the remaining
                    // count, so the old page darkens through steps 6,5,4,3,2,1,0; at 6 remaining
                    // the new page is activated and snapped, then brightens through 1 to 7.
                    // Starting at 7 runs only the second half.
                    if (transitionFrames == 14)
                        prepareFade();
                    int step = 7 - (--transitionFrames);
                    if (transitionFrames == 6) {
                        activate();
                        prepareFade();
                    }
                    // The sign factor yields the absolute value, turning the negative steps of the
                    // first half into darkness steps.
                    drawFadeFrame(graphics, (step < 0 ? -1 : 1) * step);
                    break;
                }
                case 2: {
                    // Mode 2 swaps pages at once, with no effect.
                    activate();
                    transitionFrames = 0;
                    paintActive(graphics);
                    break;
                }
                default:
            }
            // An animated page (type 1) gets event 5 on the frame its transition finishes.
            if (pageType == 1 && transitionFrames == 0)
                Screens.onEvent(5, currentPage, -1);
        } else {
            Screens.tick(currentPage);
            paintActive(graphics);
        }
    }

    /**
     * Draws the snapshot, then covers it with band step of fadeShades in 16-row strips down the
     * 220 rows; the last strip has 12 rows (220 - 208). Step 7 or more leaves the snapshot
     * uncovered.
     */
    private static void drawFadeFrame(Graphics graphics, int step) {
        graphics.drawImage(fadeImage, 0, 0, 0);
        if (step < 7)
            for (int y = 0; y < 220; y += 16)
                graphics.drawRGB(fadeShades, (step * (16 * 176)), 176, 0, y, 176, Math.min(16, 220 - y), true);
    }

    /**
     * graphics may be null: activate calls it that way to run the state updates of paintItems
     * without drawing, as paintNodeAt returns on null.
     */
    private static void paintActive(Graphics graphics) {
        if (currentPage != null)
            switch (pageType) {
                case 0:  paintItems(graphics);    break;
                case 1:  paintAnimated(graphics); break;
                default:
            }
    }


    /**
     * Key 13 reports event 3 with the selected id on any page type. On an animated page any other
     * key reports event 2; on an item page handleKey runs.
     */
    public static final void keyPressed(int key) {
        if (transitionFrames == 0)
            if (key == 13) {
                Screens.onEvent(3, currentPage, selectedId);
            } else
                switch (pageType) {
                    case 1: Screens.onEvent(2, currentPage, -1); break;
                    case 0: handleKey(key);
                    default:
                }
    }

    /**
     * The keys that move the selection come from page header slots 4 and 5: 1 and 6 on a linear
     * page, 2 and 5 otherwise. On a non-linear page 2 and 5 therefore never reach the slider case
     * below.
     */
    private static void handleKey(int key) {
        int[] info = selectedInfo();
        boolean up = key == currentInfo[4];

        if (!up && key != currentInfo[5]) {
            switch (key) {
                case 2:
                case 5:
                    switch (info[0]) {
                        case 4: {
                            // A slider steps its value by one within 0 to info[5]-1 and reports
                            // event 1 only when the value changed; with info[5] at 11, value 10
                            // plus one is dropped.
                            int index = info[4] + (key == 2 ? -1 : 1);
                            if (index >= 0 && index < info[5]) {
                                info[4] = index;
                                Screens.onEvent(1, currentPage, selectedId);
                            }
                            break;
                        }
                        default:
                    }
                    return;
                case 8:
                    // Key 8 acts only after the cursor has finished sliding. Items and blinking
                    // items report event 0, and a check box flips slot 4 between 0 and 1 and
                    // reports event 4.
                    if (cursorArrived)
                        switch (info[0]) {
                            case 2:
                            case 5:
                                Screens.onEvent(0, currentPage, selectedId);
                                return;
                            case 3:
                                info[4] ^= 1;
                                Screens.onEvent(4, currentPage, selectedId);
                                break;
                            default:
                        }
                    break;
                default:
            }
            return;
        }

        // 上下键: 在可选子节点间移动,到头时循环
        int firstSelectable = -1,
            previous = -1;
        boolean selectNext = false,
                wrapToLast = false;
        // Walks selectable children in list order. Down takes the one after the current id, up the
        // one before. Example with selectable ids 3, 5, 7: down from 7 runs off the end and takes
        // firstSelectable, 3; up from 3 sets wrapToLast and previous ends as 7. If selectedId
        // matches no selectable child, nothing changes.
        for (int i = -1; ++i < currentItems.size();) {
            Vector child = (Vector) currentItems.elementAt(i);
            int[] childInfo = (int[]) child.elementAt(0);
            if ((childInfo[2] & 3) != 3)
                continue;
            int id = childInfo[1];
            if (firstSelectable == -1)
                firstSelectable = id;
            if (selectNext) {
                selectedId = id;
                return;
            }
            if (id == selectedId) {
                if (up) {
                    if (previous != -1) {
                        selectedId = previous;
                        return;
                    }
                    wrapToLast = true;
                } else
                    selectNext = true;
            }
            previous = id;
        }

        if (wrapToLast && previous != -1)
            selectedId = previous;

        if (selectNext && firstSelectable != -1)
            selectedId = firstSelectable;
    }

    /**
     * Rows of items, check boxes and sliders start at page slot 2 and step by slot 3; placed
     * drawings use their own position and blinking items draw at 0,0. Every visible child's
     * counter in slot 3 is stored back after each pass, even with null graphics.
     */
    private static void paintItems(Graphics graphics) {
        int i, y;
        for (y = currentInfo[2], i = -1; ++i < currentItems.size();) {
            Vector child = (Vector) currentItems.elementAt(i);
            int t, childInfo[] = (int[]) child.elementAt(0);
            if ((childInfo[2] & 1) == 0)
                continue;
            // 子节点动画计数
            t = childInfo[3];

            switch (childInfo[0]) {
            case 5:
                Vector blinkNode = (Vector) child.elementAt(1);
                // When selected, it is drawn only in even quarter-second windows of the clock,
                // flashing twice a second; otherwise it is drawn steadily.
                if ((selectedId != childInfo[1] || (System.currentTimeMillis() / 250L & 1L) == 0L))
                    paintNode(graphics, blinkNode);
                t++;
                break;

            case 2:
                Vector frameNodes[] = (Vector[]) child.elementAt(2);
                // The frame is 0 during a transition, else the counter capped at the last frame.
                // The counter climbs to info[4]-1 while selected and the cursor has arrived, and
                // falls toward 0 otherwise; with 3 frames it runs 0, 1, 2 and holds at 2.
                paintNodeAt(graphics, frameNodes[inTransition ? 0 : t >= frameNodes.length ? frameNodes.length - 1 : t], 0, y);
                paintNodeAt(graphics, (Vector) child.elementAt(1), 0, y);
                if (selectedId == childInfo[1]) {
                    if (cursorArrived) {
                        if (t < childInfo[4] - 1)
                            t++;
                    } else
                    if (t > 0)
                        t--;
                } else
                if (t > 0)
                    t--;
                y += currentInfo[3];
                break;

            case 3:
                boolean checked = childInfo[4] != 0;
                // A nonzero slot 4 picks elements 3 and 1, zero picks 4 and 2; the backing drawing
                // is painted first.
                paintNodeAt(graphics, (Vector) child.elementAt(checked ? 3 : 4), 0, y);
                paintNodeAt(graphics, (Vector) child.elementAt(checked ? 1 : 2), 0, y);
                if (selectedId == childInfo[1]) {
                    if (t < childInfo[4] - 1)
                        t++;
                } else
                if (t > 0)
                    t--;
                y += currentInfo[3];
                break;

            case 4:
                Vector bar = (Vector) child.elementAt(1);
                paintNodeAt(graphics, bar, 0, y);
                // Handle x is value * travel / (range - 1); with range 11, travel 100 and value 5
                // it is 50.
                paintNodeAt(graphics, (Vector) child.elementAt(2), (childInfo[4] * childInfo[6]) / (childInfo[5] - 1), y);
                if (selectedId == childInfo[1]) {
                    if (t < childInfo[4] - 1)
                        t++;
                } else
                if (t > 0)
                    t--;
                y += currentInfo[3];
                break;

            case 0:
                paintNodeAt(graphics, (Vector) child.elementAt(1), childInfo[4], childInfo[5]);
                break;

            case 1:
                // Skipped during a transition without storing its counter. The cursor slides from
                // the start y in slot 7 to the target y in slot 5 as the counter falls from slot 8
                // to 0.
                if (inTransition)
                    continue;

                // Target y is the first-row y plus one row spacing per selectable child listed
                // before the selected one, matching the rows the up and down keys step through.
                int targetY = currentInfo[2],
                    positionY = childInfo[5] -  ((childInfo[5] - childInfo[7]) * t) / childInfo[8];
                for (int j = -1; ++j < currentItems.size();) {
                    Vector vec = (Vector) currentItems.elementAt(j);
                    int[] vecInfo = (int[]) vec.elementAt(0);
                    if (vecInfo[1] == selectedId)
                        break;
                    if ((vecInfo[2] & 3) == 3)
                        targetY += currentInfo[3];
                }

                // A new target restarts the slide from where the cursor is drawn now. A cursor
                // hidden on the previous frame jumps instead, as cursorVisible still holds that
                // frame's value here. Example: slide length 4 from 40 to 60 draws 40, 45, 50, 55,
                // 60.
                if (childInfo[5] != targetY) {
                    t = cursorVisible ? childInfo[8] : 0;
                    childInfo[5] = targetY;
                    childInfo[7] = positionY;
                    positionY = targetY - ((targetY - positionY) * t / childInfo[8]);
                }
                cursorVisible = (selectedInfo()[2] & 4) != 0;
                if (cursorVisible)
                    paintNodeAt(graphics, (Vector) child.elementAt(1), 0, positionY);
                // True on the frame the cursor is drawn on its target; key 8 and the item frame
                // animation wait for it.
                cursorArrived = (t == 0);
                if (t > 0)
                    t--;
                break;

            default:
                break;
            }
            childInfo[3] = t;
        }
    }

    /**
     * Animated pages draw only their visible placed drawings, at slots 4 and 5; other child types
     * are ignored.
     */
    private static void paintAnimated(Graphics graphics) {
        for (int i = -1; ++i < currentItems.size();) {
            Vector vector = (Vector) currentItems.elementAt(i);
            int childInfo[] = (int[]) vector.elementAt(0);
            if ((childInfo[2] & 1) == 0 || childInfo[0] != 0)
                continue;
            paintNodeAt(graphics, (Vector) vector.elementAt(1), childInfo[4], childInfo[5]);
        }
    }



    public static final Vector newDrawing() {
        return newDrawing(0, 0);
    }

    /**
     * Header {-1, id, flags, width, height}; the -1 makes add wrap the drawing in a placed node,
     * and paintNodeAt subtracts slots 1 and 2 from the draw position. Parts follow as pairs: an
     * int[9] and the index Screens.toIndex gives for its image.
     */
    public static final Vector newDrawing(int id, int flags) {
        Vector header = new Vector(2);
        header.addElement(new int[5]);
        int[] info = (int[]) header.elementAt(0);
        info[0] = -1;
        info[1] = id;
        info[2] = flags;
        info[3] = info[4] = 0;
        return header;
    }

    /**
     * addPart marks an image-less part as kind 3; the rectangle overrides it with kind 4 and keeps
     * its color in slot 0.
     */
    public static final void addRect(Vector entry, int x, int y, int width, int height, int color) {
        int[] part = addPart(entry, null, x, y, 0, width, 0, 0, width, height);
        part[3] = 4;
        part[0] = color;
    }

    public static final void addCustom(Vector entry, int tag, int x, int y, int width, int height, int align) {
        int[] part = addPart(entry, null, x, y, align, width, 0, 0, width, height);
        part[0] = tag;
    }

    /**
     * An int[] image must end with its width and height, read from its last two slots.
     */
    public static final void addImage(Vector entry, Object image, int x, int y, int align) {
        if (image instanceof Image) {
            int width = ((Image) image).getWidth();
            addPart(entry, image, x, y, align, width, 0, 0, width, ((Image) image).getHeight());
        } else {
            int[] data = (int[]) image;
            addPart(entry, image, x, y, align, data[data.length - 2], 0, 0, data[data.length - 2], data[data.length - 1]);
        }
    }

    /**
     * Part slots: 0 color or tag, 1 and 2 aligned x and y, 3 kind, 4 width, 5 and 6 offsets into
     * RGB data, 7 and 8 drawn width and height.
     */
    private static int[] addPart(Vector entry, Object image, int x, int y, int align, int width, int pos, int rotate, int width2, int height) {
        int[] part   = new int[9];
        int[] header = (int[]) entry.elementAt(0);

        entry.addElement(part);
        entry.addElement(Screens.toIndex(image));

        // Bits 1 and 2 center horizontally and vertically, bits 8 and 32 put the right or bottom
        // edge on the point; width 10 at x 50 becomes 45 centered or 41 right-aligned.
        if ((align & 1) != 0)
            x -= width2 >> 1;
        else if ((align & 8) != 0)
            x -= width2 - 1;

        if ((align & 2) != 0)
            y -= height >> 1;
        else if ((align & 32) != 0)
            y -= height - 1;

        part[1] = x;
        part[2] = y;

        int type;

        if (image == null)
            type = 3; // Custom drawing
        else if (image instanceof Image)
            type = (width2 != ((Image) image).getWidth() || height != ((Image) image).getHeight() || (pos | rotate) != 0) ? 1 : 0; // Image fragment : Complete image
        else if (image instanceof int[])
            type = 2; // RGB data
        else
            throw new IllegalArgumentException();

        part[3] = type;
        part[4] = width;
        part[5] = pos;
        part[6] = rotate;
        part[7] = width2;
        part[8] = height;

        int x1 = 0, y1 = 0,
                x2 = 0, y2 = 0;
        // Parts sit at odd indices. The box starts at 0,0 and always includes the origin: one
        // 10x10 part at 5,5 gives 15x15.
        for (int i = entry.size() - 2; i >= 1; i -= 2) {
            // Re-calculate the size each time we add a component
            int part2[] = (int[]) entry.elementAt(i);
            int x3 = part2[1],
                y3 = part2[2],
                width3 = part2[7],
                height2 = part2[8];

            if (x3 < x1)
                x1 = x3;
            if (x3 + width3 > x2)
                x2 = x3 + width3;
            if (y3 < y1)
                y1 = y3;
            if (y3 + height2 > y2)
                y2 = y3 + height2;
        }

        header[3] = x2 - x1;
        header[4] = y2 - y1;
        return part;
    }

    private static void paintNode(Graphics graphics, Vector node) {
        paintNodeAt(graphics, node, 0, 0);
    }

    /**
     * Draws each part pair by kind: 0 a whole image, 2 RGB data with alpha from offset slot7 *
     * slot6 + slot5, 3 through Screens.paintItem with the tag, 4 a filled rectangle.
     */
    private static void paintNodeAt(Graphics graphics, Vector node, int x, int y) {
        if (graphics == null)
            return;

        int[] header = (int[]) node.elementAt(0);

        x -= header[1];
        y -= header[2];

        for (int i = -1, size = node.size(); (i += 2) < size;) {
            int[] part = (int[]) node.elementAt(i);

            switch (part[3]) {
                case 0:
                    graphics.drawImage((Image) Screens.fromIndex(node.elementAt(i + 1)), x + part[1], y + part[2], 0);
                    break;
                case 2:
                    graphics.drawRGB((int[]) Screens.fromIndex(node.elementAt(i + 1)), part[7] * part[6] + part[5], part[7], x + part[1], y + part[2], part[7], part[8], true);
                    break;
                case 3:
                    Screens.paintItem(graphics, part[0], x + part[1], y + part[2], part[7], part[8]);
                    break;
                case 4:
                    graphics.setColor(part[0]);
                    graphics.fillRect(x + part[1], y + part[2], part[7], part[8]);
                    break;
                default:
            }
        }
    }

    /**
     * Returns null when selectedId matches no child of the current page.
     */
    public static final int[] selectedInfo() {
        return itemInfo(currentPage, selectedId);
    }

    public static final int[] itemInfo(Vector node, int id) {
        Vector v = findItem(node, id);
        if (v == null)
            return null;
        return (int[]) v.elementAt(0);
    }

    /**
     * Searches from the last child back, so with duplicate ids the last one added is found; only
     * direct children are searched.
     */
    public static final Vector findItem(Vector node, int id) {
        Vector children = (Vector) node.elementAt(1);
        for (int i = children.size(); --i >= 0;) {
            Vector child = (Vector) children.elementAt(i);
            int[] childInfo = (int[]) child.elementAt(0);
            if (childInfo[1] == id)
                return child;
        }
        return null;
    }

    /**
     * A page keeps its selected id in header slot 1, which activate restores; on the current page
     * the live selection changes too.
     */
    public static final void select(Vector node, int id) {
        int[] info = (int[]) node.elementAt(0);
        info[1] = id;
        if (node == currentPage)
            selectedId = id;
    }

    /**
     * Only type 2 items match, and only the first one. Clearing bit 1 hides the item and also
     * drops it from selection, which needs bits 1 and 2.
     */
    public static final void setEnabled(Vector node, int id, boolean enabled) {
        Vector children = (Vector) node.elementAt(1);
        for (int i = -1; ++i < children.size();) {
            Vector child = (Vector) children.elementAt(i);
            int[] childInfo = (int[]) child.elementAt(0);
            if (childInfo[0] == 2 && childInfo[1] == id) {
                childInfo[2] &= ~1;
                if (enabled)
                    childInfo[2] |= 1;
                return;
            }
        }
    }

    public static final void setFlag(Vector node, int flag, boolean set) {
        int[] info = (int[]) node.elementAt(0);
        if (set)
            info[2] |= flag;
        else
            info[2] &= ~flag;
    }

    /**
     * Slot 4 is the slider value, check box state or item frame count; an id without a child
     * throws NullPointerException, since itemInfo returns null.
     */
    public static final void setValue(Vector node, int id, int value) {
        itemInfo(node, id)[4] = value;
    }

    public static final int getValue(Vector node, int id) {
        return itemInfo(node, id)[4];
    }

    public static final void setChecked(Vector node, int id, boolean checked) {
        itemInfo(node, id)[4] = checked ? 1 : 0;
    }

    public static final boolean isChecked(Vector node, int id) {
        return itemInfo(node, id)[4] != 0;
    }

    /**
     * The mode stays set for later show(node) calls.
     */
    public static final void show(Vector node, int transition) {
        transitionMode = transition;
        show(node);
    }

    /**
     * Saves the live selection into an outgoing item page so it comes back when the page is shown
     * again. A null node drops the page and fade buffers and sets no frames; otherwise resources
     * are loaded once the canvas is ready, and a loading failure exits the app.
     */
    public static final void show(Vector node) {
        if (currentPage != null) {
            int[] info = (int[]) currentPage.elementAt(0);
            if (pageType == 0)
                info[1] = selectedId;
        }

        if ((nextPage = node) == null) {
            currentItems = null;
            fadeImage = null;
            fadeGraphics = null;
            currentPage = null;
            fadeShades = null;
            return;
        } else
            Resources.collectGarbage();

        if (SlotMachineCanvas.ready) {
            try {
                Screens.loadResources();
            } catch (Exception ex) {
                App.exit();
            }
        }

        SlotMachineCanvas.instance.setScreen(23);

        if (node != null)
            switch (transitionMode) {
                // Mode 0 gives 2 frames when replacing a different page and 1 otherwise; mode 1
                // gives 14 (fade out and in) or 7 (fade in only); mode 2 gives 1. Other modes
                // leave the count unchanged.
                case 0: transitionFrames = currentPage != null && node != currentPage ? 2 : 1; break;
                case 1: transitionFrames = currentPage != null && node != currentPage ? 7 * 2 : 7; break;
                case 2: transitionFrames = 1;
            }
    }

    /**
     * The drawing-free paint lets the cursor take the selected row as its target; the counters are
     * then zeroed, so the cursor appears there at once instead of sliding and items start at frame
     * 0.
     */
    private static void activate() {
        currentInfo = (int[]) (currentPage = nextPage).elementAt(0);
        nextPage = null;
        switch (pageType = currentInfo[0]) {
            case 0:
                selectedId = currentInfo[1];
        }

        currentItems = (Vector) currentPage.elementAt(1);
        paintActive(null);

        for (int i = currentItems.size(); --i >= 0;)
            ((int[]) ((Vector) currentItems.elementAt(i)).elementAt(0))[3] = 0;

        Resources.collectGarbage();
    }

    /**
     * The flags value lands in header slot 2, which paintItems uses as the y of the first row and
     * the cursor as its base.
     */
    public static final Vector newPage(int flags, int rowSpacing) {
        Vector page = newPage(true);
        int[] pageInfo = (int[]) page.elementAt(0);
        pageInfo[2] = flags;
        pageInfo[3] = rowSpacing;
        return page;
    }

    /**
     * Slots 4 and 5 hold the up and down keys: 1 and 6 for a linear page, 2 and 5 otherwise.
     */
    public static final Vector newPage(boolean linear) {
        Vector list = new Vector(2);
        list.setSize(2);
        int[] info = new int[6];
        info[0] = 0;
        info[4] = linear ? 1 : 2;
        info[5] = linear ? 6 : 5;
        list.setElementAt(info, 0);
        list.setElementAt(new Vector(), 1);
        return list;
    }

    /**
     * A group is an animated page (type 1) with a one-slot header: it has no selection, and paint
     * shows only its placed drawings.
     */
    public static final Vector newGroup() {
        Vector group = new Vector();
        group.setSize(2);
        int[] info = new int[1];
        info[0] = 1;
        group.setElementAt(info, 0);
        group.setElementAt(new Vector(), 1);
        return group;
    }

    /**
     * A bare drawing (type -1) is wrapped at 0,0, so every child carries a typed header.
     */
    public static final void add(Vector group, Vector child) {
        Vector children = (Vector) group.elementAt(1);
        children.addElement((((int[]) child.elementAt(0))[0] == -1) ? placeAt(child, 0, 0) : child);
    }

    private static Vector newNode(int type, int id) {
        Vector node = new Vector(2);
        node.addElement(new int[SIZES[type]]);
        int[] part = (int[]) node.elementAt(0);
        part[0] = type;
        part[1] = id;
        part[2] = SIZES[6 + type];
        return node;
    }

    /**
     * Slots 4 and 5 hold the position; id -1 keeps the wrapper from matching a selection.
     */
    public static final Vector placeAt(Vector child, int tx, int ty) {
        Vector wrapper = newNode(0, -1);
        int[] info = (int[]) wrapper.elementAt(0);
        info[4] = tx;
        info[5] = ty;
        wrapper.addElement(child);
        return wrapper;
    }

    /**
     * Slot 4 holds the frame count, which caps the highlight counter.
     */
    public static final Vector newItem(int id, Vector image, Vector frames[]) {
        Vector entry = newNode(2, id);
        int[] info = (int[]) entry.elementAt(0);
        info[4] = frames.length;
        entry.addElement(image);
        entry.addElement(frames);
        return entry;
    }

    /**
     * A new check box starts checked, as slot 4 is 1.
     */
    public static final Vector newCheckBox(int id, Vector on, Vector off, Vector enabled, Vector disabled) {
        Vector entry = newNode(3, id);
        int[] info = (int[]) entry.elementAt(0);
        info[4] = 1;
        entry.addElement(on);
        entry.addElement(off);
        entry.addElement(enabled);
        entry.addElement(disabled);
        return entry;
    }

    /**
     * Slot 5 is the number of positions and slot 6 the handle travel in pixels; the value starts
     * at 0.
     */
    public static final Vector newSlider(int id, int range, Vector bar, Vector handle, int size) {
        Vector entry = newNode(4, id);
        int[] info = (int[]) entry.elementAt(0);
        info[5] = range;
        info[6] = size;
        entry.addElement(bar);
        entry.addElement(handle);
        return entry;
    }

    /**
     * Slot 8 is the slide length in frames, which the cursor position divides by.
     */
    public static final Vector newCursor(Vector child, int time) {
        Vector entry = newNode(1, -1);
        int[] info = (int[]) entry.elementAt(0);
        info[8] = time;
        entry.addElement(child);
        return entry;
    }

    public static final Vector newBlinkingItem(Vector child, int id) {
        Vector entry = newNode(5, id);
        entry.addElement(child);
        return entry;
    }

}
