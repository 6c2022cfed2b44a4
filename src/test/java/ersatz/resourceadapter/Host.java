/*
 * Starts the embedded container in a fixed order: it quietens the container's loggers, attaches
 * the log handler, deploys the connector and then the bean module, and looks both resources up by
 * their openejb names. Tests then read logged, which adapter threads fill while tests poll it
 * through waitFor. Each Host owns one handler, and close detaches it.
 */
package ersatz.resourceadapter;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.cci.ConnectionFactory;

import org.apache.openejb.assembler.classic.Assembler;
import org.apache.openejb.config.ConfigurationFactory;
import org.apache.openejb.loader.SystemInstance;

/**
 * The application server's part, done by OpenEJB embedded: deploys target/classes (META-INF/ra.xml)
 * as the connector, then MessageTakerMD from src/main/ejb, and finds the adapter and the connection
 * factory in JNDI. close stops the adapter. The adapter's log is also kept in logged.
 */
public class Host {

	/**
	 * This has the same name as Utility's logger, so Logger.getLogger returns that same logger and
	 * the handler sees every adapter line.
	 */
	static final Logger adapterLog = Logger.getLogger("ersatz.resourceadapter");
	static final Logger[] hostLogs = {Logger.getLogger("OpenEJB"), Logger.getLogger("org.apache.openejb"),
		Logger.getLogger("org.apache.webbeans"), Logger.getLogger("org.apache.geronimo")};
	/**
	 * A copy-on-write list, so tests can iterate it while work threads are still adding lines.
	 */
	public final List<String> logged = new CopyOnWriteArrayList<String>();
	private final Handler handler = new Handler() {
		public void publish(LogRecord r) {
			logged.add(r.getMessage());
		}
		public void flush() {}
		public void close() {}
	};
	public EJBContainer container;
	public ResourceAdapterImpl ra;
	public ConnectionFactory cf;

	public Host() throws Exception {
		for (Logger hostLog : hostLogs) {
			// Only warnings and above are kept from the container's own loggers.
			hostLog.setLevel(Level.WARNING);
		}
		System.setProperty("openejb.descriptors.output.folder", "target/descriptors");
		// The handler is attached before deployment so that lines from start-up work are also
		// caught.
		adapterLog.addHandler(handler);
		Properties props = new Properties();
		props.put(EJBContainer.MODULES, new File("target/classes"));
		// matchManagedConnections picks from the whole set of idle connections and may return null
		props.put("ErsatzCF.AllConnectionsEqual", "false");
		container = EJBContainer.createEJBContainer(props);
		// The bean module is deployed into the running container through its assembler, after the
		// connector.
		SystemInstance.get().getComponent(Assembler.class).createApplication(
			new ConfigurationFactory().configureApplication(new File("src/main/ejb")));
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		Context ctx = new InitialContext(env);
		ra = (ResourceAdapterImpl)ctx.lookup("openejb:Resource/ErsatzRA");
		cf = (ConnectionFactory)ctx.lookup("openejb:Resource/ErsatzCF");
	}

	/**
	 * Waits up to ten seconds until at least count lines of the adapter's log contain text.
	 */
	public boolean waitFor(String text, int count) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			int n = 0;
			// Every round recounts all lines, since lines logged earlier also count toward count.
			for (String line : logged) {
				if (line.contains(text)) {
					n++;
				}
			}
			if (n >= count) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	public void close() {
		// The container is closed first, so lines logged while the adapter stops are still
		// captured. The handler is then detached so that a later Host does not record the same
		// lines twice.
		container.close();
		adapterLog.removeHandler(handler);
	}

	/**
	 * Deploys, hands each argument to the adapter as a message, waits until MessageTakerMD has
	 * taken them, and shuts down.
	 */
	public static void main(String[] args) throws Exception {
		Host host = new Host();
		try {
			for (String msg : args) {
				// All messages are sent first, and then each one is awaited.
				host.ra.deliverMsg(msg);
			}
			for (String msg : args) {
				if (!host.waitFor("MessageTakerMD.onMessage Message=" + msg, 1)) {
					System.err.println("not delivered: " + msg);
				}
			}
		}
		finally {
			host.close();
		}
	}
}
