/*
 * Lists the moderation actions, pairing each with a numeric code and a display label.
 */
package ata.crayfish.casino.fragments;

enum ReportAction {
	UNFRIEND(1, "Unfriend"),
	REPORT_PHOTO(2, "Report Photo"),
	REPORT_PLAYER(3, "Report Player"),
	BLOCK(4, "Block User"),
	UNBLOCK(5, "Unblock User"),
	DISABLE_MESSAGING(6, "Disable Messaging"),
	DISABLE_IMAGE_UPLOAD(7, "Disable Image Upload");

	/**
	 * Codes run from 1 to 7 in declaration order and are read through getValue.
	 */
	private int value;
	private String text;

	ReportAction(int value, String text) {
		this.value = value;
		this.text = text;
	}

	public int getValue() {
		return value;
	}

	public String getText() {
		return text;
    }
}
