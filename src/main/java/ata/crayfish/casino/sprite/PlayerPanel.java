/*
 * Lays out five player tiles in a centred row, each paired with a hidden win label, and routes
 * per-user updates (winnings, rank, avatar, gifts, win effects) to whichever tile currently holds
 * that user id via playerIndex. Slot 0 is reserved for the local user and remote users fill the
 * first free slot from 1 to 4, while setUsers places list entry i on slot 4 - i. Animated
 * reseating swaps in a new tile array and slides tiles out and in through a timeline posted to the
 * render thread. All tweens run on game.tweenManager, and the posted runnables and callbacks read
 * the shared players and winLabels arrays when they fire, not when they are posted.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.models.GenericUser;
import ata.crayfish.sprite.DistanceFieldLabel;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;
import java.util.List;

public class PlayerPanel extends Group {

	/**
	 * Values for panelType: the two community-bonus types start every tile at rank 0, and
	 * TOURNAMENT_CONTEXT passes true as the tile constructor's first flag for every slot instead
	 * of only slot 0.
	 */
	public static final int COMMUNITY_BONUS = 1;
	public static final int COMMUNITY_BONUS_TOURNEY = 2;
	public static final int TOURNAMENT_CONTEXT = 3;
	
	/**
	 * maxPlayers/2 is integer 2, so slot 2 sits at playerPosX and slots 0 and 4 sit two tile
	 * pitches to either side.
	 */
	private static final int maxPlayers = 5;
	private static final float playerPadding = 13.15f;
	private static final float playerPosX = 0;
	private static final float playerPosY = 15;
	/**
	 * Incremented by addUser and decremented by removeUser; setUsers never changes it.
	 */
	private int activePlayers = 0;
	private final CrayfishGame game;
	private CommunityBonusPlayerTile[] players = new CommunityBonusPlayerTile[maxPlayers];
	private DistanceFieldLabel[] winLabels = new DistanceFieldLabel[maxPlayers];
	/**
	 * Set to 1 by animateWinnings and cleared by resetWinLabels, which only resets labels flagged
	 * here.
	 */
	private Integer[] winLabelActive = new Integer[maxPlayers];
	private int panelType;
	private ClickListener avatarClick;
	
	/**
	 * Builds all five tiles and labels up front, so every slot is non-null, which playerIndex and
	 * the per-slot loops rely on.
	 */
	public PlayerPanel(final CrayfishGame game, ClickListener avatarClick, int panelType) {
		this.game = game;
		this.panelType = panelType;
		this.avatarClick = avatarClick;
		
		for(int i = 0; i < maxPlayers; i++) {
			final CommunityBonusPlayerTile newPlayer = new CommunityBonusPlayerTile(game, ((panelType == TOURNAMENT_CONTEXT)||(i==0)), ((panelType==COMMUNITY_BONUS_TOURNEY)&&(i==0)));
			if((panelType == COMMUNITY_BONUS_TOURNEY)||(panelType == COMMUNITY_BONUS)) {
				newPlayer.updateRank(0);
			}
			final DistanceFieldLabel wonLabel = new DistanceFieldLabel(game,"Mission-Gothic", 11f, Color.WHITE);
			wonLabel.setAlignment(1);
			wonLabel.setVisible(false);
			newPlayer.setPosition(getPlayerTileX(i, newPlayer), playerPosY);
			// The label is centred on the tile origin and placed 22.5 below it.
			wonLabel.setPosition(newPlayer.getOriginX() - wonLabel.getWidth()/2f, newPlayer.getOriginY() - 22.5f - wonLabel.getHeight());
			newPlayer.addListener(this.avatarClick);
			players[i] = newPlayer;
			winLabels[i] = wonLabel;
			winLabelActive[i] = 0;
			this.addActor(newPlayer);
			this.addActor(wonLabel);
		}
	}
	
	/**
	 * Pitch is tile width plus padding, e.g. width 45 gives 58.15, so slot 0 is at -116.3, slot 2
	 * at 0 and slot 4 at 116.3.
	 */
	private float getPlayerTileX(int i, CommunityBonusPlayerTile newPlayer) {
		return playerPosX + (newPlayer.getWidth() + playerPadding) * (i - maxPlayers/2);
	}

	public void addUser(GenericUser user, long winnings, boolean local) {
		// Users already seated or arriving at a full panel are ignored; a local user always
		// overwrites slot 0.
		if((activePlayers < maxPlayers)&&(playerIndex(user.getUserId())==-1)) {
			activePlayers++;
			
			if(local == false) {
				for(int i = 1; i < maxPlayers; i++) {
					if(players[i].getUser() == null) {
						players[i].setUser(user, winnings);
						return;
					}
				}
			} else {
				players[0].setUser(user, winnings);
			}
		}
	}
	
	/**
	 * The lists are read in parallel: users[i] goes to slot 4 - i, so three users fill slots 4, 3
	 * and 2 and slots 1 and 0 get their avatars hidden. winnings must be at least as long as
	 * users, and ranks too when not animating.
	 */
	public void setUsers(final List<GenericUser> users, final List<Integer> ranks, final List<Long> winnings, boolean animate, final float delay) {
		if(animate) {
			// collect the ids of the new users, and make the new list
			List<Integer> oldPlayerIds = new ArrayList<Integer>();
			for(GenericUser user: users) oldPlayerIds.add(user.getUserId());
			
			// Old tiles that get reused are nulled out here, so whatever remains in oldPlayers is
			// what slides out and gets removed when the timeline completes.
			final CommunityBonusPlayerTile oldPlayers[] = players;
			players = new CommunityBonusPlayerTile[maxPlayers];
			
			// now add the old players, and figure out which ones need to be removed
			for(int i = 0; i < oldPlayers.length; i++) {
				final int oldIndex = (oldPlayers.length - i - 1);
				if(oldPlayers[oldIndex].getUser()!=null) {
					final int newIndex = oldPlayerIds.indexOf(oldPlayers[oldIndex].getUser().getUserId());
					if(newIndex!=-1) {
						// A kept user moves to the slot mirroring its new list position, e.g. list
						// index 0 goes to slot 4.
						players[(players.length - newIndex - 1)] = oldPlayers[oldIndex];
						oldPlayers[oldIndex] = null;
					}
				} else if(i >= oldPlayerIds.size()) {
					players[oldIndex] = oldPlayers[oldIndex];
					oldPlayers[oldIndex] = null;
					players[oldIndex].showAvatar(false);	// these aren't users
				}
			}
			
			// now fill in the new tiles
			for(int i = 0; i < players.length; i++) {
				final int newIndex = (players.length - i - 1);
				if(players[newIndex] == null) {
					// Fresh tiles start 400 to the right of their slot and stay invisible until
					// the timeline reveals them.
					players[newIndex] = new CommunityBonusPlayerTile(game, true, false);
					players[newIndex].setPosition(getPlayerTileX(newIndex, players[newIndex]) + 400, playerPosY);
					players[newIndex].addListener(avatarClick);
					players[newIndex].setVisible(false);
					this.addActor(players[newIndex]);
				}
				
				if(i < users.size()) {
					players[newIndex].showAvatar(true);
					players[newIndex].setUser(users.get(i), winnings.get(i).intValue());
				} else {
					players[newIndex].showAvatar(false);
				}
			}

			
			// now run a parallel tween to move the old tiles away and move the new tiles in
			Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run() {
					final Timeline timeline = Timeline.createSequence();
					timeline.delay(delay);
					
					final float seatMoveTime = 500f;
					
					// Runs first, after the delay, so new tiles appear only once the slide begins.
					timeline.push(Tween.call(new TweenCallback() {

						@Override
						public void onEvent(int type, BaseTween<?> source) {
							for(int i = 0; i < players.length; i++) {
								players[i].setVisible(true);
							}
						}
						
					}));
					
					// Every leftover old tile slides 400 left while every tile in the new array
					// moves to its slot x, all over the same seatMoveTime.
					timeline.beginParallel();
					for(int i = 0; i < players.length; i++) {
						if(oldPlayers[i]!=null) {
							final Tween moveOut = Tween.to(oldPlayers[i], 1, seatMoveTime);
							moveOut.target(oldPlayers[i].getX() - 400, oldPlayers[i].getY());
							timeline.push(moveOut);
						}
						if(players[i]!=null) {
							final Tween moveIn = Tween.to(players[i], 1, seatMoveTime);
							moveIn.target(getPlayerTileX(i, players[i]), players[i].getY());
							timeline.push(moveIn);
						}
					}
					timeline.end();
					
					// After the slide, leftover old tiles are detached and ranks are applied,
					// ranks[i] going to slot 4 - i as users did.
					timeline.setCallback(new TweenCallback() {

						@Override
						public void onEvent(int type, BaseTween<?> source) {
							for(int i = 0; i < oldPlayers.length; i++) {
								PlayerPanel.this.removeActor(oldPlayers[i]);
								oldPlayers[i] = null;
							}
							
							for(int i = 0; i < players.length; i++) {
								if(i < ranks.size()) {
									players[(players.length - i - 1)].updateRank(ranks.get(i));
								}
							}
						}
						
					});
					timeline.start(game.tweenManager);
				}
				
			});
		} else {
			// In-place path: no tiles are created or moved, and only user, winnings, rank and
			// avatar visibility change.
			for(int i = 0; i < players.length; i++) {
				int index = (players.length - i - 1);
				if(i < users.size()) {
					players[index].showAvatar(true);
					players[index].setUser(users.get(i), winnings.get(i).intValue());
					players[index].updateRank(ranks.get(i));
				} else {
					players[index].showAvatar(false);
				}
			}
		}
	}

	/**
	 * Returns 0 for a user who is not seated, which looks the same as a tile at x 0.
	 */
	public float getPlayerX(int userId) {
		int index = playerIndex(userId);
		if(index!=-1) {
			return players[index].getX();
		}
		
		return 0;
	}
	
	public float getPlayerY(int userId) {
		int index = playerIndex(userId);
		if(index!=-1) {
			return players[index].getY();
		}
		
		return 0;
	}
	
	public void updateWinnings(int userId, long winnings) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].updateWinnings(winnings);
		}
	}
	
	public void updateRank(int userId, int rank) {
		updateRank(userId, rank, false);
	}
	
	/**
	 * With fastTween set, only the tile in slot 0 is updated.
	 */
	public void updateRank(int userId, int rank, boolean fastTween) {
		int index = playerIndex(userId);
		if((index!=-1)&&((!fastTween)||(index==0))) {
			players[index].updateRank(rank);
		}
	}
	
	public void pulseRank(float delay) {
		for(int i = 0; i < players.length; i++) {
			players[i].pulseRank(delay);
		}
	}
	
	public void setAvatar(int userId, byte[] avatar, boolean animated) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].setAvatar(avatar, animated);
		}
	}
	
	public void updateAvatar(int userId, byte[] avatar) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].updateAvatar(avatar);
		}
	}
	
	/**
	 * Only tiles holding a user refresh their avatar.
	 */
	public void refreshDynamicContent() {

		for(CommunityBonusPlayerTile tile : players) {
			if(tile.getUser()!=null) {
				tile.refreshAvatar();
			}
		}
	}
	
	/**
	 * Does nothing unless the recipient is seated. A self-gift drops into place, a gift from
	 * another seated user flies across, and a gift from an unseated sender is applied at once.
	 */
	public void animateGift(int originatorId, final int userId, final byte[] gift, final int seconds) {
		final int index = playerIndex(userId);
		if(index!=-1) {
			final int originatorIndex = playerIndex(originatorId);
			if(originatorIndex==index) {
				// gift sent to yourself
				final float giftX;
				final float giftY;
				Vector2 giftPos = getGiftPosition(index);
				giftX = giftPos.x;
				giftY = giftPos.y;
				
				final float dropDur = 300;
				float dropFrom = 45;
				final float dropHeight = 10f;
				final float dropSize = 20;

				final Actor gift_ = GameAvatar.getGift(gift);
				// Scaled so the gift is drawn 20 by 20 whatever its texture size.
				gift_.setScaleX(dropSize / gift_.getWidth());
				gift_.setScaleY(dropSize / gift_.getHeight());
				// Starts 35 above the target (dropFrom minus dropHeight) and eases down to it over
				// dropDur.
				gift_.setPosition(giftX, giftY + dropFrom - dropHeight);	
				this.addActor(gift_);
				final Timeline timeline = Timeline.createSequence();
				Tween moveCard = Tween.to(gift_, 1, dropDur);
				moveCard.target(giftX, giftY);
				moveCard.ease(Sine.OUT);
				timeline.push(moveCard);
				timeline.setCallback(new TweenCallback() {

					@Override
					public void onEvent(int type, BaseTween<?> source) {
						gift_.remove();
						players[index].setGift(gift, seconds);
					}
					
				});
				timeline.setCallbackTriggers(TweenCallback.COMPLETE);
				timeline.start(game.tweenManager);
			} else if(originatorIndex!=-1) {
				final float giftFromX, giftFromY, giftToX, giftToY;
				final float cP1X, cP1Y, cP2X, cP2Y;
				Vector2 giftPos = getGiftPosition(originatorIndex);
				giftFromX = giftPos.x;
				giftFromY = giftPos.y;
				giftPos = getGiftPosition(index);
				giftToX = giftPos.x;
				giftToY = giftPos.y;
				// Control points sit at 35% and 65% of the horizontal distance, both 25 lower in y
				// than the target.
				cP1X = giftFromX + (giftToX - giftFromX) * 0.35f;
				cP1Y = giftToY - 25;
				cP2X = giftFromX + (giftToX - giftFromX) * 0.65f;
				cP2Y = giftToY - 25;
				
				final float flySpeed = 100;
				
				// the gift flies along a curve through two control points above the target
				final Actor gift_ = GameAvatar.getGift(gift);
				gift_.setScaleX(20 / gift_.getWidth());
				gift_.setScaleY(20 / gift_.getHeight());
				gift_.setPosition(giftFromX, giftFromY);
				this.addActor(gift_);
				
				// Duration is the polyline length through both control points times 1000 over
				// flySpeed. From slot 0 (-108.8, -12.5) to slot 4 (123.8, -12.5) the legs are
				// about 85.2, 69.8 and 85.2, giving about 2401.
				float totalFlyDur = Vector2.dst(giftFromX, giftFromY, cP1X, cP1Y)*1000 / flySpeed
						+ Vector2.dst(cP1X, cP1Y, cP2X, cP2Y)*1000 / flySpeed
						+ Vector2.dst(cP2X, cP2Y, giftToX, giftToY)*1000 / flySpeed;
				
				final Tween flyToTarget = Tween.to(gift_, 1, totalFlyDur);
				flyToTarget.target(giftToX, giftToY);
				flyToTarget.waypoint(cP1X, cP1Y);
				flyToTarget.waypoint(cP2X, cP2Y);
				flyToTarget.ease(Sine.INOUT);

				final Timeline pulseGift = Timeline.createSequence();
				
				// Scales up 1.4 times over the first third and back over the remaining two thirds,
				// so the pulse ends with the flight.
				final Tween pulseUp = Tween.to(gift_, 2, totalFlyDur / 3f);
				pulseUp.target(gift_.getScaleX() * 1.4f, gift_.getScaleY() * 1.4f);
				pulseGift.push(pulseUp);
				final Tween pulseDown = Tween.to(gift_, 2, totalFlyDur * 2f / 3f);
				pulseDown.target(gift_.getScaleX(), gift_.getScaleY());
				pulseGift.push(pulseDown);
				
				final Timeline flyTimeline = Timeline.createParallel();
				flyTimeline.push(flyToTarget);
				flyTimeline.push(pulseGift);
				flyTimeline.setCallback(new TweenCallback() {

					@Override
					public void onEvent(int type, BaseTween<?> source) {
						gift_.remove();
						players[index].setGift(gift, seconds);
					}
					
				});
				flyTimeline.setCallbackTriggers(TweenCallback.COMPLETE);
				flyTimeline.start(game.tweenManager);
			} else {
				players[index].setGift(gift, seconds);
			}
		}
	}
	
	private Vector2 getGiftPosition(int index) {
		if((index<0)||(index>=maxPlayers)) return null;
		// Uses a fixed pitch of 58.15 rather than tile width, so slot 2 gives (7.5, -12.5);
		// callers only pass indices from playerIndex, so the null branch is not reached there.
		return new Vector2(playerPosX + 58.15f * (index - maxPlayers/2) + 7.5f, -25f + 12.5f);
	}
	
	public void setGift(int userId, byte[] gift, int seconds) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].setGift(gift, seconds);
		}
	}
	
	/**
	 * Only a seated user decrements activePlayers; the tile itself handles clearing.
	 */
	public void removeUser(int userId, boolean animated) {		
		int index = playerIndex(userId);
		if(index!=-1) {
			this.activePlayers--;
			players[index].removeUser(animated);
		}
	}
	
	public void runWinAnimation(int userId, long amount) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].runWinAnimation();
			animateWinnings(index, amount);
		}
	}
	
	/**
	 * Same as runBonusWinAnimation, but it also starts the "RewardCollect" audio event and always
	 * shows the label.
	 */
	public void runPostBonusAnimation(int userId, long amount) {
		int index = playerIndex(userId);
		if(index!=-1) {
			game.audio.startEventInstance("RewardCollect");
			players[index].runBonusWinAnimation();
			animateWinnings(index, amount);
		}
	}
	
	public void runBigWinAnimation(int userId, long amount) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].runBigWinAnimation();
			animateWinnings(index, amount);
		}
	}
	
	public void runBonusWinAnimation(int userId, long amount) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].runBonusWinAnimation();
			// A zero or negative amount plays the tile effect without the floating label.
			if(amount > 0)
				animateWinnings(index, amount);
		}
	}
	
	/**
	 * Each tile rises 200 and starts after delay + duration/5 * (4 - i), so with duration 1000
	 * slot 4 moves at delay and slot 0 at delay + 800. resetTilePositions puts them back.
	 */
	public void runBonusTileMove(final float delay, final float duration) {			
		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				final Tween moveBackground[] = new Tween[5];
				for(int i = 4; i >= 0; i--) {

					moveBackground[i] = Tween.to(players[i], 1, 200f);
					moveBackground[i].target(players[i].getX(), players[i].getY() + 200f);
					moveBackground[i].delay(delay + (duration / 5) * (5 - i - 1));
					
					moveBackground[i].start(game.tweenManager);
				}
			}
			
		});

	}
	
	/**
	 * Linear scan returning the first slot whose user id matches, or -1 when none does.
	 */
	private int playerIndex(int userId) {
		for(int i = 0; i < maxPlayers; i++) {
			if((players[i].getUser()!=null)&&(players[i].getUser().getUserId()==userId)) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * The label shows "+amount", waits 500, then moves to (15, -30) whatever its slot.
	 */
	private void animateWinnings(final int position, long amount) {
		winLabels[position].setText("+" + String.valueOf(amount));
		winLabelActive[position] = 1;
		winLabels[position].setVisible(true);
		

		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				final Timeline timeline = Timeline.createSequence();
				timeline.delay(500);
				
				final Tween animateWinnings = Tween.to(winLabels[position], 1, 1000f);
				animateWinnings.target(playerPosX + 15f, playerPosY - 45f);
				timeline.push(animateWinnings);
				
				// The shared callback fires on END and resets every label flagged active, not only
				// this one.
				timeline.setCallback(resetWinLabels);
				timeline.setCallbackTriggers(TweenCallback.END);
				timeline.start(game.tweenManager);
			}
			
		});
		
	}

	/**
	 * Same formula as getPlayerTileX, snapping every tile back to its slot after moves such as
	 * runBonusTileMove.
	 */
	public void resetTilePositions() {
		for(int i = 0; i < maxPlayers; i++) {
			players[i].setPosition(playerPosX + (players[i].getWidth() + playerPadding) * (i - maxPlayers/2), playerPosY);
		}
	}
	
	private TweenCallback resetWinLabels = new TweenCallback() {
		
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			
			for(int i = 0; i < maxPlayers; i++) {
				if(winLabelActive[i] == 1) {
					winLabelActive[i] = 0;
					winLabels[i].setVisible(false);
					// Returns the label to below its slot, e.g. slot 0 gets x -116.3 minus half
					// its width and y -7.5 minus its height.
					winLabels[i].setPosition(playerPosX + (i - maxPlayers/2) * 58.15f - (winLabels[i].getWidth()/2f), -7.5f - winLabels[i].getHeight());
				}
			}
		}
	};

	/**
	 * Hides the avatar on all five slots without clearing any user from the panel's lookup.
	 */
	public void hideAllAvatars() {
		for(int i = 0; i < players.length; i++) {
			players[i].showAvatar(false);
		}
	}
}
