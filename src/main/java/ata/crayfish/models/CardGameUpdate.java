/*
 * One batch of card-game actions read from JSON, with a reset flag, the server time and optional
 * error strings. getActions exposes the list through GameUpdate.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import com.google.common.collect.ImmutableList;

import org.json.JSONObject;

public class CardGameUpdate extends Model implements GameUpdate<CardGameAction> {
	
    public ImmutableList<CardGameAction> actions;
	public boolean reset;
	public long serverTime;
	
	@JsonModel.Optional
	public String errorString;
	
	@JsonModel.Optional
	public String softError;
	
	/**
	 * This only adds synchronization around the parent loader, so concurrent loads into the same
	 * object run one at a time.
	 */
	@Override
	protected synchronized void loadFromJSON(JSONObject json) throws ModelException{
		super.loadFromJSON(json);	
	}

    public ImmutableList<CardGameAction> getActions(){
        return actions;
    }
}
