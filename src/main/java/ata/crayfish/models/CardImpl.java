/*
 * A JSON-backed Card whose value and suit are optional fields, matching Card's rule that they
 * apply only face up.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class CardImpl extends Model implements Card {
	
	public int cardId;
	public int cardState;
	
	@JsonModel.Optional
	public int cardValue;
	
	@JsonModel.Optional
	public int cardSuit;
	
	public int getCardId() {
		return cardId;
	}
	
	//FACE UP only
	public int getCardValue() {
		return cardValue;
	}

	public int getCardSuit() {
		return cardSuit;
	}

	public int getCardState() {
		return cardState;
	}

}
