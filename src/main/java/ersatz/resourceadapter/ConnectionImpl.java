/*
 * Forwards an application's calls to the ManagedConnectionImpl it currently points at. close
 * raises a CONNECTION_CLOSED event there, and getLocalTransaction and getMetaData are answered by
 * that connection. Interactions and result set info are refused with NotSupportedException. The
 * container can move the handle to another managed connection, which then records the handle as
 * its current one.
 */
package ersatz.resourceadapter;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;
import javax.resource.spi.ConnectionEvent;

/**
 * The application's connection handle on a ManagedConnectionImpl.
 */
public class ConnectionImpl implements Connection {

	String cName = "ConnectionImpl";
	private ManagedConnectionImpl mc;

	public ConnectionImpl(ManagedConnectionImpl mc) {
		this.mc = mc;
	}

	/**
	 * Moves this handle to the given managed connection, which then holds it as its current handle.
	 */
	public void associateConnection(ManagedConnectionImpl newMc) {
		Utility.log(cName + ".associateConnection mc=" + newMc);
		// mc must be switched first, so that the handle is registered on the new connection and
		// not the old one.
		mc = newMc;
		mc.cHandle = this;
	}

	/**
	 * Tells the container's listeners that this handle is closed, so the connection is pooled.
	 */
	public void close() throws ResourceException {
		Utility.log(cName + ".close");
		// The handle itself is passed along, so listeners can tell which handle was closed.
		mc.sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, this);
	}

	public Interaction createInteraction() throws ResourceException {
		NotSupportedException nse =
			new NotSupportedException("Interaction is not currently supported");
		Utility.log(cName + ".createInteraction " + nse);
		throw nse;
	}

	/**
	 * The transaction sends its events to the container's listeners.
	 */
	public LocalTransaction getLocalTransaction() throws ResourceException {
		return mc.getLocalTransaction(true);
	}

	public ConnectionMetaData getMetaData() throws ResourceException {
		// The cast assumes that the managed connection's metadata object also implements
		// ConnectionMetaData.
		return (ConnectionMetaData)mc.getMetaData();
	}

	public ResultSetInfo getResultSetInfo() throws ResourceException {
		NotSupportedException nse =
			new NotSupportedException("ResultSetInfo is not currently supported");
		Utility.log(cName + ".getResultSetInfo " + nse);
		throw nse;
	}
}
