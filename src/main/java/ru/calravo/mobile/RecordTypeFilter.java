package ru.calravo.mobile;

import javax.microedition.rms.RecordFilter;

/**
 * Accepts a record only when its first byte equals the given type byte.
 */
public final class RecordTypeFilter implements RecordFilter
{
	/** * Только записи, первая буква которых совпадает с фильтром */
	private final byte firstByte;

	public RecordTypeFilter(byte tag)
	{
		firstByte = tag;
	}

	// ** @see javax.microedition.rms.RecordFilter#matches(byte[]) */
	public final boolean matches(byte[] candidate)
	{
		// Expects at least one byte; an empty record throws here.
		if (candidate[0] == firstByte)
			return true;
		return false;
	}
}
