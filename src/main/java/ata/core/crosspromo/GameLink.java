package ata.core.crosspromo;

import ata.core.meta.Model;

/**
 * class to hold the link to a game
 */
public class GameLink extends Model {

	/**
	 * CrossPromoFragment parses this as a URI and opens it with ACTION_VIEW.
	 */
	public String url;
	
	@Override
	public String toString() {
		return "GameLink{url='" + url + "'}";
	}

	
}
