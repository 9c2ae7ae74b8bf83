/*
 * Shows a user's avatar in a tile whose size always reports as 45 by 45. The avatar actor is
 * created on the render thread by the first setAvatar call, and later calls swap in new image
 * data. isShown and showAvatar use that actor directly, so they depend on setAvatar's posted work
 * having already run.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.interfaces.PlayerTile;
import ata.crayfish.models.GenericUser;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;

public class SimplePlayerTile extends Group implements PlayerTile {
	private GenericUser user = null;
	private GameAvatar avatar;
	private CrayfishGame game;

	/**
	 * Package-private, so only classes in this package can create tiles.
	 */
	SimplePlayerTile(CrayfishGame game) {
		this.game = game;
	}

	@Override
	public GenericUser getUser() {
		return user;
	}

	public void setUser(GenericUser user) {
		this.user = user;
	}

	@Override
	public boolean isShown() {
		return avatar.isVisible();
	}

	public void showAvatar(boolean show) {
		avatar.setVisible(show);
	}

	public void setAvatar(final byte[] imageData) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				if (avatar == null) {
					avatar = new GameAvatar(game, false, imageData, true);
					avatar.setPosition(0, 0);
					addActor(avatar);
				} else {
					avatar.setAvatar(imageData, true);
				}
			}
		});
	}

	@Override
	public float getHeight() {
		return 45;
	}

	@Override
	public float getWidth() {
		return 45;
	}

}
