/*
 * Draws one player's tile in a community bonus display: an avatar centred on x = 0 with a glow
 * behind it, a rank badge and trophy to its left, a winnings label below, and twenty coin-pop
 * frames on top. The setters update labels and visibility straight away, while avatar, gift and
 * animation work is handed to Gdx.app.postRunnable so it runs on the render thread. Animations are
 * timelines started on game.tweenManager. The win celebrations share the runningTileCelebration
 * flag so that a second celebration cannot start until a delayed callback clears it.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.casino.interfaces.PlayerTile;
import ata.crayfish.models.GenericUser;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;

public class CommunityBonusPlayerTile extends Group implements PlayerTile {
    private long winnings;
    private int rank;
    private GenericUser user;
    private GameAvatar avatar;
    private CrayfishGame game;
    private boolean showRank, showTrophy;
    private boolean runningTileCelebration = false;
    private final float WINNINGS_FADE_DURATION = 200; // ms
    private final float GLOW_BEHIND_FADE_DURATION = 200; // ms
    private final float AVATAR_SLIDE_DISTANCE = 500; // px
    private final int NUM_COIN_POP_FRAMES = 20;
    private final float COIN_DELAY = 50;
    private int currentCoinFrame = 0;
    private ArrayList<SpriteActor> coinSprites = new ArrayList<SpriteActor>();
    /**
     * Shows the frame at currentCoinFrame; hideCurrentCoinSprite hides that same frame and only
     * then advances the index. Each show then matches the hide that follows it.
     */
    private TweenCallback showCurrentCoinSprite = new TweenCallback() { public void onEvent(int type, BaseTween<?> source) { coinSprites.get(currentCoinFrame).setVisible(true); } };
    /**
     * Wraps the index modulo 20, so repeated cycles run COIN01 through COIN20 and start again at
     * COIN01.
     */
    private TweenCallback hideCurrentCoinSprite = new TweenCallback() { public void onEvent(int type, BaseTween<?> source) { coinSprites.get(currentCoinFrame).setVisible(false); currentCoinFrame = (currentCoinFrame + 1) % NUM_COIN_POP_FRAMES; } };
    /**
     * Clears the celebration guard; it is only ever fired by a delayed Tween.call in the
     * run*Animation methods.
     */
    private TweenCallback doneTileCelebration = new TweenCallback() { public void onEvent(int type, BaseTween<?> source) { runningTileCelebration = false; } };

    private Actor glowBehind, rankView, background;
    private DistanceFieldLabel winningsLabel;
    private DistanceFieldLabel rankLabel, largeRankLabel;
    private Actor trophy;

    /**
     * Children are added in draw order, so the glow sits behind everything and the coin frames are
     * drawn last, on top. Most children are offset by minus half their width so they centre on the
     * group origin, where the avatar sits.
     */
    public CommunityBonusPlayerTile(CrayfishGame game, boolean showRank, boolean showTrophy) {
        this.game = game;
        this.showRank = showRank;
        this.showTrophy = showTrophy;

        glowBehind = new SpriteActor(game.getTexture("community_bonus/glow_behind"));
        glowBehind.setPosition(-glowBehind.getWidth() / 2, 0);
        Color c = glowBehind.getColor();
        // The glow starts fully transparent and only shows during highlightAvatar.
        glowBehind.setColor(c.r, c.g, c.b, 0);
        addActor(glowBehind);

        background = new SpriteActor(game.getTexture("community_bonus/avatar_bg"));
        background.setPosition(-background.getWidth() / 2, 24 - background.getHeight());
        addActor(background);

        avatar = new GameAvatar(game, true);
        avatar.setPosition(0, 0);
        addActor(avatar);

        winningsLabel = new DistanceFieldLabel(game, "Mission-Gothic", 10, Color.YELLOW);
        winningsLabel.setSize(45, winningsLabel.getHeight());
        winningsLabel.setAlignment(Align.center);
        winningsLabel.setPosition(-winningsLabel.getWidth() / 2, -22.5f - winningsLabel.getHeight());
        addActor(winningsLabel);

        rankView = new SpriteActor(game.getTexture("community_bonus/badge_tournament"));
        // The badge origin is set to its centre so the scale pulses in pulseRank grow from the
        // middle rather than from a corner.
        rankView.setPosition(-rankView.getWidth() * 0.2f - avatar.getWidth() / 2, -rankView.getHeight() * 0.7f + avatar.getHeight() / 2);
        rankView.setOrigin(rankView.getWidth() / 2, rankView.getHeight() / 2);
        rankView.setVisible(showRank);
        addActor(rankView);

        rankLabel = new DistanceFieldLabel(game, "Mission-Gothic", 11, Color.WHITE);
        rankLabel.setAlignment(Align.center);
        rankLabel.setSize(rankView.getWidth() - 4, rankView.getHeight() - 5);
        rankLabel.setPosition(rankView.getX() + 2, rankView.getY() + 5);
        rankLabel.setVisible(showRank);
        addActor(rankLabel);

        // Holds ranks of 1000 and above at a smaller font size (9 instead of 11); updateRank and
        // showAvatar choose between it and rankLabel.
        largeRankLabel = new DistanceFieldLabel(game, "Mission-Gothic", 9, Color.WHITE);
        largeRankLabel.setAlignment(Align.center);
        largeRankLabel.setSize(rankView.getWidth() - 4, rankView.getHeight() - 5);
        largeRankLabel.setPosition(rankView.getX() + 2, rankView.getY() + 5);
        largeRankLabel.setVisible(false);
        addActor(largeRankLabel);

        trophy = new SpriteActor(game.getTexture("community_bonus/icon_trophy"));
        trophy.setPosition(-trophy.getWidth() - avatar.getWidth() / 2, -trophy.getHeight() * 0.6f + avatar.getHeight() / 2);
        trophy.setVisible(showTrophy);
        addActor(trophy);

        // Texture names are zero-padded by %02d, e.g. i = 3 gives "coin_pop/COIN03".
        for(int i = 1; i <= NUM_COIN_POP_FRAMES; i++) {
            SpriteActor coinSprite = new SpriteActor(game.getTexture(String.format("coin_pop/COIN%02d", i)));
            coinSprite.setPosition(-coinSprite.getWidth() / 2, winningsLabel.getY());
            coinSprite.setVisible(false);
            coinSprites.add(coinSprite);
            addActor(coinSprite);
        }
    }

    @Override
    public float getHeight() {
        // Matches the layout in the constructor: the winnings label hangs 22.5 px plus its own
        // height below the origin, added to the glow's height.
        return glowBehind.getHeight() + 22.5f + winningsLabel.getHeight();
    }

    @Override
    public float getWidth() {
        // Fixed to the 45 px width given to winningsLabel.
        return 45;
    }

    public void setUser(GenericUser user, long winnings) {
        this.user = user;
        this.winnings = winnings;
        winningsLabel.setText(StringUtility.formatDecimal(winnings, true, false));
    }

    @Override
    public GenericUser getUser() {
        return user;
    }

    public void setGift(final byte[] giftIcon, final int duration) {
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                avatar.setGift(giftIcon, duration);
            }
        });
    }

    public void updateWinnings(long winnings) {
        this.winnings = winnings;
        winningsLabel.setText(StringUtility.formatDecimal(winnings, true, false));
    }

    public void updateRank(int rank) {
        this.rank = rank;

        if(rankLabel != null) {
            // Example: rank 1500 hides rankLabel, shows largeRankLabel and the badge; rank 0 hides
            // the badge, both labels' size choice aside, and the trophy.
            rankLabel.setVisible(rank != 0 && rank < 1000);
            rankView.setVisible(rank != 0);
            largeRankLabel.setVisible(rank >= 1000);
            trophy.setVisible(rank != 0 && showTrophy);

            ((Label) rankLabel).setText(StringUtility.formatDecimal(rank, true, false));
            ((Label) largeRankLabel).setText(StringUtility.formatDecimal(rank, true, false));
        }
    }

    /**
     * Three 200 ms grow-and-shrink pulses (1.2 then 1.0) after the given delay, 1200 ms in total,
     * run on the render thread.
     */
    public void pulseRank(final float delay) {
        final Actor label = rankView;

        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                // tween type 2 scales the actor
                Timeline scaleTimeline = Timeline.createSequence();
                scaleTimeline.delay(delay);
                scaleTimeline.push(Tween.to(label, 2, 200).target(1.2f, 1.2f));
                scaleTimeline.push(Tween.to(label, 2, 200).target(1.0f, 1.0f));
                scaleTimeline.push(Tween.to(label, 2, 200).target(1.2f, 1.2f));
                scaleTimeline.push(Tween.to(label, 2, 200).target(1.0f, 1.0f));
                scaleTimeline.push(Tween.to(label, 2, 200).target(1.2f, 1.2f));
                scaleTimeline.push(Tween.to(label, 2, 200).target(1.0f, 1.0f));
                scaleTimeline.start(game.tweenManager);
            }
        });
    }

    /**
     * A fresh empty avatar replaces the old one at once. It is inserted just before the old avatar
     * or the badge so it keeps the avatar's draw position under the badge and labels.
     */
    public void removeUser(boolean animated) {
        final Actor oldAvatar = this.avatar;
        final GenericUser oldUser = this.user;

        avatar = new GameAvatar(game, true);
        avatar.setPosition(0, 0);

        if(oldAvatar == null) {
            addActorBefore(rankView, this.avatar);
        } else {
            addActorBefore(oldAvatar, this.avatar);

            if(animated) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // The old avatar is tweened toward (0, 200) over 500 ms and removed only
                        // when that completes.
                        Timeline.createSequence()
                                .push(Tween.to(oldAvatar, 1, 500).target(0, AVATAR_SLIDE_DISTANCE - 300))
                                .setCallback(new TweenCallback() {
                                    public void onEvent(int type, BaseTween<?> source) {
                                        oldAvatar.remove();
                                        // The user is cleared only if no setUser call has replaced
                                        // it while the tween ran.
                                        if (user == oldUser) {
                                            user = null;
                                        }
                                    }
                                }).setCallbackTriggers(TweenCallback.COMPLETE).start(game.tweenManager);
                    }
                });

            } else {
                oldAvatar.remove();

                this.user = null;
            }
        }

        // Winnings are cleared immediately in both branches, even while the old user is still set
        // during the animation.
        this.winnings = 0;
        winningsLabel.setText("");
    }

    public void setAvatar(final byte[] imageData, final boolean animated) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (avatar == null) {
                    avatar = new GameAvatar(game, true, imageData, true);
                    // When animated, the avatar starts 50 px off and is tweened back to (0, 0)
                    // over 500 ms below.
                    avatar.setPosition(0, animated ? 50 : 0);
                    addActorBefore(rankView, avatar);
                } else {
                    avatar.setAvatar(imageData, true);
                    if (animated) {
                        avatar.setPosition(0, 50);
                    }
                }

                if (animated) {
                    Tween avatarAnim = Tween.to(avatar, 1, 500);
                    avatarAnim.target(0, 0);
                    avatarAnim.start(game.tweenManager);
                }
            }

        });
    }

    public void updateAvatar(final byte[] imageData) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (avatar != null) {
                    avatar.setAvatar(imageData, true);
                }
            }
        });
    }

    public void refreshAvatar() {
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                if (avatar != null) {
                    avatar.refresh();
                }
            }
        });
    }

    @Override
    public boolean isShown() {
        // Follows only the avatar's visibility, which showAvatar sets.
        return avatar.isVisible();
    }

    public void showAvatar(boolean show) {
        background.setVisible(show);
        avatar.setVisible(show);
        rankView.setVisible(show);
        // Uses the same 1000 threshold as updateRank to pick between the two rank labels.
        rankLabel.setVisible(show && rank < 1000);
        largeRankLabel.setVisible(show && rank >= 1000);
    }

    public void runWinAnimation() {
        // Ignores calls while a celebration is running. The flag is cleared 1000 ms later here and
        // 2000 ms later in runBigWinAnimation, by a timer that is separate from the animations'
        // own lengths.
        if(runningTileCelebration) return;
        runningTileCelebration = true;

        popCoins();
        flashWinnings();
        highlightAvatar();
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                Tween.call(doneTileCelebration).delay(1000).start(game.tweenManager);
            }
        });
    }

    public void runBigWinAnimation() {
        if(runningTileCelebration) return;
        runningTileCelebration = true;

        popCoins();
        flashWinnings();
        spinAvatar(2000, 2);
        highlightAvatar();
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                Tween.call(doneTileCelebration).delay(2000).start(game.tweenManager);
            }
        });
    }

    public void runBonusWinAnimation() {
        // Bonus Win animation is the same as Big Win animation
        runBigWinAnimation();
    }

    /**
     * Each of the 60 runs (59 repeats) shows a frame, pauses 50 ms and hides it, so the 20 frames
     * play three times over about 3000 ms.
     */
    private void popCoins() {
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                Timeline.createSequence()
                .push(Tween.call(showCurrentCoinSprite))
                .pushPause(COIN_DELAY)
                .push(Tween.call(hideCurrentCoinSprite))
                .repeat(59, 0)
                .start(game.tweenManager);
            }
        });
    }

    private void flashWinnings() {
        final float fadeMin = 0, fadeMax = 1;
        Color c = winningsLabel.getColor();
        // The label is set transparent at once, before the posted timeline starts, so it vanishes
        // immediately.
        winningsLabel.setColor(c.r, c.g, c.b, fadeMin);

        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                // Fades up and down for 200 ms each, five times (four repeats, 2000 ms). On
                // completion a final 200 ms tween leaves the label at fadeMax, so it does not stay
                // hidden.
                Timeline.createSequence()
                        .push(Tween.to(winningsLabel, 5, 200).target(fadeMax))
                        .push(Tween.to(winningsLabel, 5, 200).target(fadeMin))
                                .repeat(4, 0).setCallback(new TweenCallback() {
                            public void onEvent(int i, BaseTween<?> baseTween) {
                                Tween.to(winningsLabel, 5, 200).target(fadeMax).start(game.tweenManager);
                            }
                        })
                                .setCallbackTriggers(TweenCallback.COMPLETE).
                                start(game.tweenManager);
            }
        });
    }

    /**
     * The tween target is -360 × rotations × seconds; runBigWinAnimation passes 2000 ms and 2,
     * giving -1440. The value is then set back to 0 so the next spin starts from zero.
     */
    private void spinAvatar(final float time, final int rotations) {
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                Timeline.createSequence()
                        .push(Tween.to(avatar, 3, time).target(-360 * rotations * (time / 1000)))
                        .push(Tween.set(avatar, 3).target(0))
                        .start(game.tweenManager);
            }
        });
    }

    private void highlightAvatar() {
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                final float fadeMin = 0, fadeMax = 1;
                // Four up-and-down cycles (three repeats) of 200 ms each, 1600 ms in total, ending
                // back at transparent.
                Timeline.createSequence()
                        .push(Tween.to(glowBehind, 4, GLOW_BEHIND_FADE_DURATION).target(fadeMax))
                        .push(Tween.to(glowBehind, 4, GLOW_BEHIND_FADE_DURATION).target(fadeMin))
                        .repeat(3, 0)
                        .start(game.tweenManager);
            }
        });
    }
}
