/*
 * Builds a leaderboard bar as a scene2d group, centred on the group's x origin. It holds a bar
 * sprite, either a tournament title or a LEADERBOARD label, prize and timer labels, a PlayerPanel
 * for the players, and buttons with no style that act as invisible touch areas for the listeners
 * passed in. Player data calls go straight to the PlayerPanel, while this class updates the
 * max-winnings and timer labels itself.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.models.GenericUser;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;

import java.util.List;

public class LeaderboardContextPanel extends Group {

    private static final String TAG = "SlotGame";
    private Actor panel;
    private Actor tournamentText;
    private int maxWinnings;
    private CrayfishGame game;


    private Actor leftButton;
    private PlayerPanel playerPanel;

    private boolean isTournament;

    private Actor diamondIcon;

    private DistanceFieldLabel leaderboardLabel;
    private DistanceFieldLabel prizeLabel;
    private DistanceFieldLabel upToLabel;
    private DistanceFieldLabel maxWinningsLabel;
    private DistanceFieldLabel timeLeftLabel;
    private DistanceFieldLabel timerLabel;


    /**
     * isTournament chooses between the tournament title sprite and the LEADERBOARD label. The
     * three listeners go to the player panel, the tall side touch area and the central touch area,
     * in that order.
     */
    public LeaderboardContextPanel(final CrayfishGame game, final ClickListener playerPanelListener, final ClickListener sideButtonListener,
                                   final ClickListener panelButtonListener, final boolean isTournament) {

        this.game = game;
        this.isTournament = isTournament;

        panel = new SpriteActor(game.getTexture("community_bonus/community_bonus_bar"));
        // Shifting left by half the bar's width centres it on x = 0, so a 400-wide bar runs from
        // -200 to 200. Every other child uses coordinates in this same frame.
        panel.setPosition(-panel.getWidth() / 2, -43);

        addActor(panel);


        if (isTournament) {
            tournamentText = new SpriteActor(game.getTexture("community_bonus/tournament_title"));
            tournamentText.setScale(0.6f);
            // getWidth returns the unscaled width, so this centring offset is worked out from the
            // full-size texture, not the 0.6 drawn size.
            tournamentText.setPosition(-tournamentText.getWidth() / 2 - 25, -50);
            addActor(tournamentText);

        } else {

            leaderboardLabel = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 12, Color.ORANGE);
            // Each label in the row sits at y = -42 plus its own height, the same formula used for
            // all of them.
            leaderboardLabel.setPosition(-35, -42 + leaderboardLabel.getHeight());
            leaderboardLabel.setText("LEADERBOARD");
            addActor(leaderboardLabel);
        }

        // An empty ButtonStyle has no drawables, so panelButton and sideButton draw nothing and
        // only catch touches over their sized area.
        Button.ButtonStyle style = new Button.ButtonStyle();


        Button panelButton = new Button(style);
        panelButton.setSize(100, 30);
        panelButton.setPosition(-50, -45);
        panelButton.addListener(panelButtonListener);
        // It is added after the bar and title, and scene2d hit-tests children from last to first,
        // so it gets touches before them.
        addActor(panelButton);


        prizeLabel = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 12, Color.ORANGE);
        prizeLabel.setPosition(45, -42 + prizeLabel.getHeight());
        prizeLabel.setText("PRIZE");
        addActor(prizeLabel);

        upToLabel = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 12, Color.WHITE);
        upToLabel.setPosition(78, -42 + upToLabel.getHeight());
        upToLabel.setText("UP TO");
        addActor(upToLabel);

        diamondIcon = new SpriteActor(game.getTexture("community_bonus/diamond_ic"));
        // The centred origin makes the 0.33 scale shrink the icon about its middle. The position
        // still refers to the unscaled corner.
        diamondIcon.setOrigin(diamondIcon.getWidth() / 2, diamondIcon.getHeight() / 2);
        diamondIcon.setScale(0.33f);
        diamondIcon.setPosition(98, -49);
        addActor(diamondIcon);

        maxWinningsLabel = new DistanceFieldLabel(game, "Mission-Gothic", 12, Color.WHITE);
        maxWinningsLabel.setPosition(124, -42 + maxWinningsLabel.getHeight());
        // This text stays on screen until setMaxWinnings replaces it.
        maxWinningsLabel.setText("9001");
        addActor(maxWinningsLabel);


        timeLeftLabel = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 12, Color.ORANGE);
        timeLeftLabel.setPosition(-143, -42 + timeLeftLabel.getHeight());
        timeLeftLabel.setText("TIME LEFT");
        // Both timer labels stay hidden until the first updateTime call, and nothing in this class
        // hides them again.
        timeLeftLabel.setVisible(false);
        addActor(timeLeftLabel);

        timerLabel = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 12, Color.WHITE);
        timerLabel.setPosition(-90, -42 + timerLabel.getHeight());
        timerLabel.setText("00:13:37");
        timerLabel.setVisible(false);
        addActor(timerLabel);


        // The PlayerPanel owns the per-user tiles, and most public methods below only forward to
        // it.
        playerPanel = new PlayerPanel(game, playerPanelListener, 3);

        addActor(playerPanel);


        SpriteDrawable arrowDrawable = new SpriteDrawable(game.getTexture("community_bonus/bt_arrow_left"));

        leftButton = new Button(arrowDrawable);
        leftButton.setPosition(-(panel.getWidth() / 2) + 2f, 0);
        addActor(leftButton);

        // This 30x70 touch area at the bar's left edge reuses the empty style. It is added last,
        // so where it overlaps earlier children such as the arrow button, it takes the touch
        // first.
        Button sideButton = new Button(style);
        sideButton.setSize(30, 70);
        sideButton.setPosition(-panel.getWidth() / 2, -20);
        sideButton.addListener(sideButtonListener);

        addActor(sideButton);

    }

    /**
     * Returns the bar's size rather than the bounds of all children, so callers lay this group out
     * by the bar alone.
     */
    @Override
    public float getHeight() {
        return panel.getHeight();
    }

    @Override
    public float getWidth() {
        return panel.getWidth();
    }

    public void updateWinnings(int user, long score) {
        playerPanel.updateWinnings(user, score);
    }

    public void updateRank(int user, int rank) {
        playerPanel.updateRank(user, rank);
    }

    public void setMaxWinnings(int maxWinnings) {
        // StringUtility formats the int before it is shown in the label.
        maxWinningsLabel.setText(StringUtility.formatDecimal(maxWinnings, true, false));
    }


    public void setAvatar(int userId, byte[] avatar, boolean animated) {
        playerPanel.setAvatar(userId, avatar, animated);
    }

    public void updateAvatar(int user, byte[] byteArray) {
        playerPanel.updateAvatar(user, byteArray);
    }

    public void refreshDynamicContent() {
        playerPanel.refreshDynamicContent();
    }

    public void addUser(GenericUser user, int winnings, boolean local) {
        playerPanel.addUser(user, winnings, local);
    }

    public void removeUser(int userId, boolean animated) {
        playerPanel.removeUser(userId, animated);
    }


    public void updateTime(String timeLeft) {

        // Setting both labels visible on each call means the first timer update is what reveals
        // them.
        timeLeftLabel.setVisible(true);
        timerLabel.setVisible(true);
        timerLabel.setText(timeLeft);


    }

    public void resetTilePositions() {
        // The bar is made visible before the player tiles are reset.
        panel.setVisible(true);
        playerPanel.resetTilePositions();
    }

    public void setUsers(List<GenericUser> usersList, List<Integer> ranks, List<Long> scores, boolean animate) {
        // Forwards the parallel lists, adding a fixed 2000f as PlayerPanel's last argument.
        playerPanel.setUsers(usersList, ranks, scores, animate, 2000f);
    }

    public void clearLeaderboard() {
        // Only the avatars are hidden, through PlayerPanel, and the labels keep their last text.
        playerPanel.hideAllAvatars();
    }

}
