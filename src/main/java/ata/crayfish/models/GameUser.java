/*
 * A user model with a local hand of cards, which updateCard edits in place by card id.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.crayfish.models.packets.Gift;

import java.util.ArrayList;
import java.util.List;

public class GameUser extends SimpleUser{
	
	public static final int UNKNOWN_STATUS = 0;
	public static final int OFFLINE = 1;
	public static final int ONLINE = 2;
	
	@JsonModel.NotJson
	public String handText;
	
	@JsonModel.Optional
	public int level;
	
	@JsonModel.Optional
	public Gift gift;
	
	@JsonModel.Optional
	public String uniqueUsername;
	
	@JsonModel.Optional
	public long stack;
	
	@JsonModel.Optional
	public long bet;
	
	@JsonModel.Optional
	public int isOnline;
	
	@JsonModel.NotJson
	public final List<Card> hand = new ArrayList<Card>();
	
  /**
   * Replaces the card with the same id in its slot, keeping hand order. If no id matches,
   * cardIndex ends at hand.size() and remove throws IndexOutOfBoundsException, so the card must
   * already be in the hand.
   */
  public void updateCard(Card card) {
	  int cardIndex = 0;
	  
	  while(cardIndex< hand.size() && hand.get(cardIndex).getCardId()!=card.getCardId()){
		  cardIndex++;
	  }
	  
	  hand.remove(cardIndex);
	  hand.add(cardIndex, card);
  }
  
}
