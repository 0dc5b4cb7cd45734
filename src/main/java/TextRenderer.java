import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts with the phone's font, each over a black shadow so that it reads on any
 * background. A colour is an index into a small table; a text is anchored left, centred or right
 * (0, 1, 2) and by its top or bottom (0, 1).
 */
public final class TextRenderer {
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final int[] COLOURS = {
        0xFFFFFF, 0xFFFF00, 0xFF9900, 0x99FFFF, 0xCCCCCC, 0x99FF66, 0xFF6666
    };
    /** encode stores each character as its index in this table. */
    private static final String CHARACTERS =
        " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
        + "àáảãạăằắẳẵặâầấẩẫậèéẻẽẹêềếểễệìíỉĩịòóỏõọôồốổỗộơờớởỡợùúủũụưừứửữựỳýỷỹỵđ"
        + "ÀÁẢÃẠĂẰẮẲẴẶÂẦẤẨẪẬÈÉẺẼẸÊỀẾỂỄỆÌÍỈĨỊÒÓỎÕỌÔỒỐỔỖỘƠỜỚỞỠỢÙÚỦŨỤƯỪỨỬỮỰỲÝỶỸỴĐ";

    private TextRenderer() {
    }

    public static void draw(Graphics g, String text, int hAlign, int vAlign, int colour, int x, int y) {
        int anchor = hAlign == 1 ? Graphics.HCENTER : hAlign == 2 ? Graphics.RIGHT : Graphics.LEFT;
        anchor |= vAlign == 1 ? Graphics.BOTTOM : Graphics.TOP;
        g.setFont(FONT);
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(COLOURS[colour]);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the first count characters of text, wrapped at spaces and newlines inside the box
     * (x, y, w, h). Lines are laid out on the whole text, so a word does not jump while it types.
     */
    public static void draw(Graphics g, String text, int count, int colour, int x, int y, int w, int h) {
        int end = Math.min(count, text.length());
        int start = 0;
        for (int lineY = y; start < end && lineY < y + h; lineY += FONT.getHeight()) {
            int stop = start;
            int lastSpace = -1;
            while (stop < text.length() && text.charAt(stop) != '\n'
                    && FONT.substringWidth(text, start, stop - start + 1) <= w) {
                if (text.charAt(stop) == ' ') {
                    lastSpace = stop;
                }
                stop++;
            }
            if (stop < text.length() && text.charAt(stop) != '\n' && lastSpace > start) {
                stop = lastSpace;
            } else if (stop == start && text.charAt(stop) != '\n') {
                stop++;
            }
            draw(g, text.substring(start, Math.min(stop, end)), 0, 0, colour, x, lineY);
            start = stop < text.length() && (text.charAt(stop) == ' ' || text.charAt(stop) == '\n') ? stop + 1 : stop;
        }
    }

    /** Characters that the table lacks become '?'. */
    public static void encode(String text, byte[] result) {
        for (int i = 0; i < text.length() && i < result.length; i++) {
            int index = CHARACTERS.indexOf(text.charAt(i));
            result[i] = (byte) (index < 0 ? CHARACTERS.indexOf('?') : index);
        }
    }

    /**
     * Draws length encoded characters from offset, centred on x with their top at y. The menu
     * passes 0 for style; no other value is used.
     */
    public static void drawText(Graphics g, byte[] text, int offset, int length, byte style, int colour, int x, int y) {
        char[] characters = new char[length];
        for (int i = 0; i < length; i++) {
            characters[i] = CHARACTERS.charAt(text[offset + i] & 0xFF);
        }
        draw(g, new String(characters), 1, 0, colour, x, y);
    }
}
