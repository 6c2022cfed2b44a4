/*
 * Work that the adapter submits. With a name, it only logs. Otherwise run creates an endpoint from
 * the factory, delivers the message through MsgListenerInterface.onMessage, and releases the
 * endpoint.
 */
package ersatz.resourceadapter;

import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.Work;

/**
 * A named work item that only logs, or the delivery of one message to a message endpoint.
 */
public class WorkImpl implements Work {

	String cName = "WorkImpl";
	private String name;
	private MessageEndpointFactory factory;
	private String msg;

	public WorkImpl(String name) {
		this.name = name;
	}

	public WorkImpl(MessageEndpointFactory factory, String msg) {
		this.factory = factory;
		this.msg = msg;
	}

	public void run() {
		// The message constructor leaves name null, so only named work takes this branch.
		if (name != null) {
			Utility.log(cName + ".run " + name);
			return;
		}
		MessageEndpoint endpoint = null;
		try {
			// Exceptions from creating the endpoint or from delivery are logged, not rethrown, and
			// the finally block releases any endpoint that was created.
			endpoint = factory.createEndpoint(null);
			((MsgListenerInterface)endpoint).onMessage(msg);
			Utility.log(cName + ".run delivered Message=" + msg);
		}
		catch (Exception e) {
			Utility.log(cName + ".run error: delivery of Message=" + msg +
				" failed. exception=" + e.toString());
		}
		finally {
			if (endpoint != null) {
				endpoint.release();
			}
		}
	}

	public void release() {
		Utility.log(cName + ".release");
	}
}
