/*
 * Looks up a string resource through the shared application instance and rich-formats it with the
 * given arguments.
 */
package ata.crayfish.utility;

import ata.core.util.Formatting;
import ata.crayfish.CrayfishApplication;

public class ActivityUtils {
	public static CharSequence tr(int resId, Object... args) {
		CharSequence str = Formatting.richFormattedString(CrayfishApplication.sharedApplication.getString(resId), args);
		return str;
	}
}
