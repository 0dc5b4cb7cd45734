/*
 * Reads bundled resources: images through Image.createImage, and text files whose decimal numbers
 * fill int or byte arrays. Both number readers use readResourceText, which copies a file byte by
 * byte into a buffer and appends "!" so that a number at the end of the file is still closed by a
 * non-digit. An IOException while reading is treated as the text "!", which leaves the target
 * array unchanged.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static int soundLevel = 0;

    private static StringBuffer readResourceText(String path) throws IOException {
        StringBuffer content = new StringBuffer();
        // Each byte becomes one char, so only single-byte characters come through unchanged.
        InputStream inputStream = MaiAnTiem.sunnetflash.getClass().getResourceAsStream(path);
        int ch;       
        while((( ch = inputStream.read()) ) != -1){
        	content.append((char)ch);
        }
        inputStream.close();
        content.append("!");
        Runtime.getRuntime().gc();
        return content;
    }
    
    /**
     * Logs and returns null when the image cannot be loaded, so callers must check the result.
     */
    public static Image loadImage(String filename) {
        Image image;
        try {
            image = Image.createImage(filename);
        } catch (IOException e) {
            System.err.println(new StringBuffer().append("CannotloadImage:").append(filename).toString());
            return null;
        }
        return image;
    }
    
    public static void readIntList(String filename, int[] result) {
        int index = 0;
        int listLength = result.length;
        StringBuffer text;
        try {
            text = readResourceText(filename);
        } catch (IOException e) {
            text = new StringBuffer("!");
        }
        // current is -1 while no number is in progress, and any non-digit stores the pending
        // number; "12,3!" fills 12 and then 3. Signs are not read, so "-5" gives 5, numbers past
        // result's length are ignored, and unfilled slots keep their old values.
        int current = -1;
        for (int i = 0; i < text.length() && index < listLength; i++) {
            char ch = text.charAt(i);
            if (ch <= '9' && ch >= '0') {
                if (current == -1) {
                    current = 0;
                }
                current = current * 10 + Integer.parseInt(new StringBuffer().append("").append(ch).toString());
                continue;
            }
            if (current != -1) {
                result[index] = current;
                current = -1;
                index++;
            }
        }
    }
    
    public static void setSoundLevel(int level) {
    	soundLevel = level;
    }
    
    /**
     * Fills result row by row from cell part * 880. For example, width 40 and part 1 start at row
     * 22, column 0. Numbers must fit 0..127 because acc is a byte.
     */
    public static void readByteTable(String path, byte[][] result, int part) {
        int startIndex = part * 880;
        int width = result[0].length;
        int height = result.length;
        int col = startIndex % result[0].length;
        int row = startIndex / result[0].length;
        StringBuffer rawData;
        try {
            rawData = readResourceText(path);
        } catch (IOException e) {
            rawData = new StringBuffer("!");
        }
        // -1 means no number is in progress, in the same way current does in readIntList.
        byte acc = -1;
        for (int i = 0; i < rawData.length(); i++) {
            char ch = rawData.charAt(i);
            if (ch > '9' || ch < '0') {
                if (acc != -1) {
                    // Reading stops once the table is full, so any further numbers are dropped.
                    if (col >= width || row >= height) {
                        return;
                    }
                    result[row][col] = acc;
                    acc = -1;
                    col++;
                    if (col >= width) {
                        row++;
                        col = 0;
                    }
                    continue;
                }
                continue;
            }
            if (acc == -1) {
                acc = 0;
            }
            acc = (byte) (acc * 10 + Byte.parseByte(new StringBuffer().append("").append(ch).toString()));
        }
    }
}
