package com.dornevia.comdex.gatt.comdex;

/**
 * Fixed command frames, each a single shared array instance. final fixes only the reference, and
 * the room and free focus fields are not final at all. Writing an element or reassigning a field
 * therefore changes the frame for every later sender. Callers that need a modified frame should
 * work on a copy.
 */
public class ComDexValues {

    /**
     * Volume up command.
     */
    public static final byte[] VOL_UP_CMD = new byte[]{(byte) 0xA2, 0x00, 0x02, (byte) 0x80, 0x00, 0x27, 0x76, 0x7F};

    /**
     * Volume down command.
     */
    public static final byte[] VOL_DW_CMD = new byte[]{(byte) 0xA2, 0x00, 0x02, (byte) 0x80, 0x00, 0x28, 0x76, 0x70};

    /**
     * Switches to the next program.
     */
    public static final byte[] NEXT_PROGRAM = new byte[]{(byte) 0xA2, 0x00, 0x02, (byte) 0x80, 0x00, 0x29, 0x76, 0x71};

    /**
     * Changes the program mode.
     */
    public static final byte[] CHANGE_PROGRAM_MODE = new byte[]{(byte) 0xA2, 0x00, 0x02, (byte) 0x80, 0x00, 0x2A, 0x76, 0x72};

    /**
     * Enables the room program.
     */
    public static byte[] ROOM_ON =
            new byte[]{(byte) 0xA2, 0x01, 0x40, (byte) 0xA8, 0x20, 0x11, 0x00, 0x0A, 0x08, 0x00, 0x04, 0x00, 0x16, 0x64, (byte) 0x8D};

    /**
     * Sets free focus to omni-directional.
     */
    public static byte[] FREE_FOCUS_OMNI =
            new byte[]{(byte) 0xA2, 0x01, 0x40, (byte) 0xA8, 0x20, 0x11, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 0x13, 0x64, (byte) 0x86};

    /**
     * Sets free focus to the front.
     */
    public static byte[] FREE_FOCUS_FRONT =
            new byte[]{(byte) 0xA2, 0x01, 0x40, (byte) 0xA8, 0x20, 0x11, 0x00, 0x10, 0x00, 0x00, 0x0C, 0x10, 0x13, 0x1B, 0x43};

    /**
     * Sets free focus to the rear.
     */
    public static byte[] FREE_FOCUS_REAR =
            new byte[]{(byte) 0xA2, 0x01, 0x40, (byte) 0xA8, 0x20, 0x11, 0x00, 0x10, 0x00, 0x00, 0x0D, 0x10, 0x13, (byte) 0xA1, (byte) 0xEE};

    /**
     * Sets free focus to the left.
     */
    public static byte[] FREE_FOCUS_LEFT =
            new byte[]{(byte) 0xA2, 0x01, 0x40, (byte) 0xA8, 0x20, 0x11, 0x00, 0x10, 0x00, 0x00, 0x0E, 0x10, 0x13, (byte) 0xD4, (byte) 0xB4};

    /**
     * Sets free focus to the right.
     */
    public static byte[] FREE_FOCUS_RIGHT =
            new byte[]{(byte) 0xA2, 0x01, 0x40, (byte) 0xA8, 0x20, 0x11, 0x00, 0x10, 0x00, 0x00, 0x0F, 0x10, 0x13, 0x6E, 0x19};

}
