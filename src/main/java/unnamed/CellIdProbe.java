/*
 * Polls a fixed list of system property keys once the elapsed time passed to update has added up
 * to 25000, and caches every non-null value in a shared table. The first value found among the
 * first ten keys becomes the cell id. describe turns the table into key=value lines, and all state
 * is static and shared by every caller.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class CellIdProbe {

	// первые десять ключей - варианты свойства с кодом соты
	private static String[] keys = new String[]{
		"CellId",
    	"phone.cid",
    	"Cell-ID",
    	"com.nokia.mid.cellid",
    	"CELLID",
    	"Cell ID",
    	"ID",
    	"Cellid",
    	"CellID",
    	"com.sonyericsson.net.cellid",
    		
    	"IMSI",
    	"LocAreaCode",
    	"com.nokia.mid.imsi",
    	"com.nokia.mid.loc",
    	
    	"MCC",
    	"LAC",
    	"MNC",
    	"com.sonyericsson.net.lac",
    	"com.sonyericsson.net.cmcc"
    };
	
	/**
	 * Entries are only added or overwritten, so a property that later disappears keeps its last
	 * value.
	 */
	private static Hashtable properties = new Hashtable();
	
	// обратный отсчёт до следующего опроса свойств
	private static long pollCountdown = 25000L;
	
	// уникальное значение кода соты
	// null - нету такого значения в свойствах
	private static String cellId = null;

	public static void update(long millis) {
		// The countdown starts at 25000, so the first poll runs only after that much time has been
		// reported.
		pollCountdown -= millis;
		
		try {
			if(pollCountdown <= 0) {
				pollCountdown = 25000L;
				cellId = null;
				
				for(int i = 0; i < keys.length; i++) {
					String value = System.getProperty(keys[i]);
					if(value != null) {
						properties.put(keys[i], value);
						// For example, if both "CellId" and "CELLID" are set, "CellId" is kept
						// because it comes first.
						if (cellId == null && i <= 9) {
							cellId = value;
						}
					}
				}
			}
				
		} catch(Exception ex) { ex.printStackTrace(); }
	}
	
	public static String describe() {
		StringBuffer buf = new StringBuffer();
		Enumeration keys = properties.keys();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = (String)properties.get(key);
			buf.append(key);
			buf.append("=");
			buf.append(value);
			buf.append("\n");
		}
		// Returns null rather than an empty string when nothing is cached yet.
		if( buf.length() > 0 ) return buf.toString();
		return null;
	}
}
