package ata.core.licensing;

/**
 * Stand-in for the Play licensing library's LicenseCheckerCallback: the outcome of a licence
 * check.
 */
public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
