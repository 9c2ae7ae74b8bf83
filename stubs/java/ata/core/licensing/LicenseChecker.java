package ata.core.licensing;

import android.content.Context;

/**
 * Stand-in for the Play licensing library's LicenseChecker, which asks the store's licensing
 * service whether this install is licensed. No store is behind it here, so every check is
 * refused: the policy hears NOT_LICENSED with no signed data and the callback is not allowed.
 */
public class LicenseChecker {
	private final Policy policy;

	/**
	 * Context and key are ignored here, unlike in the library.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		this.policy = policy;
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		policy.processServerResponse(Policy.NOT_LICENSED, null);
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
