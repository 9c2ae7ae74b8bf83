/*
 * A notice parsed as a Model: text and type are required, while contentUrl, actionText and url are
 * optional.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class StartupNotice extends Model {

	public String text;
	@JsonModel.Optional public String contentUrl;
	@JsonModel.Optional public String actionText;
	@JsonModel.Optional public String url;
	public int type;
}
