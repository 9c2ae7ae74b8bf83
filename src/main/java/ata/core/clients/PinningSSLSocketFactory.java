/*
 * Both factories build a TLS SSLContext around one PinningTrustManager and hand its socket factory
 * to HttpClient's SSLSocketFactory. In getDefault the platform's default trust manager checks the
 * chain first. Only a chain it accepts is then compared with the pins. Either failure throws a
 * CertificateException, which ends the handshake.
 */
package ata.core.clients;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * TLS socket factories for the remote client. getDefault trusts a server only if the system
 * trusts its certificate chain and one certificate of the chain has a public key whose SHA-256
 * digest is among the given pins. getInsecure, for development servers, accepts any certificate
 * and any host name.
 */
public class PinningSSLSocketFactory extends SSLSocketFactory {

	private PinningSSLSocketFactory(TrustManager trustManager) throws GeneralSecurityException {
		super(createContext(trustManager).getSocketFactory());
	}

	/**
	 * Null key managers and a null random source leave both to the installed provider's defaults.
	 */
	private static SSLContext createContext(TrustManager trustManager) throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { trustManager }, null);
		return context;
	}

	public static SSLSocketFactory getDefault(String host, Context context, String[] pins)
			throws GeneralSecurityException {
		// A null KeyStore makes the factory use the platform's default trusted certificates; the
		// first trust manager it returns is taken as the X509 one.
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		return new PinningSSLSocketFactory(new PinningTrustManager(
				(X509TrustManager) factory.getTrustManagers()[0], pins));
	}

	public static SSLSocketFactory getInsecure(String host, Context context, String[] pins)
			throws GeneralSecurityException {
		SSLSocketFactory factory = new PinningSSLSocketFactory(new PinningTrustManager(null, null));
		factory.setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
		return factory;
	}

	/**
	 * With no system trust manager and no pins it accepts every server.
	 */
	private static class PinningTrustManager implements X509TrustManager {
		private final X509TrustManager systemTrustManager;
		private final String[] pins;

		PinningTrustManager(X509TrustManager systemTrustManager, String[] pins) {
			this.systemTrustManager = systemTrustManager;
			this.pins = pins;
		}

		/**
		 * This manager only checks servers; any client check fails.
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			throw new CertificateException("Client certificates are not accepted");
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			if (systemTrustManager == null) {
				return;
			}
			// The platform check comes first, so a chain it rejects throws before any pin is
			// compared.
			systemTrustManager.checkServerTrusted(chain, authType);
			// One matching certificate anywhere in the chain, leaf or issuer, is enough.
			for (X509Certificate certificate : chain) {
				// The digest covers the encoded public key (its X.509 SubjectPublicKeyInfo form),
				// not the whole certificate. A reissued certificate with the same key therefore
				// still matches.
				String digest = sha256(certificate.getPublicKey().getEncoded());
				for (String pin : pins) {
					// Pins are lowercased to match the lowercase hex digest, so an uppercase hex
					// pin still matches; pins must be hex text.
					if (pin.toLowerCase(Locale.US).equals(digest)) {
						return;
					}
				}
			}
			throw new CertificateException("No certificate of the chain matches a pin");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Advertises the platform's accepted issuers, or none without a platform manager.
			return systemTrustManager == null ? new X509Certificate[0] : systemTrustManager
					.getAcceptedIssuers();
		}

		/**
		 * Each digest byte becomes two lowercase hex digits, so the 32-byte digest gives 64
		 * characters; a byte 0x0a, for instance, becomes "0a". A missing SHA-256 algorithm
		 * surfaces as a CertificateException, so the check fails rather than passes.
		 */
		private static String sha256(byte[] data) throws CertificateException {
			try {
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
					hex.append(String.format(Locale.US, "%02x", b));
				}
				return hex.toString();
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
		}
	}
}
