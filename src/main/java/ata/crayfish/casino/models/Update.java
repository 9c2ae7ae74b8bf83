/*
 * A server update parsed as a Model; serverTime and reset are required, while errorString and
 * softError are optional.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class Update extends Model {

	public long serverTime;
	public boolean reset;
	@JsonModel.Optional public
    String errorString;
	
	@JsonModel.Optional
	public String softError;
	
}
