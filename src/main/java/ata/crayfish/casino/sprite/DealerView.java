/*
 * Shows the dealer's seat: the dealer's cards in a centred, unrotated row at scale 0.36, and a bet
 * panel above it with a chip icon and a yellow amount label. It overrides the layout hooks of
 * SeatView. clearCards also resets the bet to zero.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DealerView extends SeatView {

    /** card scale for dealer cards sprites */
    public static final float CARD_SCALE = 0.36f;
    /**
     * Card spacing before scaling; with CARD_SCALE it gives a 36 px step between card centres.
     */
    private static final float CARD_SIZE = 100;

    private long bet;
    private Group betPanel = new Group();
    private Label betLabel;

    public DealerView(CrayfishGame game) {
        super(game);

        betPanel.setSize(80f, 30f);
        betPanel.setPosition(-betPanel.getWidth() / 2, 28);
        addActor(betPanel);

        SpriteActor chip = new SpriteActor(game.getTexture("bet_chip"));
        float offset = (betPanel.getHeight() - chip.getHeight()) / 2;
        chip.setPosition(offset, offset);
        betPanel.addActor(chip);

        betLabel = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 16, Color.YELLOW);
        ((DistanceFieldLabel)betLabel).setAlignment(Align.left);
        // offset is the chip's vertical margin in the 30 px panel. The label starts after the chip
        // with that margin on both sides.
        betLabel.setPosition(chip.getWidth() + offset * 2, (betPanel.getHeight() - betLabel.getHeight()) / 2);
        betLabel.setSize(betPanel.getWidth() - betLabel.getX(), betPanel.getHeight() - offset * 2);
        betPanel.addActor(betLabel);
    }

    @Override
    protected List<Vector2> getCardPositions(Collection<CardSprite> cards) {
        List<Vector2> poses = new ArrayList<Vector2>();

        // The first centre sits half the row's width left of zero, plus half a card. Example: 3
        // cards give -54 + 18 = -36, then 0 and 36.
        float x = -(cards.size() * CARD_SIZE * CARD_SCALE) / 2 + CARD_SIZE * CARD_SCALE / 2;
        for(CardSprite card : cards) {
            poses.add(new Vector2(x, 0));
            x += CARD_SIZE * CARD_SCALE;
        }

        return poses;
    }

    @Override
    protected List<Float> getCardRotations(Collection<CardSprite> cards) {
        // Adds one zero rotation per card so the list lines up index for index with
        // getCardPositions.
        List<Float> rotations = new ArrayList<Float>();

        for(int i = 0; i < cards.size(); i++) {
            rotations.add(0f);
        }

        return rotations;
    }

    @Override
    protected float getCardScale() {
        return CARD_SCALE;
    }

    @Override
    protected float getDealDuration() {
        return 621f;
    }

    @Override
    public void clearCards(boolean showHoleCard, Runnable doneClearCallback) {
        super.clearCards(showHoleCard, doneClearCallback);
        // Runs after the superclass clears the cards, so the panel reads 0 once a hand is cleared.
        setBet(0);
    }

    public void setBet(final long bet) {
        // The field is updated at once for getBet, while the label text changes later on the
        // render thread.
        this.bet = bet;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                betLabel.setText(StringUtility.formatDecimal(bet, true, 1));
            }
        });
    }

    public long getBet() {
        return bet;
    }

    public Vector2 getBetLabelPosition() {
        // Converts the label's position inside betPanel to stage coordinates.
        return betPanel.localToStageCoordinates(new Vector2(betLabel.getX(), betLabel.getY()));
    }
}
