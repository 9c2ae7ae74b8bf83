/*
 * Holds one cross-promoted game as parsed from the promo list response.
 */
package ata.core.crosspromo;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class CrossPromo extends Model {
    

	public int id;
	public String title;
	public String description;
	public String logo;
	public String banner;
	/**
	 * The JSON field android_package_name fills this; the list adapter uses it to check whether
	 * the game is installed.
	 */
	@JsonModel.JsonKey("android_package_name")
	public String packageName;
	
	@Override
	public String toString() {
		return "CrossPromo{id=" + id + ", title='" + title + "', description='"
				+ description + "', logo='" + logo + "', banner='" + banner
				+ "', packageName='" + packageName + "'}";
	}
	
}
