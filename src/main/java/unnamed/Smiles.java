package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Smiles {

    private static Smiles instance;

    private Hashtable codes = new Hashtable();

    private Vector entries = new Vector();

    private Vector names = new Vector();

    private static int maxWidth;
    private static int maxHeight;

    private Smiles(String resourcePath) {
        InputStream input = getClass().getResourceAsStream(resourcePath);
        String content = DeviceUtil.readUtf8Stream(input);
        String[] lines = DeviceUtil.splitString(content, "\r\n");

        // each smile takes seven lines: five for the smile, its tab-separated codes, its name
        for (int i = 0; i < lines.length; i += 7) {
            Smile smile = new Smile(lines[i], lines[i + 1], lines[i + 2], lines[i + 3], lines[i + 4]);
            String[] codes = DeviceUtil.splitString(lines[i + 5].trim(), "\t");

            for (int j = 0; j < codes.length; j++) {
                this.codes.put(codes[j], smile);
            }

            entries.addElement(smile);
            names.addElement(lines[i + 6]);
            maxWidth = Math.max(maxWidth, smile.getWidth());
            maxHeight = Math.max(maxHeight, smile.getHeight());
        }
    }

    public static void loadSmiles() {
        boolean motorola = AppConfig.phoneBrand == 1 || AppConfig.phoneBrand == 2;

        if (!motorola && Runtime.getRuntime().totalMemory() >= 600 * 1024) {
            instance = new Smiles("/smiles/smiles.txt");
        } else {
            instance = new Smiles("/smiles/smiles_small.txt");
        }
    }

    public static void draw(Graphics g, int index, int x, int y) {
        if (instance != null && index >= 0 && index < count()) {
            Smile smile = (Smile) instance.entries.elementAt(index);
            smile.draw(g, x, y);
        }
    }

    public static String getCodeAt(int index) {
        Smile targetSmile = (Smile) instance.entries.elementAt(index);
        Enumeration keys = instance.codes.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();

            if (instance.codes.get(key) == targetSmile) {
                return key;
            }
        }

        return "";
    }

    public static String getName(int index) {
        return (String) instance.names.elementAt(index);
    }

    public static int count() {
        if (instance != null) {
            return instance.entries.size();
        }

        return 0;
    }

    public static int getWidthAt(int index) {
        boolean inBounds = instance != null && index >= 0 && index <= count() - 1;

        if (inBounds) {
            Smile smile = (Smile) instance.entries.elementAt(index);
            return smile.getWidth();
        }

        return 0;
    }

    public static int getHeightAt(int index) {
        boolean inBounds = instance != null && index >= 0 && index <= count() - 1;

        if (inBounds) {
            Smile smile = (Smile) instance.entries.elementAt(index);
            return smile.getHeight();
        }

        return 0;
    }

    public static int getMaxWidth() {
        return maxWidth;
    }

    public static int getMaxHeight() {
        return maxHeight;
    }

    public static Smile getSmile(int index) {
        return (Smile) instance.entries.elementAt(index);
    }

    public static boolean updateAnimations(long deltaTime) {
        if (instance == null) {
            return false;
        }

        int count = instance.entries.size();
        boolean anyUpdated = false;

        for (int i = 0; i < count; i++) {
            Smile smile = (Smile) instance.entries.elementAt(i);

            if (smile.update(deltaTime)) {
                anyUpdated = true;
            }
        }

        return anyUpdated;
    }

    private static String findSmile(String text, int offset) {
        int bestIndex = -1;
        int bestLength = 0;
        Enumeration keys = instance.codes.keys();

        while (keys.hasMoreElements()) {
            String code = (String) keys.nextElement();
            int index = text.indexOf(code, offset);

            if (index >= 0 && (index < bestIndex || bestIndex == -1 || (index == bestIndex && code.length() > bestLength))) {
                bestIndex = index;
                bestLength = code.length();
            }
        }

        if (bestLength > 0) {
            return text.substring(bestIndex, bestIndex + bestLength);
        } else {
            return null;
        }
    }

    public static String replaceSmiles(String text) {
        StringBuffer result = new StringBuffer(text.length());
        String smile;

        // each smile code becomes a zero char followed by the smile's index
        while ((smile = findSmile(text, 0)) != null) {
            DebugLog.log("Found smile = " + smile);
            int index = text.indexOf(smile);
            result.append(text.substring(0, index));
            result.append('\u0000');
            char value = instance.codes.containsKey(smile)
                    ? (char) instance.entries.indexOf(instance.codes.get(smile))
                    : '\u0000';
            result.append(value);
            text = text.substring(index + smile.length());
        }

        if (text.length() > 0) {
            result.append(text);
        }

        return result.toString();
    }
}
