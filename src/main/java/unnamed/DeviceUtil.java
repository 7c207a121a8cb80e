/*
 * Static helpers for a mobile client. Some read device properties and probe for optional vendor
 * classes to choose a device type code. initSoftKeys finds soft-key scan codes through
 * MainCanvas.instance, stores them in AppConfig and saves them as records, so the canvas must
 * exist before it is called. The rest are small string routines for splitting, joining, trimming
 * and decoding UTF-8 from a stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import ru.calravo.mobile.MainCanvas;

public final class DeviceUtil {

	/**
	 * Missing properties become empty strings, so both tags are always present, for example "MP:
	 * _DM:" when neither property is set.
	 */
	public static String getPlatformInfo() {
		String platform = System.getProperty("microedition.platform");
		if (platform == null) {
			platform = "";
		}

		String model = System.getProperty("device.model");
		if (model == null) {
			model = "";
		}
		return new StringBuffer().append("MP:").append(platform).append(" _DM:").append(model).toString();
	}

	private static boolean classExists(final String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException ignored) {
			return false;
		}
	}

	/**
	 * Checks run in a fixed order and the first match wins: platform-string tests come first, then
	 * class probes, and the model prefix is the last alternative. An exception returns whatever
	 * code was set so far, and 0 means nothing matched.
	 */
	public static short detectDevice() {
		short type = 0;

		try {
			String platform = System.getProperty("microedition.platform");
			if (platform == null) {
				platform = "";
			}

			String model;
			if (System.getProperty("device.model") != null) {
				// The model is lowercased so the "sgh" prefix test ignores case, while the
				// platform tests below compare case-sensitively.
				model = System.getProperty("device.model").toLowerCase();
			} else {
				model = "";
			}

			DebugLog.log(new StringBuffer().append("platform: ").append(platform).toString());
			DebugLog.log(new StringBuffer().append("model: ").append(model).toString());
			if (platform.indexOf("SunMicrosystems_wtk") >= 0) {
				type = 9;
			} else if (platform.indexOf("sonyericsson") >= 0 || System.getProperty("com.sonyericsson.IMEI") != null || System.getProperty("com.sonyericsson.imei") != null) {
				type = 3;
			} else if (platform.indexOf("SAGEM") > -1) {
				type = 8;
			} else if (!classExists("com.siemens.mp.game.Light") && !classExists("com.siemens.mp.lcdui.Image")) {
				if (platform.indexOf("Alcatel") >= 0) {
					type = 10;
				} else if (classExists("com.nokia.mid.ui.DeviceControl")) {
					type = 6;
				} else if (classExists("com.motorola.funlight.FunLight")) {
					type = 2;
				} else if (classExists("com.motorola.multimedia.Lighting")) {
					type = 1;
				} else if (classExists("mmpp.media.BackLight")) {
					type = 7;
				} else if (classExists("com.samsung.util.AudioClip") || classExists("com.samsung.util.LCDLight") || classExists("com.samsung.util.SM") || classExists("com.samsung.util.SMS") || classExists("com.samsung.util.Vibration") || model.startsWith("sgh")) {
					type = 5;
				}
			} else {
				type = 4;
			}
		} catch (Exception ignored) {
		}

		return type;
	}

	/**
	 * Scans codes -205 to 204, reading each key's name from the canvas. Names containing a
	 * soft-key word are matched by digit or by an English or Russian left/right word. Lookups that
	 * throw are skipped, and -6/-7 remain unless a match replaces them.
	 */
	public static void initSoftKeys() {
		AppConfig.leftSoftKey = -6;
		AppConfig.rightSoftKey = -7;
		int scanCode = -205;

		int sum;
		for(sum = 0; scanCode < 205; ++scanCode) {
			try {
				String keyName = MainCanvas.instance.getKeyName(scanCode).toUpperCase();
				if (keyName.indexOf("SOFT") >= 0 || keyName.indexOf("СОФТ") >= 0) {
					if (MainCanvas.instance.getKeyName(scanCode).indexOf("1") >= 0 || MainCanvas.instance.getKeyName(scanCode).toUpperCase().indexOf("ЛЕВАЯ") >= 0 || MainCanvas.instance.getKeyName(scanCode).toUpperCase().indexOf("LEFT") >= 0) {
						AppConfig.leftSoftKey = scanCode;
						sum += scanCode;
					} else if (MainCanvas.instance.getKeyName(scanCode).indexOf("2") >= 0 || MainCanvas.instance.getKeyName(scanCode).toUpperCase().indexOf("ПРАВАЯ") >= 0 || MainCanvas.instance.getKeyName(scanCode).toUpperCase().indexOf("RIGHT") >= 0) {
						AppConfig.rightSoftKey = scanCode;
						sum += scanCode;
					} else if (MainCanvas.instance.getKeyName(scanCode).indexOf("3") >= 0) {
						sum += scanCode;
					} else if (MainCanvas.instance.getKeyName(scanCode).indexOf("4") >= 0) {
						sum += scanCode;
					}
				}
			} catch (Exception ignored) {
			}
		}

		// The sum adds every soft key found. For example, keys named 1 to 4 at codes -1, -2, -3
		// and -4 sum to -10, and this case forces left to -1 and right to -4.
		if (sum == -10) {
			AppConfig.rightSoftKey = -4;
			AppConfig.leftSoftKey = -1;
		}

		MainCanvas.writeShortRecord("S:SOFT-LEFT", (short) AppConfig.leftSoftKey);
		MainCanvas.writeShortRecord("S:SOFT-RIGHT", (short) AppConfig.rightSoftKey);
	}

	public static String stripCarriageReturns(final String text) {
		// 13 is the carriage return. Text without one is returned unchanged, so NUL characters are
		// dropped only when a carriage return is also present.
		if (text.indexOf(13) < 0) {
			return text;
		} else {
			StringBuffer sb = new StringBuffer();
			int len = text.length();

			for (int i = 0; i < len; ++i) {
				final char ch = text.charAt(i);
				if (ch != 0 && ch != '\r') {
					sb.append(ch);
				}
			}

			return sb.toString();
		}
	}

	/**
	 * Keeps every entry's place, a null one as empty. Each entry is preceded by the delimiter,
	 * then the first character is removed. This assumes a one-character delimiter: {"a", null, "b"}
	 * with "," gives "a,,b".
	 */
	public static String joinStrings(String[] sourceStrings, final String delimiter) {
		if (sourceStrings == null) {
			return "";
		} else {
			StringBuffer sb = new StringBuffer();
			int index = 0;

			while (index < sourceStrings.length) {
				final String source = sourceStrings[index];
				sb.append(delimiter);
				if (source != null) {
					sb.append(source);
				}

				++index;
			}

			if (sb.length() > 0) {
				sb.deleteCharAt(0);
			}

			return sb.toString();
		}
	}

	public static String[] splitString(String source, final String delimiter) {
		// Returns null for a null source or a delimiter longer than the source. Adjacent or edge
		// delimiters give empty entries: "a,,b" gives {"a", "", "b"} and ",a" gives {"", "a"}.
		if (source != null && delimiter.length() <= source.length()) {
			if (source.indexOf(delimiter) < 0) {
				return new String[]{source};
			} else {
				Vector<String> sourceList = new Vector<String>();

				int index;
				for (index = source.indexOf(delimiter); index >= 0; index = source.indexOf(delimiter)) {
					sourceList.addElement(source.substring(0, index));
					source = source.substring(index + delimiter.length());
				}

				sourceList.addElement(source);
				String[] result = new String[sourceList.size()];

				for (int i = 0; i < sourceList.size(); ++i) {
					result[i] = sourceList.elementAt(i);
				}

				sourceList.setSize(0);
				return result;
			}
		} else {
			return null;
		}
	}

	/**
	 * The lead byte's top bits pick the length: 0xxxxxxx is one byte, high nibble 12 or 13 takes
	 * one more byte, 14 takes two, 15 takes three, and 8 to 11 give 0. For example, 0xC3 0xA9
	 * gives (3 << 6) | 41 = 233. End of stream or any read failure returns -1.
	 */
	private static int readUtf8Char(final DataInputStream dis) {
		try {
			final int leadByte = dis.readUnsignedByte();
			if ((leadByte & 128) == 0) {
				return leadByte;
			} else if (leadByte >> 4 != 12 && leadByte >> 4 != 13) {
				if (leadByte >> 4 == 14) {
					return (leadByte & 15) << 12 | (dis.readUnsignedByte() & 63) << 6 | dis.readUnsignedByte() & 63;
				} else if (leadByte >> 4 != 15) {
					return 0;
				} else {
					return (leadByte & 7) << 18 | (dis.readUnsignedByte() & 63) << 12 | (dis.readUnsignedByte() & 63) << 6 | dis.readUnsignedByte() & 63;
				}
			} else {
				return (leadByte & 31) << 6 | dis.readUnsignedByte() & 63;
			}
		} catch (Exception ignored) {
			return -1;
		}
	}

	private static String readUtf8String(final DataInputStream dis) {
		StringBuffer sb = new StringBuffer();

		int ch;
		// Only -1 stops the loop, so a stream cut in mid-sequence ends the string there, and 0
		// values are appended.
		while ((ch = readUtf8Char(dis)) != -1) {
			sb.append((char)ch);
		}

		return sb.toString();
	}

	public static String readUtf8Stream(final InputStream is) {
		return readUtf8String(new DataInputStream(is));
	}

	/**
	 * Allows one leading plus, but no minus, spaces or decimal point. Character.isDigit decides
	 * each character.
	 */
	public static boolean isNumber(final String source) {
		final char[] sourceBuffer = source.toCharArray();
		if (sourceBuffer.length == 0) {
			return false;
		} else {
			int first = 0;
			if (sourceBuffer[0] == '+') {
				first = 1;
			}

			for (int i = first; i < sourceBuffer.length; ++i) {
				if (!Character.isDigit(sourceBuffer[i])) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Removes characters found in charsToTrim from both ends and keeps inner ones, so "--a-b--"
	 * with "-" gives "a-b". Null or empty input is returned as is.
	 */
	public static String trimChars(final String string, final String charsToTrim) {
		if (string != null && !string.equals("")) {
			final StringBuffer sb = new StringBuffer(string);
			char edge = sb.charAt(0);
			while ((charsToTrim.indexOf(edge) >= 0) && (sb.length() > 0)) {
				sb.deleteCharAt(0);
				if (sb.length() > 0) {
					edge = sb.charAt(0);
				}
			}

			if (sb.length() > 0) {
				edge = sb.charAt(sb.length() - 1);

				while ((charsToTrim.indexOf(edge) >= 0) && (sb.length() > 0)) {
					sb.deleteCharAt(sb.length() - 1);
					edge = sb.charAt(sb.length() - 1);
				}
			}

			return sb.toString();
		} else {
			return string;
		}
	}
}
