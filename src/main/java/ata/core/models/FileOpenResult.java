/*
 * Holds a handle string and a file size, set in the constructor and read only through the getters.
 */
package ata.core.models;

public class FileOpenResult {
	private String handle;
	private int fileSize;
	
	public FileOpenResult(String handle, int fileSize) {
		this.handle = handle;
		this.fileSize = fileSize;
	}
	
	public String getHandle() {
		return handle;
	}
	
	public int getFileSize() {
		return fileSize;
	}
}
