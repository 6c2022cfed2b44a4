/*
 * Runs against one deployment shared by the whole class, built by Host before the first test and
 * closed after the last. It checks the deployed configuration, start-up work, message delivery to
 * MessageTakerMD, pooling and matching of connections, local and XA transaction events, metadata,
 * and the refused record factory. Asynchronous results are confirmed through the adapter's log
 * lines with Host.waitFor. Every test closes the connections it takes, so later tests can find
 * them idle in the pool.
 */
package ersatz.resourceadapter;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.LocalTransaction;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.transaction.TransactionManager;

import org.apache.openejb.OpenEJB;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the adapter deployed in OpenEJB, through its connection factory from JNDI.
 */
public class DeployedAdapterTest {

	static Host host;

	@BeforeClass
	public static void deploy() throws Exception {
		host = new Host();
	}

	@AfterClass
	public static void undeploy() {
		host.close();
	}

	/**
	 * The container hands out a subclass of ConnectionImpl that delegates to the real handle, so
	 * the managed connection is reached through a method: the handle's local transaction.
	 */
	static ManagedConnectionImpl mc(Connection c) throws ResourceException {
		return (ManagedConnectionImpl)((LocalTransactionImpl)c.getLocalTransaction()).getCurrentMc();
	}

	@Test
	public void deploysAdapterAndFactory() {
		assertEquals("eis://localhost:7000", host.ra.getEIS_URL());
		// The cast works because the container hands out the adapter's own ConnectionFactoryImpl.
		ManagedConnectionFactoryImpl mcf = ((ConnectionFactoryImpl)host.cf).mcf;
		assertEquals("localhost", mcf.getServerName());
		assertEquals("7000", mcf.getPortNumber());
		assertEquals("tcp", mcf.getProtocol());
		assertEquals("ersatz", mcf.getDUserName());
		assertSame(host.ra, mcf.getResourceAdapter());
	}

	@Test
	public void runsStartUpWork() throws Exception {
		// Three start-up work items were started, so three completed lines are awaited.
		assertEquals(3, host.ra.isWorkStarted());
		assertTrue(host.waitFor("WorkAdapterImpl.workCompleted", 3));
		assertTrue(((ConnectionFactoryImpl)host.cf).mcf.isTimerWorking());
	}

	@Test
	public void deliversMessagesToTheBean() throws Exception {
		// deliverMsg only hands the message on; the bean's log lines confirm arrival, and each
		// line is awaited on its own, so their order does not matter.
		assertTrue(host.ra.deliverMsg("first"));
		assertTrue(host.ra.deliverMsg("second"));
		assertTrue(host.waitFor("MessageTakerMD.onMessage Message=first", 1));
		assertTrue(host.waitFor("MessageTakerMD.onMessage Message=second", 1));
	}

	@Test
	public void getsPoolsAndMatchesConnections() throws Exception {
		Connection c = host.cf.getConnection();
		ManagedConnectionImpl pooled = mc(c);
		// With no spec, the connection gets the configured default user.
		assertEquals("ersatz", pooled.getCrii().getUserName());
		ConnectionRequestInfoImpl spec = new ConnectionRequestInfoImpl();
		spec.setUserName("alice");
		spec.setPassword("secret");
		Connection a = host.cf.getConnection(spec);
		ManagedConnectionImpl alice = mc(a);
		assertEquals("alice", alice.getCrii().getUserName());
		assertEquals("secret", alice.getCrii().getPassword());
		// A spec with a different user leads the adapter to log a re-authentication for alice.
		assertTrue(host.waitFor("re-authentication userName=alice", 1));
		a.close();
		c.close();
		// Both handles are closed, so both managed connections are idle in the pool.
		assertTrue(pooled.isClosed());
		a = host.cf.getConnection(spec);
		// The same spec matches alice's idle connection again instead of creating a new one.
		assertSame(alice, mc(a));
		a.close();

		c = host.cf.getConnection();
		// Without a spec, the earlier default connection is reused.
		assertSame(pooled, mc(c));
		c.close();

		ManagedConnectionFactoryImpl mcf = (ManagedConnectionFactoryImpl)pooled.getMcf();
		// With match-null on, matching yields no connection, so the container must create a new
		// one. The finally block switches it off again so that later tests still match.
		mcf.setMatchNull(true);
		try {
			c = host.cf.getConnection();
			assertNotSame(pooled, mc(c));
			c.close();
		}
		finally {
			mcf.setMatchNull(false);
		}
	}

	@Test
	public void localTransactionsReachTheContainer() throws Exception {
		final List<Integer> events = new ArrayList<Integer>();
		ConnectionEventListener recorder = new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent e) {}
			public void connectionErrorOccurred(ConnectionEvent e) {}
			public void localTransactionStarted(ConnectionEvent e) {
				events.add(e.getId());
			}
			public void localTransactionCommitted(ConnectionEvent e) {
				events.add(e.getId());
			}
			public void localTransactionRolledback(ConnectionEvent e) {
				events.add(e.getId());
			}
		};
		Connection c = host.cf.getConnection();
		ManagedConnectionImpl mc = mc(c);
		// The recorder joins the container's listeners on this managed connection and sees the
		// same events.
		mc.addConnectionEventListener(recorder);
		LocalTransaction tx = c.getLocalTransaction();
		tx.begin();
		try {
			// A second begin on an active transaction must throw IllegalStateException.
			tx.begin();
			fail("begin while active");
		}
		catch (IllegalStateException e) {
		}
		tx.commit();
		c.close();

		c = host.cf.getConnection();
		// The pool returns the same managed connection, so the recorder is still registered.
		assertSame(mc, mc(c));
		tx = c.getLocalTransaction();
		// Ending without an active transaction throws IllegalStateException for both commit and
		// rollback, and it records no event.
		for (String end : new String[] {"commit", "rollback"}) {
			try {
				if (end.equals("commit")) {
					tx.commit();
				}
				else {
					tx.rollback();
				}
				fail(end + " without a transaction");
			}
			catch (IllegalStateException e) {
			}
		}
		tx.begin();
		tx.rollback();
		mc.removeConnectionEventListener(recorder);
		c.close();
		// Only the two begin and end pairs are recorded; the refused calls add nothing.
		assertEquals(Arrays.asList(ConnectionEvent.LOCAL_TRANSACTION_STARTED,
			ConnectionEvent.LOCAL_TRANSACTION_COMMITTED, ConnectionEvent.LOCAL_TRANSACTION_STARTED,
			ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK), events);
	}

	@Test
	public void xaTransactionsCommitAndRollBack() throws Exception {
		// The container's transaction is begun before getConnection, so the connection is enlisted
		// and start has set inXATrans by the time it is checked.
		TransactionManager tm = OpenEJB.getTransactionManager();
		for (String end : new String[] {"commit", "rollback"}) {
			tm.begin();
			Connection c = host.cf.getConnection();
			ManagedConnectionImpl mc = mc(c);
			assertTrue(mc.inXATrans);
			c.close();
			if (end.equals("commit")) {
				tm.commit();
			}
			else {
				tm.rollback();
			}
			assertFalse(mc.inXATrans);
			// The log line with the branch's xid shows whether commit or rollback ran.
			assertTrue(host.waitFor("XAResourceImpl." + end + " xid=" + mc.getCurrentXar().xid, 1));
		}
	}

	@Test
	public void connectionMetaData() throws Exception {
		Connection c = host.cf.getConnection();
		assertEquals("Ersatz EIS", c.getMetaData().getEISProductName());
		assertEquals("1.5", c.getMetaData().getEISProductVersion());
		c.close();
	}

	@Test
	public void recordFactoryRefusesRecords() throws Exception {
		try {
			// Creating any record must throw a ResourceException with this exact message.
			host.cf.getRecordFactory().createIndexedRecord("r");
			fail();
		}
		catch (ResourceException e) {
			assertEquals("RecordFactory is not currently supported", e.getMessage());
		}
	}
}
