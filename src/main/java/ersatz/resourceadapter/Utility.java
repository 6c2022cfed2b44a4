/*
 * Static helpers shared by the adapter. log writes info-level messages to the adapter's named
 * logger, which the tests also watch. getPasswordCredential picks the credential that belongs to a
 * given factory.
 */
package ersatz.resourceadapter;

import java.util.logging.Logger;

import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * The adapter's log, a java.util.logging logger, and the credential lookup for new connections.
 */
public class Utility {

	static final Logger logger = Logger.getLogger("ersatz.resourceadapter");

	public static void log(String msg) {
		logger.info(msg);
	}

	/**
	 * Returns the subject's private PasswordCredential for the given factory, or null where it
	 * holds none.
	 */
	public static PasswordCredential getPasswordCredential(ManagedConnectionFactory mcf,
		Subject subject, ConnectionRequestInfoImpl info) {
		// Matches by the factory's equals, so an equally configured factory instance also matches.
		// info is not consulted, and the first match in the set's iteration order wins.
		for (PasswordCredential pc : subject.getPrivateCredentials(PasswordCredential.class)) {
			if (mcf.equals(pc.getManagedConnectionFactory())) {
				return pc;
			}
		}
		return null;
	}
}
