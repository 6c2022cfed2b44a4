/*
 * Carries the values of a connection request as strings, all empty by default, and serves as a key
 * when connections are matched and pooled. equals compares the six values. hashCode joins the same
 * values with slashes into the id string and hashes that string, so equal infos get equal hashes.
 * The copy constructor copies every value, id included.
 */
package ersatz.resourceadapter;

import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionRequestInfo;

/**
 * Values of a connection request: user name, password, server name, port number, protocol and the
 * RA name (the EIS URL). It is also the ConnectionSpec that an application hands to getConnection.
 */
public class ConnectionRequestInfoImpl implements ConnectionRequestInfo, ConnectionSpec {

	String userName = "";
	String password = "";
	private String serverName = "";
	private String portNumber = "";
	private String protocol = "";
	private String raName = "";
	/**
	 * Stays empty until hashCode first runs, and equals ignores it.
	 */
	private String id = "";

	public ConnectionRequestInfoImpl() {}

	public ConnectionRequestInfoImpl(ConnectionRequestInfoImpl other) {
		userName = other.userName;
		password = other.password;
		serverName = other.serverName;
		portNumber = other.portNumber;
		protocol = other.protocol;
		raName = other.raName;
		id = other.id;
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String s) {
		userName = s;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String s) {
		password = s;
	}
	public void setServerName(String s) {
		serverName = s;
	}
	public void setPortNumber(String s) {
		portNumber = s;
	}
	public void setProtocol(String s) {
		protocol = s;
	}
	public void setRaName(String s) {
		raName = s;
	}
	/**
	 * The id that the last hashCode call built.
	 */
	public String getId() {
		return id;
	}

	public int hashCode() {
		// Example: user alice and password secret, with everything else empty, gives the id
		// alice/secret////, one slash between each pair of the six values.
		id = userName + "/" + password + "/" + serverName + "/" + portNumber + "/" + protocol +
			"/" + raName;
		return id.hashCode();
	}

	public boolean equals(Object obj) {
		// Any other request info or spec type is never equal.
		if (!(obj instanceof ConnectionRequestInfoImpl)) {
			return false;
		}
		ConnectionRequestInfoImpl other = (ConnectionRequestInfoImpl)obj;
		return userName.equals(other.userName) && password.equals(other.password) &&
			serverName.equals(other.serverName) && portNumber.equals(other.portNumber) &&
			protocol.equals(other.protocol) && raName.equals(other.raName);
	}
}
