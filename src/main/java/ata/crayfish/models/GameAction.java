/*
 * Base action with an id, a type code, a raw JSON payload and a timestamp.
 */
package ata.crayfish.models;

import ata.core.meta.Model;

import org.json.JSONObject;

public class GameAction extends Model {
	
	public int id;
	public int type;
	
	public JSONObject data;
	public long timestamp;

}
