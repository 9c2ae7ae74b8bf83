/*
 * Unchecked error carrying a numeric type and a name; its message is the type's label followed by
 * the name.
 */
package ata.kollage;

/**
 * An animation or a texture could not be loaded. The type tells which: 1 for an animation the
 * native runtime could not create, 2 for a texture that is missing.
 */
public class AnimationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int type;
	private final String name;

	public AnimationException(int type, String name) {
		// For example type 2 with name x gives the message "Texture missing: x", and type 0 gives
		// "Unknown error: x".
		super(getTypeName(type) + ": " + name);
		this.type = type;
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public static String getTypeName(int type) {
		switch (type) {
		case 1:
			return "Animation not created";
		case 2:
			return "Texture missing";
		default:
			return "Unknown error";
		}
	}
}
