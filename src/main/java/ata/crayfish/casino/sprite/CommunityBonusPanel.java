/*
 * Builds a scene2d group that shows one of three bars under a slot game: an item-collection
 * progress bar, a jackpot or happy-hour banner, or a community-bonus bar flanked by two rows of
 * six bulbs. The constructor picks the layout once from isItemCollect and jackpotType, and most
 * public methods check the same flags and touch only the actors that layout created.
 * Player-related calls are forwarded to a PlayerPanel, which is not built for jackpot type 2.
 * Animations are Universal Tween Engine timelines started on the render thread through
 * Gdx.app.postRunnable and driven by game.tweenManager. hideCommunityBonusPanel and
 * resetTilePositions toggle visibility of the same actor set, and the happy-hour flag decides
 * which banner actors come back.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.models.GenericUser;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Locale;

/*
*   Abstract the community bonus interface from the slot game panel
 */
public class CommunityBonusPanel extends Group
{
    private static final String TAG = "SlotGame";
    private static final String OFF_LIGHT = "community_bonus/off_light";
    private static final String RED_LIGHT = "community_bonus/red_light";
    private static final String ORANGE_LIGHT = "community_bonus/orange_light";
    private static final String YELLOW_LIGHT = "community_bonus/yellow_light";
    /**
     * Indexed by colour level: index 0 is the unlit texture and 1 to 3 are the lit colours
     * updateProgress overlays on a bulb, so each bulb covers LIGHTS.length - 1 = 3 steps of
     * progress.
     */
    private static final String[] LIGHTS = new String[] { OFF_LIGHT, RED_LIGHT, ORANGE_LIGHT, YELLOW_LIGHT };

    /**
     * Set while flashProgressLights runs and cleared by its last timeline's END callback; while
     * set, updateProgress and further flashes are skipped, so the light actors being tweened are
     * not replaced.
     */
    private boolean flashingLights = false;
    private boolean isItemCollect = true;

    /**
     * The bulb sprites stay for the panel's life; the parallel light lists hold the coloured
     * overlay for each bulb index, or null while that bulb is unlit.
     */
    private ArrayList<SpriteActor> leftBulbs = new ArrayList<SpriteActor>();
    private ArrayList<SpriteActor> rightBulbs = new ArrayList<SpriteActor>();
    private ArrayList<SpriteActor> leftLights = new ArrayList<SpriteActor>();
    private ArrayList<SpriteActor> rightLights = new ArrayList<SpriteActor>();
    
    /**
     * Bulbs per side. numActiveLights counts the lit ones after the last updateProgress and bounds
     * the indexes flashProgressLights reads; lightCenterOffset and lightPadding set the gap from
     * centre to the first bulb and between bulbs.
     */
    private int numLights = 6;
    private int numActiveLights = 0;
    private int lightPadding = 1;
    private int lightCenterOffset = 94;

    /**
     * Length of each half of a flash, in the tween manager's time units.
     */
    private final float LIGHTS_FADE_DURATION = 120f;
    private CrayfishGame game;

    private Actor panel;
    private ItemBar itemBar;
    private DistanceFieldLabel jackpotWinnings;
    private Actor communityBonusText;
    private Actor jackpotPanel;
    private PlayerPanel playerPanel;
    private Actor rightButton;
    private Actor bigButton;
    private Actor bannerBg;
    private ArrayList<SpriteActor> bannerBgAnim = new ArrayList<SpriteActor>();
    private Actor jackpotContainer;
    private Actor happyHourBeerActive;
    private Actor happyHourBeerInactive;
    private SimplePlayerTile happyHourStarterAvatar;
    private Actor happyHourSpeechBubble;
    private Actor happyHourChipsPayout;
    private SpriteActor happyHourMultiplier;
    private Actor happyHourTimer;
    private DistanceFieldLabel happyHourTimerText;
    private Button happyHourButton;
    private DistanceFieldLabel happyHourButtonText;
    private DistanceFieldLabel happyHourButtonCost;
    /**
     * Last happy-hour state applied by updateHappyHourTimer; resetTilePositions and the header
     * timeline's callback read it.
     */
    private boolean isHappyHourActive = false;
    private String happyHourLocalizedPrice;

    /**
     * Static but reassigned in every constructor call, so they hold the textures of the most
     * recently built panel; startHappyHour and stopHappyHour swap the button between them.
     */
    private static Button.ButtonStyle HAPPY_HOUR_INACTIVE;
    private static Button.ButtonStyle HAPPY_HOUR_ACTIVE;
    private static final String HAPPY_HOUR_TEXT_INACTIVE = "START NOW";
    private static final String HAPPY_HOUR_TEXT_ACTIVE = "EXTEND";

    /**
     * Derived from jackpotType: nonzero means jackpot and 2 means happy hour. Types 1 and 3 use
     * the jackpot title sprite, and every other nonzero type builds the happy-hour banner actors.
     */
    private boolean isJackpot;
    private int jackpotType;
    private boolean isTournament;
    private boolean isHappyHour;


    /**
     * Item collect takes priority over jackpot, and with neither the bulb bar is built. currNum,
     * numBars, displayType and itemLevel feed only the ItemBar and are ignored in the other
     * layouts. The listeners go to the player panel (or the happy-hour starter avatar), the arrow
     * hit area and the happy-hour button.
     */
    public CommunityBonusPanel(CrayfishGame game, int jackpotType, boolean isItemCollect, int currNum, int numBars,
                               int displayType, int itemLevel, boolean isTournament, ClickListener playerPanelListener,
                               ClickListener bigButtonListener, ClickListener happyHourButtonListener)
    {
        HAPPY_HOUR_INACTIVE = new Button.ButtonStyle(
                new SpriteDrawable(game.getTexture("diamond_slot_machine/btn_default")),
                new SpriteDrawable(game.getTexture("diamond_slot_machine/btn_default_pressed")),
                null
        );
        HAPPY_HOUR_ACTIVE = new Button.ButtonStyle(
                new SpriteDrawable(game.getTexture("diamond_slot_machine/btn_orange")),
                new SpriteDrawable(game.getTexture("diamond_slot_machine/btn_orange_pressed")),
                null
        );

        this.game = game;
        this.isJackpot = jackpotType != 0;
        this.jackpotType = jackpotType;
        this.isItemCollect = isItemCollect;
        this.isTournament = isTournament;
        this.isHappyHour = jackpotType == 2;

        this.happyHourLocalizedPrice = happyHourLocalizedPrice;

        panel = new SpriteActor(game.getTexture("community_bonus/community_bonus_bar"));
        // Centres the bar horizontally on the group's origin; the other actors are placed relative
        // to the same origin or to this bar.
        panel.setPosition(-panel.getWidth() / 2f, -43);
        addActor(panel);

        if (this.isItemCollect)
        {
            itemBar = new ItemBar(this.game, itemLevel, displayType);
            itemBar.setProgress(currNum, numBars);
            itemBar.setPosition(-itemBar.getWidth() / 2f, -40);
            float totalWidth = itemBar.getWidth();
            float totalHeight = itemBar.getHeight();
        }
        else if(isJackpot)
        {
            // Shared by both jackpot layouts; only its position differs between them.
            jackpotWinnings = new DistanceFieldLabel(
                    game,
                    "Mission-Gothic",
                    14f,
                    Color.WHITE
            );
            if (jackpotType == 1 ||
                jackpotType == 3)
            {
                jackpotPanel = new SpriteActor(game.getTexture("community_bonus/jackpot_title"));
                jackpotPanel.setPosition(-jackpotPanel.getWidth() / 2f, -jackpotPanel.getHeight() / 2f - 30f);
                jackpotWinnings.setPosition(5, jackpotPanel.getY() + 5f);

                addActor(jackpotPanel);
            }
            else
            {
                // Every nonzero type other than 1 and 3 reaches this branch, which builds the
                // banner, timer, starter avatar and purchase button that the happy-hour methods
                // rely on.
                bannerBg = new SpriteActor(game.getTexture("diamond_slot_machine/diamond_banner_bg"));
                jackpotContainer = new SpriteActor(game.getTexture("diamond_slot_machine/bg_diamondsjackpot"));

                happyHourBeerInactive = new SpriteActor(game.getTexture("diamond_slot_machine/icon_nonactive_2beers"));
                happyHourBeerActive = new SpriteActor(game.getTexture("diamond_slot_machine/icon_active_beer"));
                happyHourSpeechBubble = new SpriteActor(game.getTexture("diamond_slot_machine/icon_active_speechbubble"));
                happyHourTimer = new SpriteActor(game.getTexture("diamond_slot_machine/icon_timer"));

                happyHourChipsPayout = new SpriteActor(game.getTexture("diamond_slot_machine/text_chipspayout"));
                happyHourMultiplier = new SpriteActor(game.getTexture("diamond_slot_machine/text_2x"));

                bannerBgAnim.add(new SpriteActor(game.getTexture("diamond_slot_machine/diamondmachineheader_active", false, 1)));
                bannerBgAnim.add(new SpriteActor(game.getTexture("diamond_slot_machine/diamondmachineheader_active", false, 2)));

                happyHourStarterAvatar = new SimplePlayerTile(game);
                happyHourTimerText = new DistanceFieldLabel(
                        game,
                        "Aldo",
                        8f,
                        Color.WHITE
                );

                happyHourButton = new Button(HAPPY_HOUR_INACTIVE);
                happyHourButtonText = new DistanceFieldLabel(
                        game,
                        "Langdon",
                        14f,
                        Color.WHITE
                );
                happyHourButtonCost = new DistanceFieldLabel(
                        game,
                        "Langdon",
                        24f,
                        Color.WHITE
                );

                // The banner is centred on the group's origin and both header frames are stacked
                // exactly on it, so switching between them only changes which one shows.
                bannerBg.setPosition(-bannerBg.getWidth() / 2f, -bannerBg.getHeight() / 2f);
                bannerBgAnim.get(0).setPosition(bannerBg.getX(), bannerBg.getY());
                bannerBgAnim.get(1).setPosition(bannerBg.getX(), bannerBg.getY());

                jackpotContainer.setPosition(-bannerBg.getWidth() / 4f - 8f, bannerBg.getY() + 1f);

                // The payout text sits right of the banner's centre at a third of its height, and
                // the multiplier sprite is then placed flush against its left edge on the same
                // baseline.
                happyHourChipsPayout.setPosition(
                        bannerBg.getX() + bannerBg.getWidth() / 2f - happyHourMultiplier.getWidth() / 2f + 4f,
                        bannerBg.getY() + bannerBg.getHeight() / 3f
                );
                happyHourMultiplier.setPosition(happyHourChipsPayout.getX() - happyHourMultiplier.getWidth(), happyHourChipsPayout.getY());
                happyHourBeerInactive.setPosition(bannerBg.getX() - 5f, -happyHourBeerInactive.getHeight() / 2f + 4f);
                happyHourBeerActive.setPosition(bannerBg.getX() + happyHourBeerActive.getWidth() / 4f - 5f,
                        bannerBg.getY() + happyHourBeerActive.getHeight() / 4f);
                // The avatar starts at the active beer's right edge plus 15 and at its top; the
                // speech bubble is then placed one avatar width plus 5 to the avatar's left.
                happyHourStarterAvatar.setPosition(
                        happyHourBeerActive.getX() + happyHourBeerActive.getWidth() + 15f,
                        happyHourBeerActive.getY() + happyHourBeerActive.getHeight()
                );
                happyHourSpeechBubble.setPosition(
                        happyHourStarterAvatar.getX() - happyHourStarterAvatar.getWidth() - 5f,
                        happyHourStarterAvatar.getY() + 10f
                );
                // The label is given a fixed 45 width and centred alignment so timer strings of
                // different lengths stay centred on the same spot beside the icon.
                happyHourTimer.setPosition(bannerBg.getWidth() / 4f - 10f, bannerBg.getY() + happyHourTimer.getHeight() * 2.5f - 5f);
                happyHourTimerText.setPosition(happyHourTimer.getX() + 30f, happyHourTimer.getY() + 10f);
                happyHourTimerText.setSize(45f, happyHourTimerText.getHeight());
                happyHourTimerText.setAlignment(Align.center);


                happyHourBeerActive.setScale(0.75f);
                happyHourSpeechBubble.setScale(0.75f);

                happyHourStarterAvatar.setSize(45f, 45f);
                happyHourStarterAvatar.addListener(playerPanelListener);

                happyHourButton.addListener(happyHourButtonListener);
                happyHourButton.setSize(happyHourTimer.getWidth() * 0.75f + 10f, happyHourTimer.getHeight() * 2f);
                happyHourButton.setPosition(bannerBg.getWidth() / 4f - 2f, bannerBg.getY() + happyHourButtonText.getHeight());

                jackpotContainer.setScaleX(0.9f);
                happyHourButtonText.setText(HAPPY_HOUR_TEXT_INACTIVE);
                happyHourButtonCost.setText(happyHourLocalizedPrice);

                // Centres the label horizontally over the button near its top; the cost label
                // below reuses this label's width for centring and sits under it with 8 more of
                // gap.
                happyHourButtonText.setPosition(
                        happyHourButton.getX() + happyHourButton.getWidth() / 2f - happyHourButtonText.getWidth() / 2f,
                        happyHourButton.getY() + happyHourButton.getHeight() - happyHourButtonText.getHeight() * 1.5f - 5f
                );
                happyHourButtonText.setAlignment(Align.center);

                happyHourButtonCost.setPosition(
                        happyHourButton.getX() + happyHourButton.getWidth() / 2f - happyHourButtonText.getWidth() / 2f,
                        happyHourButtonText.getY() - happyHourButtonText.getHeight() - 8f
                );
                happyHourButtonCost.setAlignment(Align.center);


                // Add order is draw order, so later actors paint over earlier ones: the active
                // beer is drawn above the avatar and speech bubble, and the two labels above the
                // button.
                addActor(bannerBg);
                addActor(bannerBgAnim.get(0));
                addActor(bannerBgAnim.get(1));
                addActor(jackpotContainer);
                addActor(happyHourChipsPayout);
                addActor(happyHourMultiplier);
                addActor(happyHourBeerInactive);
                addActor(happyHourStarterAvatar);
                addActor(happyHourSpeechBubble);
                addActor(happyHourBeerActive);
                addActor(happyHourTimer);
                addActor(happyHourTimerText);
                addActor(happyHourButton);
                addActor(happyHourButtonText);
                addActor(happyHourButtonCost);

                jackpotWinnings.setPosition(7, bannerBg.getY() + 8f);

                // Puts the freshly built banner into its inactive look: header frames and
                // active-only actors hidden, inactive beer shown, default button style.
                stopHappyHour();
            }
            jackpotWinnings.setText("50,000");
            jackpotWinnings.setAlignment(Align.left);
            addActor(jackpotWinnings);
        }
        else
        {
            communityBonusText = new SpriteActor(game.getTexture("community_bonus/community_bonus_title"));
            communityBonusText.setPosition(-communityBonusText.getWidth() / 2f, -34);
            addActor(communityBonusText);

            // Left bulbs run outward from the centre at x = -w/2 - 94 - (1 + w) * k; for a 10-wide
            // bulb, k = 0 gives -99 and k = 2 gives -121. The right row mirrors this with +94 + (1
            // + w) * k, giving -5 + 94 + 22 = 111 for k = 2. Each light list gets a null per bulb
            // so the indexes match.
            SpriteActor bulb;
            for (int k = 0; k < numLights; ++k)
            {
                bulb = new SpriteActor(game.getTexture(OFF_LIGHT));
                bulb.setPosition(-bulb.getWidth() / 2f - lightCenterOffset - (lightPadding + bulb.getWidth()) * k,
                        panel.getY() + 12 - bulb.getHeight() / 2);
                leftBulbs.add(bulb);
                leftLights.add(null);
                addActor(bulb);
            }

            for (int k = 0; k < numLights; ++k)
            {
                bulb = new SpriteActor(game.getTexture(OFF_LIGHT));
                bulb.setPosition(-bulb.getWidth() / 2f + lightCenterOffset + (lightPadding + bulb.getWidth()) * k,
                        panel.getY() + 12 - bulb.getHeight() / 2);
                rightBulbs.add(bulb);
                rightLights.add(null);
                addActor(bulb);
            }
        }

        // Type 2 panels get no PlayerPanel, which is why every forwarding method below checks for
        // null. The second argument is 2 for tournaments and 1 otherwise.
        if (jackpotType != 2)
        {
            playerPanel = new PlayerPanel(game,
                    playerPanelListener, (isTournament ? 2 : 1));
            addActor(playerPanel);
        }

        rightButton = new SpriteActor(game.getTexture("community_bonus/bt_arrow_right"));
        // Origin at the centre so the tweens in pulseArrow act about the middle of the arrow.
        rightButton.setOrigin(rightButton.getWidth() / 2, rightButton.getHeight() / 2);
        rightButton.setPosition(panel.getWidth() / 2f - rightButton.getWidth() - 2 , 0);
        addActor(rightButton);

        // An empty ButtonStyle draws nothing, so this is a 30 by 70 hit area over the arrow at the
        // bar's right edge.
        bigButton = new Button(new Button.ButtonStyle());
        bigButton.setSize(30, 70);
        bigButton.setPosition(panel.getWidth() / 2f - bigButton.getWidth() , -20);
        bigButton.addListener(bigButtonListener);
        addActor(bigButton);

        // Added last so the item bar draws above the player panel and both buttons.
        if (itemBar != null)
        {
            addActor(itemBar);
        }
    }

    /**
     * Formats the texture name with Locale.US so the number stays in ASCII digits: multiplier 3
     * loads diamond_slot_machine/text_3x.
     */
    public void setHappyHourMultiplier(int multiplier)
    {
        if (isItemCollect)
        {
            return;
        }
        happyHourMultiplier.setSprite(game.getTexture(String.format(Locale.US,"diamond_slot_machine/text_%dx", multiplier)));
    }

    /**
     * Reports the bar sprite's size rather than the group's own, which the constructor never sets.
     */
    @Override
    public float getHeight()
    {
        return panel.getHeight();
    }

    @Override
    public float getWidth()
    {
        return panel.getWidth();
    }

    /**
     * This and the following player methods forward unchanged to the PlayerPanel and do nothing
     * when none was built.
     */
    public void updateWinnings(int seat, long winnings)
    {
        if (playerPanel != null)
        {
            playerPanel.updateWinnings(seat, winnings);
        }
    }

    public void updateRank(int seat, int newRank)
    {
        if (playerPanel != null)
        {
            playerPanel.updateRank(seat, newRank, true);
        }
    }

    public void setAvatar(int userId, byte[] avatar, boolean animated)
    {
        if (playerPanel != null)
        {
            playerPanel.setAvatar(userId, avatar, animated);
        }
    }

    public void updateAvatar(int seat, byte[] newAvatar)
    {
        if (playerPanel != null)
        {
            playerPanel.updateAvatar(seat, newAvatar);
        }
    }

    public void refreshDynamicContent()
    {
        if (playerPanel != null)
        {
            playerPanel.refreshDynamicContent();
        }
    }

    public void addUser(GenericUser user, long winnngs, boolean local)
    {
        if (playerPanel != null)
        {
            playerPanel.addUser(user, winnngs, local);
        }
    }

    public void animateGift(int senderId, int recipientId, byte[] gift, int seconds)
    {
        if (playerPanel != null)
        {
            playerPanel.animateGift(senderId, recipientId, gift, seconds);
        }
    }

    public void setGift(int userId, byte[] gift, int seconds)
    {
        if (playerPanel != null)
        {
            playerPanel.setGift(userId, gift, seconds);
        }
    }

    public void removeUser(int userId, boolean animated)
    {
        if (playerPanel != null)
        {
            playerPanel.removeUser(userId, animated);
        }
    }

    /**
     * On the render thread, after the given delay, six 200-long tweens of type 2 on the arrow
     * alternate between targets 1.3 and 1.0, giving three pulses. The player panel's rank pulse is
     * started with the same delay.
     */
    public void pulseArrow(final float duration)
    {
        Gdx.app.postRunnable(new Runnable() { @Override
            public void run() {
                Timeline pulseRight = Timeline.createSequence();
                pulseRight.delay(duration);

                pulseRight.push(Tween.to(rightButton, 2, 200f)
                        .target(1.3f, 1.3f));
                pulseRight.push(Tween.to(rightButton, 2, 200f)
                        .target(1.0f, 1.0f));
                pulseRight.push(Tween.to(rightButton, 2, 200f)
                        .target(1.3f, 1.3f));
                pulseRight.push(Tween.to(rightButton, 2, 200f)
                        .target(1.0f, 1.0f));
                pulseRight.push(Tween.to(rightButton, 2, 200f)
                        .target(1.3f, 1.3f));
                pulseRight.push(Tween.to(rightButton, 2, 200f)
                        .target(1.0f, 1.0f));
                pulseRight.start(game.tweenManager);
            }
        });

        if (playerPanel != null)
        {
            playerPanel.pulseRank(duration);
        }
    }

    /**
     * Only the bulb bar reacts, and not mid-flash. The fraction is spread over 6 bulbs of 3 colour
     * steps: numBulbsActivated = round(18 * numActivated), and each bulb from the centre outward
     * takes up to 3 steps and passes the rest on. For 0.4, round(7.2) = 7: bulb 0 takes 3 (yellow)
     * leaving 4, bulb 1 takes 3 leaving 1, bulb 2 gets red, bulbs 3 to 5 are cleared, and
     * numActiveLights ends at 3.
     */
    public void updateProgress(float numActivated)
    {
        if (!flashingLights && !isJackpot && !isItemCollect)
        {
            int numBulbsActivated = Math.round(numLights * (LIGHTS.length - 1) * numActivated);

            // Rebuilt as the index of the last lit bulb plus one; lit bulbs always come before
            // unlit ones, so this equals the number lit.
            numActiveLights = 0;
            for (int k = 0; k < numLights; ++k)
            {
                SpriteActor leftBulb = leftBulbs.get(k);
                SpriteActor rightBulb = rightBulbs.get(k);

                if (numBulbsActivated == 0)
                {
                    // The two lists are filled in pairs, so either both entries hold a light or
                    // neither does.
                    if (leftLights.get(k) != null && rightLights.get(k) != null)
                    {
                        removeActor(leftLights.get(k));
                        removeActor(rightLights.get(k));
                        leftLights.set(k, null);
                        rightLights.set(k, null);
                    }
                }
                else
                {
                    numActiveLights = k + 1;

                    // Caps the colour at the last LIGHTS entry when more than 3 steps remain; a
                    // fresh overlay is built on each call, centred on its bulb and drawn at 75%
                    // scale about its own centre.
                    SpriteActor leftActive = new SpriteActor(game.getTexture(LIGHTS[(numBulbsActivated > LIGHTS.length - 1) ?
                            LIGHTS.length - 1 : numBulbsActivated]));
                    leftActive.setPosition(
                            leftBulb.getX() + (leftBulb.getWidth() - leftActive.getWidth()) / 2f,
                            leftBulb.getY() + (leftBulb.getHeight() - leftActive.getHeight()) / 2f
                    );
                    leftActive.setOrigin(leftActive.getWidth() / 2f, leftActive.getHeight() / 2f);
                    leftActive.setScale(0.75f, 0.75f);

                    SpriteActor rightActive = new SpriteActor(game.getTexture(LIGHTS[(numBulbsActivated > LIGHTS.length - 1) ?
                            LIGHTS.length - 1 : numBulbsActivated]));
                    rightActive.setPosition(
                            rightBulb.getX() + (rightBulb.getWidth() - rightActive.getWidth()) / 2f,
                            rightBulb.getY() + (rightBulb.getHeight() - rightActive.getHeight()) / 2f
                    );
                    rightActive.setOrigin(rightActive.getWidth() / 2f, rightActive.getHeight() / 2f);
                    rightActive.setScale(0.75f, 0.75f);

                    // Removes the previous overlay from the group before storing the new one, so
                    // repeated updates don't stack actors on the same bulb.
                    if (leftLights.get(k) != null && rightLights.get(k) != null)
                    {
                        removeActor(leftLights.get(k));
                        removeActor(rightLights.get(k));
                    }
                    leftLights.set(k, leftActive);
                    rightLights.set(k, rightActive);

                    addActor(leftActive);
                    addActor(rightActive);
                }

                // Passes the remaining steps to the next bulb, clamped at zero so the outer bulbs
                // fall into the clearing branch.
                numBulbsActivated -= LIGHTS.length - 1;
                if (numBulbsActivated < 0)
                {
                    numBulbsActivated = 0;
                }
            }
        }
    }

    /**
     * Each win animation forwards to the player panel and also flashes the bulbs, which does
     * nothing outside the bulb-bar layout or when no bulb is lit.
     */
    public void runWinAnimation(int seat, long win)
    {
        if (playerPanel != null)
        {
            playerPanel.runWinAnimation(seat, win);
        }
        flashProgressLights();
    }

    public void runPostBonusAnimation(int seat, long win)
    {
        if (playerPanel != null)
        {
            playerPanel.runPostBonusAnimation(seat, win);
        }
        flashProgressLights();
    }

    public void runBigWinAnimation(int seat, long win)
    {
        if (playerPanel != null)
        {
            playerPanel.runBigWinAnimation(seat, win);
        }
        flashProgressLights();
    }

    public void runBonusWinAnimation(int seat, long win)
    {
        if (playerPanel != null)
        {
            playerPanel.runBonusWinAnimation(seat, win);
        }
        flashProgressLights();
    }

    public void runBonusTileMove(float x, float y)
    {
        if (playerPanel != null)
        {
            playerPanel.runBonusTileMove(x, y);
        }
    }

    /**
     * jackpotWinnings is created only in this layout, and the guard matches exactly the
     * constructor branch that builds it.
     */
    public void updateJackpot(long amount)
    {
        if (isJackpot && !isItemCollect)
        {
            jackpotWinnings.setText(StringUtility.formatDecimal(amount, false));
        }
    }

    /**
     * Skipped for non happy-hour panels and while the bar is hidden; then isHappyHourActive keeps
     * its value from before hiding, and resetTilePositions re-applies that value.
     */
    public void updateHappyHourTimer(String str, boolean isActive)
    {
        if (!isHappyHour || isItemCollect || !panel.isVisible())
        {
            return;
        }

        // Visuals switch only on a change. The flag is stored after startHappyHour, which still
        // works because the header timeline reads it only at the end of an iteration, after its
        // 500 pause.
        if (isActive != isHappyHourActive)
        {
            if (isActive)
            {
                startHappyHour();
            }
            else
            {
                stopHappyHour();
            }
        }
        isHappyHourActive = isActive;

        if (isHappyHourActive)
        {
            happyHourTimerText.setText(str);
            happyHourButtonText.setText(HAPPY_HOUR_TEXT_ACTIVE);
        }
        else
        {
            happyHourButtonText.setText(HAPPY_HOUR_TEXT_INACTIVE);
        }
    }

    /**
     * Wraps the id in an anonymous GenericUser that overrides only getUserId, then puts the image
     * on the starter tile.
     */
    public void setHappyHourStarterUser(final int userId, final byte[] userImg)
    {
        if (isItemCollect)
        {
            return;
        }
        happyHourStarterAvatar.setUser(new GenericUser() {
            @Override
            public int getUserId() {
                return userId;
            }
        });
        happyHourStarterAvatar.setAvatar(userImg);
    }

    /**
     * The price is stored in every layout, but the label is updated only outside item-collect
     * mode.
     */
    public void setHappyHourLocalizedPrice(String localizedPrice)
    {
        happyHourLocalizedPrice = localizedPrice;
        if (!isItemCollect)
        {
            happyHourButtonCost.setText(localizedPrice);
        }
    }

    /**
     * Toggles the hit area together with the arrow so a hidden arrow cannot be clicked.
     */
    public void showArrow(boolean visible)
    {
        bigButton.setVisible(visible);
        rightButton.setVisible(visible);
    }

    /**
     * Delays the hide with a zero-length Tween.call on game.tweenManager, scheduled from the
     * render thread, so it runs after duration in tween time.
     */
    public void hideCommunityBonusPanel(final float duration)
    {
        Gdx.app.postRunnable(new Runnable() { @Override
        public void run()
        {
            Tween resetTween = Tween.call(new TweenCallback()  {
                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    hideCommunityBonusPanel();
                }
            });
            resetTween.delay(duration);
            resetTween.start(game.tweenManager);
        }});
    }

    /**
     * Hides the bar, bulbs, lights, the current layout's actors and the arrow; playerPanel and
     * bigButton are left as they are. resetTilePositions undoes this.
     */
    public void hideCommunityBonusPanel()
    {
        panel.setVisible(false);
        for (SpriteActor actor : leftBulbs)
        {
            actor.setVisible(false);
        }
        for (SpriteActor actor : rightBulbs)
        {
            actor.setVisible(false);
        }

        for (SpriteActor actor : leftLights)
        {
            if (actor != null)
            {
                actor.setVisible(false);
            }
        }
        for (SpriteActor actor : rightLights)
        {
            if (actor != null)
            {
                actor.setVisible(false);
            }
        }

        if (isJackpot && !isItemCollect)
        {
            jackpotWinnings.setVisible(false);
            if (jackpotType == 1 ||
                jackpotType == 3)
            {
                jackpotPanel.setVisible(false);
            }
            else
            {
                bannerBg.setVisible(false);
                bannerBgAnim.get(0).setVisible(false);
                bannerBgAnim.get(1).setVisible(false);
                jackpotContainer.setVisible(false);
                happyHourBeerInactive.setVisible(false);
                happyHourBeerActive.setVisible(false);
                happyHourStarterAvatar.setVisible(false);
                happyHourSpeechBubble.setVisible(false);
                happyHourTimer.setVisible(false);
                happyHourButton.setVisible(false);
                happyHourTimerText.setVisible(false);
                happyHourButtonText.setVisible(false);
                happyHourButtonCost.setVisible(false);
                happyHourMultiplier.setVisible(false);
                happyHourChipsPayout.setVisible(false);
            }
        }
        else if (isItemCollect)
        {
            itemBar.setVisible(false);
        }
        else
        {
            communityBonusText.setVisible(false);
        }

        rightButton.setVisible(false);
    }

    public void startFreeSpinAnimation()
    {
        flashProgressLights();
    }

    /**
     * Needs the bulb-bar layout, at least one lit bulb and no flash already running. Inner lit
     * bulbs fade to 0.3 and back while the outermost lit bulb fades to 0 and back, each timeline
     * repeated numFlash times with no delay; only the outermost timeline's END callback clears
     * flashingLights.
     */
    public void flashProgressLights()
    {
        final int numFlash = 3;
        if (!isJackpot && !isItemCollect && !flashingLights && numActiveLights > 0)
        {
            flashingLights = true;
            Gdx.app.postRunnable(new Runnable() { @Override
            public void run() {
                // Stops one short because the outermost lit bulb gets its own timeline below;
                // numActiveLights cannot change meanwhile since updateProgress is skipped while
                // flashing.
                for (int k = 0; k < numActiveLights - 1; ++k)
                {
                    Timeline fade = Timeline.createSequence();

                    fade.beginParallel();
                    fade.push(Tween.to(leftLights.get(k), 4, LIGHTS_FADE_DURATION)
                            .target(0.3f));
                    fade.push(Tween.to(rightLights.get(k), 4, LIGHTS_FADE_DURATION)
                            .target(0.3f));
                    fade.end();

                    fade.beginParallel();
                    fade.push(Tween.to(leftLights.get(k), 4, LIGHTS_FADE_DURATION)
                            .target(1.0f));
                    fade.push(Tween.to(rightLights.get(k), 4, LIGHTS_FADE_DURATION)
                            .target(1.0f));
                    fade.end();

                    fade.repeat(numFlash, 0f);
                    fade.start(game.tweenManager);
                }

                Timeline lastFade = Timeline.createSequence();
                lastFade.beginParallel();
                lastFade.push(Tween.to(leftLights.get(numActiveLights - 1), 4, LIGHTS_FADE_DURATION)
                        .target(0f));
                lastFade.push(Tween.to(rightLights.get(numActiveLights - 1), 4, LIGHTS_FADE_DURATION)
                        .target(0f));
                lastFade.end();

                lastFade.beginParallel();
                lastFade.push(Tween.to(leftLights.get(numActiveLights - 1), 4, LIGHTS_FADE_DURATION)
                        .target(1f));
                lastFade.push(Tween.to(rightLights.get(numActiveLights - 1), 4, LIGHTS_FADE_DURATION)
                        .target(1f));
                lastFade.end();

                lastFade.repeat(numFlash, 0f);
                lastFade.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        flashingLights = false;
                    }
                });
                lastFade.setCallbackTriggers(TweenCallback.END);
                lastFade.start(game.tweenManager);
            }
        });
        }
    }

    /**
     * Restores what hideCommunityBonusPanel hid and resets the player panel's tiles. The banner's
     * active-only actors are not shown directly; startHappyHour or stopHappyHour chooses them from
     * isHappyHourActive.
     */
    public void resetTilePositions()
    {
        panel.setVisible(true);
        for (SpriteActor actor : leftBulbs)
        {
            actor.setVisible(true);
        }
        for (SpriteActor actor : rightBulbs)
        {
            actor.setVisible(true);
        }
        for (SpriteActor actor : leftLights)
        {
            if (actor != null)
            {
                actor.setVisible(true);
            }
        }
        for (SpriteActor actor : rightLights)
        {
            if (actor != null)
            {
                actor.setVisible(true);
            }
        }
        if (playerPanel != null)
        {
            playerPanel.resetTilePositions();
        }

        if (isJackpot && !isItemCollect)
        {
            jackpotWinnings.setVisible(true);
            if (jackpotType == 1 ||
                jackpotType == 3)
            {
                jackpotPanel.setVisible(true);
            }
            else
            {
                bannerBg.setVisible(true);
                jackpotContainer.setVisible(true);
                happyHourChipsPayout.setVisible(true);
                happyHourMultiplier.setVisible(true);
                happyHourButton.setVisible(true);
                happyHourButtonText.setVisible(true);
                happyHourButtonCost.setVisible(true);

                if (isHappyHourActive)
                {
                    startHappyHour();
                }
                else
                {
                    stopHappyHour();
                }
            }
        }
        else if (isItemCollect)
        {
            itemBar.setVisible(true);
        }
        else
        {
            communityBonusText.setVisible(true);
        }

        rightButton.setVisible(true);
    }

    /**
     * Shows the active-only actors, hides the inactive beer and switches to the orange button
     * style, then starts the header animation on the render thread. Needs the banner layout, since
     * these actors exist only there.
     */
    public void startHappyHour()
    {
        bannerBgAnim.get(0).setVisible(true);
        bannerBgAnim.get(1).setVisible(true);
        happyHourTimer.setVisible(true);
        happyHourTimerText.setVisible(true);
        happyHourStarterAvatar.setVisible(true);
        happyHourBeerActive.setVisible(true);
        happyHourSpeechBubble.setVisible(true);
        happyHourBeerInactive.setVisible(false);
        happyHourButton.setStyle(HAPPY_HOUR_ACTIVE);

        Gdx.app.postRunnable(new Runnable() { @Override            public void run()
        {
            // Zero-length type 4 tweens set the two header frames to opposite targets, swap them
            // after a 500 pause, and the timeline repeats without end with 500 between iterations.
            // Its END callback kills it once isHappyHourActive is false, so the loop stops at the
            // next iteration end after happy hour ends.
            Timeline banner = Timeline.createSequence();
            banner.push(Tween.to(bannerBgAnim.get(0), 4, 0f).target(0f));
            banner.push(Tween.to(bannerBgAnim.get(1), 4, 0f).target(1f));
            banner.pushPause(500f);
            banner.push(Tween.to(bannerBgAnim.get(0), 4, 0f).target(1f));
            banner.push(Tween.to(bannerBgAnim.get(1), 4, 0f).target(0f));
            banner.setCallbackTriggers(TweenCallback.END);
            banner.setCallback(new TweenCallback() {
                CommunityBonusPanel communityBonusPanel = CommunityBonusPanel.this;
                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    if (!communityBonusPanel.isHappyHourActive)
                    {
                        source.kill();
                    }
                }
            });
            banner.repeat(-1,500f);
            banner.start(game.tweenManager);
        }});
    }

    /**
     * Reverses startHappyHour's visibility and button style; the header loop stops itself through
     * its callback rather than here.
     */
    public void stopHappyHour()
    {
        bannerBgAnim.get(0).setVisible(false);
        bannerBgAnim.get(1).setVisible(false);
        happyHourTimer.setVisible(false);
        happyHourTimerText.setVisible(false);
        happyHourStarterAvatar.setVisible(false);
        happyHourBeerActive.setVisible(false);
        happyHourSpeechBubble.setVisible(false);
        happyHourBeerInactive.setVisible(true);
        happyHourButton.setStyle(HAPPY_HOUR_INACTIVE);
    }

    /**
     * Needs the item-collect layout with a player panel, since itemBar and playerPanel are used
     * unchecked. A double collect animates 2 items instead of 1, and index is 1-based: index 1
     * targets slot 0 of the item bar. The seat position is read in this group's space and
     * converted into the item bar's local space.
     */
    public void collectItem(int seat, int index, boolean isDouble, Runnable doneCallback)
    {
        int numItems = 1;
        if (isDouble)
        {
            numItems = 2;
        }

        //player panel idx to playerPaneSpace
        Vector2 itemOrigin = new Vector2(playerPanel.getPlayerX(seat), playerPanel.getPlayerY(seat));

        //playerPaneSpace to itemBarSpace
        itemOrigin = localToDescendantCoordinates(itemBar, itemOrigin);

        itemBar.animateItemToIndex(itemOrigin, index - 1, numItems, doneCallback);
    }

    /**
     * Forwards straight to the item bar, so it applies only in item-collect mode.
     */
    public void setItemProgress(int progress, int goal)
    {
        itemBar.setProgress(progress, goal);
    }

    /**
     * Converts each seat's player position into item-bar coordinates; a null seat leaves a null
     * entry at the same index so the array stays aligned with seats. Without a player panel it
     * returns before animating and never runs doneCallback.
     */
    public void animateItemReward(Integer[] seats, Runnable doneCallback)
    {
        if (playerPanel == null)
        {
            return;
        }

        Vector2[] seatLocations = new Vector2[seats.length];
        for (int k = 0; k < seats.length; ++k)
        {
            if (seats[k] == null)
            {
                continue;
            }
            seatLocations[k] = localToDescendantCoordinates(itemBar,
                    new Vector2(playerPanel.getPlayerX(seats[k]), playerPanel.getPlayerY(seats[k])));
        }

        itemBar.animateWin(seatLocations, doneCallback);
    }
}
