import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class a {

    // 各节点类型的信息长度(0-5)与默认标志(6-11)
    private static final int[] SIZES = {6, 9, 5, 5, 7, 4, 1, 1, 7, 7, 7, 3};

    // 当前页面
    public static Vector Exceptions;
    // 待载入的页面
    public static Vector V;
    // 页面主类型
    public static int    I;
    // 页面信息
    public static int[]  V_2;
    // 页面子节点
    public static Vector I_2;
    // 当前选中的子节点编号
    public static int Z_2;
    // 光标是否可见
    public static boolean Exceptions_2;
    // 光标移动已结束
    public static boolean V_3;
    // 过度模式,1不使用
    public static boolean I_3;
    // 过度模式 0合并,1变黑,2直接显示
    public static int B;
    // 过渡画面快照
    public static Image Z_3;
    // 过度模块使用
    public static Graphics V_4;
    // 过渡模式,有1使用
    public static int[]  I_4;
    // 过渡剩余帧数
    public static int C;

    private static void prepareFade() {
        if (B == 1) {
            if (V_4 == null)
                V_4 = (Z_3 = Image.createImage(176, 220)).getGraphics();
            paintActive(V_4);
            if (I_4 == null) {
                I_4 = new int[7 * 16 * 176];
                for (int level = 7; level-- > 0;)
                    for (int pixel = 16 * 176; pixel-- > 0;)
                        I_4[pixel + 16 * 176 * (6 - level)] = ((level + 1) * 255 / 7) << 24;
            }
        }
    }

    public static final void Code(Graphics graphics) {
        if (C > 0 || V != null) {
            switch (B) {
                case 0: {
                    I_3 = (--C > 0);

                    if (!I_3)
                        activate(); // 激活

                    paintActive(graphics);
                    break;
                }
                case 1: {
                    if (C == 14)
                        prepareFade();
                    int step = 7 - (--C);
                    if (C == 6) {
                        activate();
                        prepareFade();
                    }
                    drawFadeFrame(graphics, (step < 0 ? -1 : 1) * step);
                    break;
                }
                case 2: {
                    activate();
                    C = 0;
                    paintActive(graphics);
                    break;
                }
                default:
            }
            if (I == 1 && C == 0)
                Screens.onEvent(5, Exceptions, -1);
        } else {
            Screens.tick(Exceptions);
            paintActive(graphics);
        }
    }

    private static void drawFadeFrame(Graphics graphics, int step) {
        graphics.drawImage(Z_3, 0, 0, 0);
        if (step < 7)
            for (int y = 0; y < 220; y += 16)
                graphics.drawRGB(I_4, (step * (16 * 176)), 176, 0, y, 176, Math.min(16, 220 - y), true);
    }

    private static void paintActive(Graphics graphics) {
        if (Exceptions != null)
            switch (I) {
                case 0:  paintItems(graphics);    break;
                case 1:  paintAnimated(graphics); break;
                default:
            }
    }


    public static final void Code(int key) {
        if (C == 0)
            if (key == 13) {
                Screens.onEvent(3, Exceptions, Z_2);
            } else
                switch (I) {
                    case 1: Screens.onEvent(2, Exceptions, -1); break;
                    case 0: handleKey(key);
                    default:
                }
    }

    private static void handleKey(int key) {
        int[] info = Code_2();
        boolean up = key == V_2[4];

        if (!up && key != V_2[5]) {
            switch (key) {
                case 2:
                case 5:
                    switch (info[0]) {
                        case 4: {
                            int index = info[4] + (key == 2 ? -1 : 1);
                            if (index >= 0 && index < info[5]) {
                                info[4] = index;
                                Screens.onEvent(1, Exceptions, Z_2);
                            }
                            break;
                        }
                        default:
                    }
                    return;
                case 8:
                    if (V_3)
                        switch (info[0]) {
                            case 2:
                            case 5:
                                Screens.onEvent(0, Exceptions, Z_2);
                                return;
                            case 3:
                                info[4] ^= 1;
                                Screens.onEvent(4, Exceptions, Z_2);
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
        for (int i = -1; ++i < I_2.size();) {
            Vector child = (Vector) I_2.elementAt(i);
            int[] childInfo = (int[]) child.elementAt(0);
            if ((childInfo[2] & 3) != 3)
                continue;
            int id = childInfo[1];
            if (firstSelectable == -1)
                firstSelectable = id;
            if (selectNext) {
                Z_2 = id;
                return;
            }
            if (id == Z_2) {
                if (up) {
                    if (previous != -1) {
                        Z_2 = previous;
                        return;
                    }
                    wrapToLast = true;
                } else
                    selectNext = true;
            }
            previous = id;
        }

        if (wrapToLast && previous != -1)
            Z_2 = previous;

        if (selectNext && firstSelectable != -1)
            Z_2 = firstSelectable;
    }

    private static void paintItems(Graphics graphics) {
        int i, y;
        for (y = V_2[2], i = -1; ++i < I_2.size();) {
            Vector child = (Vector) I_2.elementAt(i);
            int t, childInfo[] = (int[]) child.elementAt(0);
            if ((childInfo[2] & 1) == 0)
                continue;
            // 子节点动画计数
            t = childInfo[3];

            switch (childInfo[0]) {
            case 5: // '\005'
                Vector blinkNode = (Vector) child.elementAt(1);
                if ((Z_2 != childInfo[1] || (System.currentTimeMillis() / 250L & 1L) == 0L))
                    paintNode(graphics, blinkNode);
                t++;
                break;

            case 2: // '\002'
                Vector frameNodes[] = (Vector[]) child.elementAt(2);
                paintNodeAt(graphics, frameNodes[I_3 ? 0 : t >= frameNodes.length ? frameNodes.length - 1 : t], 0, y);
                paintNodeAt(graphics, (Vector) child.elementAt(1), 0, y);
                if (Z_2 == childInfo[1]) {
                    if (V_3) {
                        if (t < childInfo[4] - 1)
                            t++;
                    } else
                    if (t > 0)
                        t--;
                } else
                if (t > 0)
                    t--;
                y += V_2[3];
                break;

            case 3: // '\003'
                boolean checked = childInfo[4] != 0;
                paintNodeAt(graphics, (Vector) child.elementAt(checked ? 3 : 4), 0, y);
                paintNodeAt(graphics, (Vector) child.elementAt(checked ? 1 : 2), 0, y);
                if (Z_2 == childInfo[1]) {
                    if (t < childInfo[4] - 1)
                        t++;
                } else
                if (t > 0)
                    t--;
                y += V_2[3];
                break;

            case 4: // '\004'
                Vector bar = (Vector) child.elementAt(1);
                paintNodeAt(graphics, bar, 0, y);
                paintNodeAt(graphics, (Vector) child.elementAt(2), (childInfo[4] * childInfo[6]) / (childInfo[5] - 1), y);
                if (Z_2 == childInfo[1]) {
                    if (t < childInfo[4] - 1)
                        t++;
                } else
                if (t > 0)
                    t--;
                y += V_2[3];
                break;

            case 0: // '\0'
                paintNodeAt(graphics, (Vector) child.elementAt(1), childInfo[4], childInfo[5]);
                break;

            case 1: // '\001'
                if (I_3)
                    continue;

                int targetY = V_2[2],
                    positionY = childInfo[5] -  ((childInfo[5] - childInfo[7]) * t) / childInfo[8];
                for (int j = -1; ++j < I_2.size();) {
                    Vector vec = (Vector) I_2.elementAt(j);
                    int[] vecInfo = (int[]) vec.elementAt(0);
                    if (vecInfo[1] == Z_2)
                        break;
                    if ((vecInfo[2] & 3) == 3)
                        targetY += V_2[3];
                }

                if (childInfo[5] != targetY) {
                    t = Exceptions_2 ? childInfo[8] : 0;
                    childInfo[5] = targetY;
                    childInfo[7] = positionY;
                    positionY = targetY - ((targetY - positionY) * t / childInfo[8]);
                }
                Exceptions_2 = (Code_2()[2] & 4) != 0;
                if (Exceptions_2)
                    paintNodeAt(graphics, (Vector) child.elementAt(1), 0, positionY);
                V_3 = (t == 0);
                if (t > 0)
                    t--;
                break;

            default:
                break;
            }
            childInfo[3] = t;
        }
    }

    private static void paintAnimated(Graphics graphics) {
        for (int i = -1; ++i < I_2.size();) {
            Vector vector = (Vector) I_2.elementAt(i);
            int childInfo[] = (int[]) vector.elementAt(0);
            if ((childInfo[2] & 1) == 0 || childInfo[0] != 0)
                continue;
            paintNodeAt(graphics, (Vector) vector.elementAt(1), childInfo[4], childInfo[5]);
        }
    }



    public static final Vector Code() {
        return Code(0, 0);
    }

    public static final Vector Code(int id, int flags) {
        Vector header = new Vector(2);
        header.addElement(new int[5]);
        int[] info = (int[]) header.elementAt(0);
        info[0] = -1;
        info[1] = id;
        info[2] = flags;
        info[3] = info[4] = 0;
        return header;
    }

    public static final void Code(Vector entry, int x, int y, int width, int height, int color) {
        int[] part = addPart(entry, null, x, y, 0, width, 0, 0, width, height);
        part[3] = 4;
        part[0] = color;
    }

    public static final void Code(Vector entry, int tag, int x, int y, int width, int height, int align) {
        int[] part = addPart(entry, null, x, y, align, width, 0, 0, width, height);
        part[0] = tag;
    }

    public static final void Code(Vector entry, Object image, int x, int y, int align) {
        if (image instanceof Image) {
            int width = ((Image) image).getWidth();
            addPart(entry, image, x, y, align, width, 0, 0, width, ((Image) image).getHeight());
        } else {
            int[] data = (int[]) image;
            addPart(entry, image, x, y, align, data[data.length - 2], 0, 0, data[data.length - 2], data[data.length - 1]);
        }
    }

    private static int[] addPart(Vector entry, Object image, int x, int y, int align, int width, int pos, int rotate, int width2, int height) {
        int[] part   = new int[9];
        int[] header = (int[]) entry.elementAt(0);

        entry.addElement(part);
        entry.addElement(Screens.toIndex(image));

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

    public static final int[] Code_2() {
        return Code(Exceptions, Z_2);
    }

    public static final int[] Code(Vector node, int id) {
        Vector v = Code_3(node, id);
        if (v == null)
            return null;
        return (int[]) v.elementAt(0);
    }

    public static final Vector Code_3(Vector node, int id) {
        Vector children = (Vector) node.elementAt(1);
        for (int i = children.size(); --i >= 0;) {
            Vector child = (Vector) children.elementAt(i);
            int[] childInfo = (int[]) child.elementAt(0);
            if (childInfo[1] == id)
                return child;
        }
        return null;
    }

    public static final void Code_4(Vector node, int id) {
        int[] info = (int[]) node.elementAt(0);
        info[1] = id;
        if (node == Exceptions)
            Z_2 = id;
    }

    public static final void Code(Vector node, int id, boolean enabled) {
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

    public static final void Exceptions(Vector node, int flag, boolean set) {
        int[] info = (int[]) node.elementAt(0);
        if (set)
            info[2] |= flag;
        else
            info[2] &= ~flag;
    }

    public static final void Code(Vector node, int id, int value) {
        Code(node, id)[4] = value;
    }

    public static final int Code_5(Vector node, int id) {
        return Code(node, id)[4];
    }

    public static final void V(Vector node, int id, boolean checked) {
        Code(node, id)[4] = checked ? 1 : 0;
    }

    public static final boolean Code_6(Vector node, int id) {
        return Code(node, id)[4] != 0;
    }

    public static final void Exceptions(Vector node, int transition) {
        B = transition;
        Exceptions(node);
    }

    public static final void Exceptions(Vector node) {
        if (Exceptions != null) {
            int[] info = (int[]) Exceptions.elementAt(0);
            if (I == 0)
                info[1] = Z_2;
        }

        if ((V = node) == null) {
            I_2 = null;
            Z_3 = null;
            V_4 = null;
            Exceptions = null;
            I_4 = null;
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
            switch (B) {
                case 0: C = Exceptions != null && node != Exceptions ? 2 : 1; break;
                case 1: C = Exceptions != null && node != Exceptions ? 7 * 2 : 7; break;
                case 2: C = 1;
            }
    }

    private static void activate() {
        V_2 = (int[]) (Exceptions = V).elementAt(0);
        V = null;
        switch (I = V_2[0]) {
            case 0:
                Z_2 = V_2[1];
        }

        I_2 = (Vector) Exceptions.elementAt(1);
        paintActive(null);

        for (int i = I_2.size(); --i >= 0;)
            ((int[]) ((Vector) I_2.elementAt(i)).elementAt(0))[3] = 0;

        Resources.collectGarbage();
    }

    public static final Vector Exceptions(int flags, int rowSpacing) {
        Vector page = Code(true);
        int[] pageInfo = (int[]) page.elementAt(0);
        pageInfo[2] = flags;
        pageInfo[3] = rowSpacing;
        return page;
    }

    public static final Vector Code(boolean linear) {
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

    public static final Vector Exceptions() {
        Vector group = new Vector();
        group.setSize(2);
        int[] info = new int[1];
        info[0] = 1;
        group.setElementAt(info, 0);
        group.setElementAt(new Vector(), 1);
        return group;
    }

    public static final void Code(Vector group, Vector child) {
        Vector children = (Vector) group.elementAt(1);
        children.addElement((((int[]) child.elementAt(0))[0] == -1) ? Code_7(child, 0, 0) : child);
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

    public static final Vector Code_7(Vector child, int tx, int ty) {
        Vector wrapper = newNode(0, -1);
        int[] info = (int[]) wrapper.elementAt(0);
        info[4] = tx;
        info[5] = ty;
        wrapper.addElement(child);
        return wrapper;
    }

    public static final Vector Code(int id, Vector image, Vector frames[]) {
        Vector entry = newNode(2, id);
        int[] info = (int[]) entry.elementAt(0);
        info[4] = frames.length;
        entry.addElement(image);
        entry.addElement(frames);
        return entry;
    }

    public static final Vector Code(int id, Vector on, Vector off, Vector enabled, Vector disabled) {
        Vector entry = newNode(3, id);
        int[] info = (int[]) entry.elementAt(0);
        info[4] = 1;
        entry.addElement(on);
        entry.addElement(off);
        entry.addElement(enabled);
        entry.addElement(disabled);
        return entry;
    }

    public static final Vector Code(int id, int range, Vector bar, Vector handle, int size) {
        Vector entry = newNode(4, id);
        int[] info = (int[]) entry.elementAt(0);
        info[5] = range;
        info[6] = size;
        entry.addElement(bar);
        entry.addElement(handle);
        return entry;
    }

    public static final Vector Exceptions_2(Vector child, int time) {
        Vector entry = newNode(1, -1);
        int[] info = (int[]) entry.elementAt(0);
        info[8] = time;
        entry.addElement(child);
        return entry;
    }

    public static final Vector V(Vector child, int id) {
        Vector entry = newNode(5, id);
        entry.addElement(child);
        return entry;
    }

}
