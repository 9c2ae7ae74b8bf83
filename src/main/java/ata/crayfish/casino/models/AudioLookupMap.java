/*
 * Groups four string-to-string lookup maps for audio events, banks, buses and vcas, with no logic.
 */
package ata.crayfish.casino.models;

import ata.core.meta.Model;

import java.util.Map;

public class AudioLookupMap extends Model {
	
	// json members
	public Map<String, String> events;
	public Map<String, String> banks;
	public Map<String, String> buses;
	public Map<String, String> vcas;
}
