/*
 * Keeps the active color table that getColor reads by index. defaultScheme is filled at class
 * load. loadSchemes reads the "/schemes.txt" resource and parses its named schemes, each starting
 * as a copy of the default with the listed slots overridden. It then applies
 * MainCanvas.colorScheme. Until applyScheme copies a table into currentScheme, getColor returns 0
 * for every valid index.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import ru.calravo.mobile.MainCanvas;

public final class Colors {
	private static final int[] defaultScheme;

	/**
	 * Allocated once with the default's length and afterwards only overwritten in place by
	 * applyScheme.
	 */
	private static final int[] currentScheme;

	private static int[][] schemes;

	private static String[] schemeNames;

	static {

		defaultScheme = new int[] { 16671301, 13172736, 11776947, 8554636,
				14740210, 13447470, 13447470, 16687778, 14740210, 8554636,
				16250871, 16250871, 16250871, 16250871, 14277081, 14277081,
				5592405, 14693939, 16077135, 16077135, 13250348, 13172736,
				16687778, 16777215, 16250871, 16250871, 16250871, 16250871,
				14277081, 8750469, 15284534, 16073023, 16073023, 13447470,
				13172736, 16777215, 16777215, 11776947, 5592405, 16777215,
				13316396, 16777215, 16777215, 13172736, 15066597, 15066597,
				8750469, 13172736, 13172736, 16777215, 16777215, 16777215,
				11776947, 13316396, 11776947, 16777215, 1994433, 16777215,
				16777215, 15529983, 11776947, 13172736, 13172736, 11119017,
				6184542, 8223869, 8158332, 6250335, 5658198, 16777215,
				11645361, 16777215, 16777215, 16777215, 16777215, 13831690, 0,
				0, 15066597, 14737632, -16776961, -65536, 8750469 };

		currentScheme = new int[defaultScheme.length];
	}

	public static void loadSchemes() {
		final Vector names;
		final Vector tables;

		names = new Vector();

		tables = new Vector();

		try {

			// The path is absolute; the lookup goes through a class of the project.
			final InputStream resourceAsStream = Colors.class
					.getResourceAsStream("/schemes.txt");

			if (resourceAsStream != null) {

				String schemesConfig = DeviceUtil.readUtf8Stream(resourceAsStream);

				DebugLog.log(schemesConfig);

				schemesConfig = DeviceUtil.stripCarriageReturns(schemesConfig);

				// Any exception while reading or parsing is swallowed; schemes completed before it
				// are kept, and the one in progress is lost.
				parseSchemes(schemesConfig, names, tables);
			}
		} catch (Exception e) {
		}

		schemes = new int[tables.size()][];

		tables.copyInto(schemes);

		schemeNames = new String[names.size()];

		names.copyInto(schemeNames);

		applyScheme(MainCanvas.colorScheme);
	}

	// Format: "[name]" starts a scheme, then lines "index 0xRRGGBB"; '#' and ';' start comments.
	private static void parseSchemes(String schemesConfig,
			Vector names, Vector tables) {
		// State 0 waits between entries, 1 reads a bracketed name, 2 the slot digits, 3 waits for
		// the value's '0', 4 skips to its first hex digit, 5 reads hex digits, and 6 skips a
		// comment up to the newline.
		int state = 0;

		String schemeName = null;

		int start = 0;

		int slot = 0;

		int[] scheme = null;

		for (int i = 0; i < schemesConfig.length(); i++) {

			final char ch = schemesConfig.charAt(i);

			switch (state) {

			case 0:

				if (ch == '[') {
					if (schemeName != null) {

						names.addElement(schemeName);

						tables.addElement(scheme);
					}

					start = i + 1;

					scheme = new int[defaultScheme.length];

					System.arraycopy(defaultScheme, 0, scheme, 0,
							scheme.length);

					state = 1;

				} else {

					if (ch != '#') {
						if (ch != ';')
							;
						else {
							state = 6;
							continue;
						}

						if (ch >= '0' && ch <= '9') {

							start = i;

							state = 2;
						}
					} else {
						state = 6;
					}
				}
				break;

			case 1:

				if (ch == ']') {

					if ((schemeName = schemesConfig.substring(start, i).trim())
							.length() != 0)
						;
					else {
						// A blank name leaves schemeName null, so that scheme's table is never
						// added to the vectors.
						schemeName = null;
					}

					start = i + 1;

					state = 0;
				}
				break;

			case 2:

				if (ch >= '0' && ch <= '9')
					;
				else {
					// For "[Dark]\n12 0xFF00AA\n": '1' enters state 2, the space ends "12", '0'
					// moves to state 4, 'x' is skipped, 'F' starts the value, and the newline
					// stores 0xFF00AA into slot 12.
					slot = Integer.parseInt(
							schemesConfig.substring(start, i).trim());

					state = 3;
				}
				break;

			case 3:

				if (ch == '0') {
					state = 4;
				}
				break;

			case 4:

				final char firstDigit = Character.toUpperCase(ch);

				if ((firstDigit >= '0' && firstDigit <= '9')
						|| (firstDigit >= 'A' && firstDigit <= 'F')) {

					start = i;

					state = 5;
				}
				break;

			case 5:

				final char digit = Character.toUpperCase(ch);

				if ((digit >= '0' && digit <= '9')
						|| (digit >= 'A' && digit <= 'F')) {

				} else {
					// Slots past the table's length are ignored; a value is stored only once a
					// non-hex character follows it, so one at the very end of the text is dropped.
					if (slot < scheme.length) {

						scheme[slot] = Integer.parseInt(
								schemesConfig.substring(start, i).trim(),
								16);
					}

					state = 0;
				}
				break;

			case 6:

				if (ch == '\n') {
					state = 0;
				}
				break;
			}
		}

		// The last scheme has no following '[', so it is added here.
		if (schemeName != null) {

			names.addElement(schemeName);

			tables.addElement(scheme);
		}
	}

	public static int getColor(int colorIndex) {
		int color;

		try {

			color = currentScheme[colorIndex];

		} catch (Exception e) {

			// An out-of-range index yields this fixed fallback color instead of an exception.
			color = 16707582;
		}

		return color;
	}

	public static void applyScheme(int schemeIndex) {
		// Indices at or past the loaded count fall back to the first scheme; schemes and
		// schemeNames are set only by loadSchemes, so this must run after it.
		if (schemeIndex >= schemeNames.length) {
			schemeIndex = 0;
		}

		if (schemes.length > 0) {

			System.arraycopy(schemes[schemeIndex], 0, currentScheme, 0,
					currentScheme.length);

		} else {

			System.arraycopy(defaultScheme, 0, currentScheme, 0,
					currentScheme.length);
		}
	}

	public static String[] getSchemeNames() {
		// Returns null rather than an empty array when no schemes were loaded.
		String[] names = null;
		if (schemeNames == null || schemeNames.length <= 0)
			;
		else
			names = schemeNames;
		
		return names;
	}
}
