package ata.core.licensing;

/**
 * Stand-in for the Play licensing library's Policy: decides from the licensing server's answers
 * whether the app may run.
 */
public interface Policy {
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;

	boolean allowAccess();

	void processServerResponse(int response, ResponseData rawData);
}
