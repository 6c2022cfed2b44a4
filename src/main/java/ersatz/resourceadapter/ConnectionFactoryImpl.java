/*
 * Hands applications connection handles by asking the container's ConnectionManager to allocate
 * one from the ManagedConnectionFactoryImpl this factory was built with, either with no request
 * info or with a ConnectionRequestInfoImpl. The manager decides whether a pooled managed
 * connection is reused or a new one is created. The factory also gives out record factories,
 * refuses metadata, and keeps the JNDI Reference the container sets.
 */
package ersatz.resourceadapter;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;

/**
 * The application's connection factory. Connections are allocated through the container's
 * ConnectionManager.
 */
public class ConnectionFactoryImpl implements ConnectionFactory {

	String cName = "ConnectionFactoryImpl";
	/**
	 * Package-visible so that tests can reach the managed connection factory behind a looked-up
	 * factory.
	 */
	ManagedConnectionFactoryImpl mcf;
	private ConnectionManager cm;
	private Reference reference;

	public ConnectionFactoryImpl(ManagedConnectionFactoryImpl mcf, ConnectionManager cm) {
		this.mcf = mcf;
		this.cm = cm;
	}

	public Connection getConnection() throws ResourceException {
		Utility.log(cName + ".getConnection");
		// Passes no request info, so the credentials come from elsewhere; in the deployed test
		// this gives the configured default user.
		return (Connection)cm.allocateConnection(mcf, null);
	}

	/**
	 * The spec is a ConnectionRequestInfoImpl that holds the caller's user name and password.
	 */
	public Connection getConnection(ConnectionSpec spec) throws ResourceException {
		Utility.log(cName + ".getConnection(ConnectionSpec)");
		// Any other ConnectionSpec type fails the cast with ClassCastException, while a null spec
		// goes through as null request info.
		return (Connection)cm.allocateConnection(mcf, (ConnectionRequestInfoImpl)spec);
	}

	public RecordFactory getRecordFactory() throws ResourceException {
		// Each call returns a new RecordFactoryImpl.
		return new RecordFactoryImpl();
	}

	public ResourceAdapterMetaData getMetaData() throws ResourceException {
		NotSupportedException nse =
			new NotSupportedException("ResourceAdapterMetaData is not currently supported");
		Utility.log(cName + ".getMetaData " + nse);
		throw nse;
	}

	public void setReference(Reference reference) {
		this.reference = reference;
	}
	public Reference getReference() {
		return reference;
	}
}
