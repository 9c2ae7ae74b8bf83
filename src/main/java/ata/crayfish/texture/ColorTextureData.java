/*
 * Supplies libGDX with a solid-colour image of a fixed size, built as an RGBA8888 pixmap at upload
 * time. The texture calls consumePixmap on every upload and, because disposePixmap returns true,
 * frees each pixmap after use; nothing is cached, so prepare has no work to do.
 */
package ata.crayfish.texture;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Texture data of one solid colour. The pixmap is made anew on each upload, so the texture is
 * managed and comes back after a context loss.
 */
public class ColorTextureData implements TextureData {
	private final int width;
	private final int height;
	/**
	 * Channels in the 0 to 1 range that Pixmap.setColor takes.
	 */
	private final float red, green, blue, alpha;
	
	public ColorTextureData(int width, int height, float red, float green, float blue, float alpha) {
		this.width = width;
		this.height = height;
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}
	
	@Override
	public TextureDataType getType() {
		return TextureDataType.Pixmap;
	}
	
	@Override
	public boolean isPrepared() {
		return true;
	}
	
	@Override
	public void prepare() {
	}
	
	@Override
	public Pixmap consumePixmap() {
		Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		pixmap.setColor(red, green, blue, alpha);
		pixmap.fill();
		return pixmap;
	}
	
	@Override
	public boolean disposePixmap() {
		return true;
	}
	
	@Override
	public void consumeCustomData(int target) {
		// Only Custom-type data is asked to upload itself, and getType reports Pixmap, so libGDX
		// does not call this.
		throw new GdxRuntimeException("This TextureData implementation does not upload data itself");
	}
	
	@Override
	public int getWidth() {
		return width;
	}
	
	@Override
	public int getHeight() {
		return height;
	}
	
	@Override
	public Pixmap.Format getFormat() {
		return Pixmap.Format.RGBA8888;
	}
	
	@Override
	public boolean useMipMaps() {
		return false;
	}
	
	@Override
	public boolean isManaged() {
		return true;
	}
}
