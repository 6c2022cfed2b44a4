/*
 * Builds factories and managed connections directly, without a container. It checks which
 * credentials a new connection takes, that factory equality and hashing follow the configuration,
 * that a resource adapter can be set only once, how idle connections are matched, and how events
 * fan out to listeners.
 */
package ersatz.resourceadapter;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import org.junit.Test;

/**
 * Rules of the connection factory and managed connections, called as the container calls them.
 */
public class RulesTest {

	/**
	 * Factories built here differ only by server name, so equal server names must give equal
	 * factories.
	 */
	static ManagedConnectionFactoryImpl factory(String serverName) throws ResourceException {
		ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
		ResourceAdapterImpl ra = new ResourceAdapterImpl();
		ra.setEIS_URL("eis://localhost:7000");
		mcf.setServerName(serverName);
		mcf.setPortNumber("7000");
		mcf.setProtocol("tcp");
		mcf.setDUserName("dflt");
		mcf.setDPassword("dpw");
		mcf.setResourceAdapter(ra);
		return mcf;
	}

	/**
	 * Returns the request info that the new managed connection ended up with.
	 */
	static ConnectionRequestInfoImpl created(ManagedConnectionFactoryImpl mcf, Subject subject,
		ConnectionRequestInfoImpl info) throws ResourceException {
		return ((ManagedConnectionImpl)mcf.createManagedConnection(subject, info)).getCrii();
	}

	/**
	 * A subject holding one private PasswordCredential tied to mcf, as a container would supply
	 * it.
	 */
	static Subject subject(ManagedConnectionFactoryImpl mcf, String user, String password) {
		PasswordCredential pc = new PasswordCredential(user, password.toCharArray());
		pc.setManagedConnectionFactory(mcf);
		Subject subject = new Subject();
		subject.getPrivateCredentials().add(pc);
		return subject;
	}

	@Test
	public void newConnectionCredentials() throws Exception {
		ManagedConnectionFactoryImpl mcf = factory("localhost");
		ConnectionRequestInfoImpl empty = new ConnectionRequestInfoImpl();
		ConnectionRequestInfoImpl request = new ConnectionRequestInfoImpl();
		request.setUserName("rita");
		request.setPassword("rpw");

		// The credential belongs to an unequal factory, so it is ignored and the defaults apply.
		ConnectionRequestInfoImpl crii = created(mcf, subject(factory("elsewhere"), "otto", "opw"), empty);
		assertEquals("dflt", crii.getUserName());
		assertEquals("dpw", crii.getPassword());
		// A credential for this factory, together with empty request info, gives the subject's
		// user and password.
		crii = created(mcf, subject(mcf, "sam", "spw"), empty);
		assertEquals("sam", crii.getUserName());
		assertEquals("spw", crii.getPassword());
		// Values from the request win over the subject's credential.
		crii = created(mcf, subject(mcf, "sam", "spw"), request);
		assertEquals("rita", crii.getUserName());
		assertEquals("rpw", crii.getPassword());
		// With no subject and empty info, the defaults apply.
		crii = created(mcf, null, empty);
		assertEquals("dflt", crii.getUserName());
		assertEquals("dpw", crii.getPassword());
	}

	@Test
	public void factoryIdentityFollowsConfiguration() throws Exception {
		ManagedConnectionFactoryImpl mcf = factory("localhost");
		assertEquals(mcf, factory("localhost"));
		assertEquals(mcf.hashCode(), factory("localhost").hashCode());
		assertNotEquals(mcf, factory("elsewhere"));
		assertNotEquals(mcf.hashCode(), factory("elsewhere").hashCode());

		try {
			new ManagedConnectionFactoryImpl().setResourceAdapter(null);
			fail();
		}
		catch (ResourceException e) {
		}
		try {
			// A second set is refused even when it passes the same adapter.
			mcf.setResourceAdapter(mcf.getResourceAdapter());
			fail();
		}
		catch (ResourceException e) {
		}
		try {
			mcf.setResourceAdapter(new ResourceAdapterImpl());
			fail();
		}
		catch (ResourceException e) {
		}
	}

	@Test
	public void managedConnectionRules() throws Exception {
		ManagedConnectionFactoryImpl mcf = factory("localhost");
		ManagedConnectionImpl open = (ManagedConnectionImpl)mcf.createManagedConnection(null, null);
		// open now has a handle, and the other candidate comes from an unequal factory, so neither
		// is matched and the result is null.
		open.getConnection(null, null);
		Set<Object> candidates = new HashSet<Object>();
		candidates.add(open);
		candidates.add(factory("elsewhere").createManagedConnection(null, null));
		assertNull(mcf.matchManagedConnections(candidates, null, null));
		ManagedConnectionImpl idle = (ManagedConnectionImpl)mcf.createManagedConnection(null, null);
		candidates.add(idle);
		// An idle connection of this factory is picked from the mixed set.
		assertSame(idle, mcf.matchManagedConnections(candidates, null, null));

		final int[] closed = {0};
		ConnectionEventListener listener = new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent e) {
				closed[0]++;
			}
			public void connectionErrorOccurred(ConnectionEvent e) {}
			public void localTransactionStarted(ConnectionEvent e) {}
			public void localTransactionCommitted(ConnectionEvent e) {}
			public void localTransactionRolledback(ConnectionEvent e) {}
		};
		open.addConnectionEventListener(listener);
		// Registering the same listener twice makes it hear each event twice, so one close event
		// counts 2.
		open.addConnectionEventListener(listener);
		open.sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, null);
		assertEquals(2, closed[0]);
		try {
			// An unknown event id throws IllegalArgumentException.
			open.sendEvent(99, null, null);
			fail();
		}
		catch (IllegalArgumentException e) {
		}
	}
}
