/**
 * Lamp animation tables of the machine's top bar, read by SlotMachineCanvas.drawLamps.
 */
public interface GameTables {
    /**
     * Per pose, entries of {lamp, or -1 for all lamps; frames after the previous entry; state}.
     * State 1 lights the lamp, 2 darkens it. Poses: 0, 3, 4 idle, 1 and 5 wins, 2 no key for 5 s.
     */
    int[][][] animations = {
        {{-1, 0, 1}, {-1, 4, 2}},
        {{-1, 0, 2}, {0, 1, 1}, {1, 1, 1}, {2, 1, 1}, {3, 1, 1}, {4, 1, 1}, {5, 1, 1}, {6, 1, 1}, {7, 1, 1}, {8, 1, 1}, {9, 1, 1}, {10, 1, 1}},
        {{-1, 0, 2}, {0, 0, 1}, {0, 2, 2}, {1, 0, 1}, {1, 2, 2}, {2, 0, 1}, {2, 2, 2}, {3, 0, 1}, {3, 2, 2}, {4, 0, 1}, {4, 2, 2}, {5, 0, 1},
            {5, 2, 2}, {6, 0, 1}, {6, 2, 2}, {7, 0, 1}, {7, 2, 2}, {8, 0, 1}, {8, 2, 2}, {9, 0, 1}, {9, 2, 2}, {10, 0, 1}},
        {{-1, 0, 2}, {0, 0, 1}, {2, 0, 1}, {4, 0, 1}, {6, 0, 1}, {8, 0, 1}, {10, 0, 1},
            {-1, 4, 2}, {1, 0, 1}, {3, 0, 1}, {5, 0, 1}, {7, 0, 1}, {9, 0, 1}},
        {{-1, 0, 1}},
        {{-1, 0, 2}, {10, 1, 1}, {9, 1, 1}, {8, 1, 1}, {7, 1, 1}, {6, 1, 1}, {5, 1, 1}, {4, 1, 1}, {3, 1, 1}, {2, 1, 1}, {1, 1, 1}, {0, 1, 1}}
    };

    /**
     * Cycle length of each pose in frames, longer than the sum of its durations so that every
     * entry is reached.
     */
    int[] animationLengths = {8, 12, 22, 8, 1, 12};

    /**
     * Per lamp, clip rectangles {x, y, width, height} relative to (22, 1) inside the lamp images.
     */
    int[][][] lampAreas = {
        {{0, 0, 10, 10}}, {{12, 0, 10, 10}}, {{24, 0, 10, 10}}, {{36, 0, 10, 10}}, {{48, 0, 10, 10}}, {{60, 0, 10, 10}},
        {{72, 0, 10, 10}}, {{84, 0, 10, 10}}, {{96, 0, 10, 10}}, {{108, 0, 10, 10}}, {{120, 0, 10, 10}}
    };
}
