/*
 * A scene2d Label that draws its text through a distance-field font shader. The constructor loads
 * the named .fnt file and its texture through the game. It also makes sure one static
 * ShaderProgram exists for the current Gdx.app. draw flushes the batch, swaps in that shader with
 * a smoothing uniform derived from the font scale, draws, then restores the default shader.
 */
package ata.crayfish.sprite;

import ata.crayfish.CrayfishGame;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

public class DistanceFieldLabel extends Label {
	private static ShaderProgram fontShader;
	
	private static Application gdxApp;
	
	public DistanceFieldLabel(CrayfishGame game, String fontName, float scale, Color color) {
	  this(game, "", fontName, scale, color);
	}
	
	public DistanceFieldLabel(CrayfishGame game, String text, String fontName, float scale, Color color) {
		super(text,
		    new LabelStyle(
	            new BitmapFont(
	                new BitmapFont.BitmapFontData(Gdx.files.internal("fonts/" + fontName + ".fnt"), false),
	                game.getTexture("fonts/" + fontName, true), false
                ),
                color
		    )
      );
		
		// The shader is shared; rebuild it when the application instance changes
		if (gdxApp == null || gdxApp != Gdx.app) {
			fontShader = new ShaderProgram(Gdx.files.internal("font.vert"), Gdx.files.internal("font.frag"));
			if (!fontShader.isCompiled()) {
				Gdx.app.error("PokerGame", "compilation failed: \n" + fontShader.getLog());
			}
			gdxApp = Gdx.app;
		}
		// The given scale is divided by 20, so a scale of 20 draws at native size and 10 gives
		// 0.5.
		setFontScale(scale / 20f);
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
  	batch.flush();
  	
  	batch.setShader(fontShader);
  	// Smoothing falls as the scale grows: 0.25 / (2 × scale), so font scale 1 gives 0.125 and
  	// scale 0.5 gives 0.25.
  	fontShader.setUniformf("smoothing", 1.0f / 4.0f / (this.getFontScaleX() * 2.f));
  	
  	super.draw(batch, parentAlpha);
  	
  	batch.setShader(null);
  	batch.flush();
  }
}
