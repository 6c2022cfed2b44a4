/*
 * Implements the connector ManagedConnection for this adapter. It keeps the credentials taken from
 * its ConnectionRequestInfoImpl, hands out ConnectionImpl handles, and tracks whether the current
 * handle is open. getConnection opens a handle; cleanup, destroy and CONNECTION_CLOSED or
 * CONNECTION_ERROR_OCCURRED events close it again. Registered listeners are notified through the
 * public sendEvent method. The XAResource and the LocalTransaction are created on first request
 * and then reused, and instances compare equal when their request infos are equal.
 */
package ersatz.resourceadapter;

import java.io.PrintWriter;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class ManagedConnectionImpl implements ManagedConnection {

  String Id = ""; // ID of this instant of a ManagedConnectionImpl
	private String userName = ""; 
	private String password = "";
	private ManagedConnectionFactory mcf;
	public ConnectionManager cm;
  	private ConnectionRequestInfoImpl crii;
	public LocalTransactionImpl loTx = null;
	PrintWriter pw;
	private Vector listeners;
	public String res_auth;
  	public String re_authentication_UserName;
  	public String re_authentication_Password;
	public XAResource xar;
	public XAResourceImpl xari;
	/**
	 * True while no handle is open: set in the constructor, in cleanup and destroy, and by close
	 * or error events, and cleared only by getConnection.
	 */
	boolean closed;
	public ConnectionImpl cHandle;
	private boolean destroyed; // switch to test if destroy method has been called
	public boolean inXATrans;
	public boolean inLocalTrans;
	/**
	 * Flag handed to the LocalTransactionImpl when it is created or reused; set by
	 * getLocalTransaction(boolean).
	 */
	public boolean sendEvent;

	String cName = "ManagedConnectionImpl";

	// Constructor
	public ManagedConnectionImpl (ConnectionRequestInfoImpl info) {
		// Builds its own ConnectionRequestInfoImpl from info, then takes the user name and
		// password from that copy; the connection stays closed until getConnection is called.
		crii = new ConnectionRequestInfoImpl(info);
		userName = crii.userName;
		password = crii.password;
		closed = true;
		listeners = new Vector(); // vector of ConnectionEventListener
		pw = null;
		xar = null;
		xari = null;
		loTx = null;
	}
	public void setUserName(String u){
		userName = u;
		Utility.log(cName + ".setUserName=" + u);
	}
	public void setPassword(String p){
		password = p;
		Utility.log(cName + ".setPassword=****");
	}
	public void setRes_Auth(String r){
		res_auth = r;
		Utility.log(cName + ".setRes_Auth=" + r);
	}
	public int cntListeners() {
		// Counts a clone of the vector, so the value is a snapshot of how many listeners were
		// registered at that moment.
		Vector lst = (Vector)listeners.clone();
		int len = lst.size();
		Utility.log(cName + ".cntListeners counted=" + len);
		return len;
	}
	public ConnectionImpl getCHandle() {
		return cHandle;
	}
	public boolean isClosed(){
		return closed;
	}
	public ConnectionRequestInfoImpl getCrii(){
		return crii;
	}    
	public Object getConnection(Subject subject, ConnectionRequestInfo connectionrequestinfo)
		throws ResourceException {
		Utility.log(cName + ".getConnection *******************");
		if (subject != null){
			Utility.log(cName + ".getConnection via PasswordCredential");
	    Utility.log("<reauthentication-support>true</reauthentication-support>");
		}
		if (connectionrequestinfo != null){
			Utility.log(cName + ".getConnection via ConnectionRequestInfo");
			Utility.log("<reauthentication-support>true</reauthentication-support>");
			// Any other ConnectionRequestInfo type makes this cast throw ClassCastException, and
			// building a new String from a null user name or password throws NullPointerException.
			ConnectionRequestInfoImpl cri = (ConnectionRequestInfoImpl)connectionrequestinfo;
			// local values only; the re_authentication fields are left untouched
			String re_authentication_UserName = new String(cri.getUserName());
			String re_authentication_Password = new String(cri.getPassword());
			Utility.log(" re-authentication userName="+
        	    	     re_authentication_UserName +
        	    	     " compare to existing userName=" +
        	    	     userName);
			// Only whether the passwords match is logged as true or false, never the password
			// itself.
			Utility.log(" re-authentication password matches existing password=" +
        	    	     re_authentication_Password.equals(password));			
		}
		// Each call makes a new handle that replaces cHandle, so only the latest handle is
		// tracked; the handle is opened whatever the comparison above showed, since that
		// comparison is only logged.
		cHandle = new ConnectionImpl(this);
		closed = false;
		destroyed = false; // restore from previous destroy method call
		return cHandle;
	}
	public void destroy()
          throws ResourceException {
		Utility.log(cName + ".destroy");
		destroyed = true; // turn switch to test if destroy method already called
		// Unlike cleanup, destroy also sets destroyed, which the next getConnection clears again.
		closed = true;
		cHandle = null;
	}
	public void cleanup()
          throws ResourceException {
		Utility.log(cName + ".cleanup");
		cHandle = null;
		closed = true;
	}
	public void associateConnection(Object obj)
		throws ResourceException {
		Utility.log(cName + ".associateConnection");
		if (obj instanceof ConnectionImpl) {
			ConnectionImpl conn = (ConnectionImpl)obj;
			// The handle itself is rebound to this managed connection; an object of another type
			// is only logged and no exception is thrown.
			conn.associateConnection(this);
		}
		else {
			Utility.log(cName + ".associateConnection "
             	    +
             	    "error: obj not instanceof ConnectionImpl");
		}
	} // associateConnection
	public void addConnectionEventListener(ConnectionEventListener listener) {
		listeners.addElement(listener);
		Utility.log(cName + ".addConnectionEventListener listener=" + listener);
	} // addConnectionEventListener
	public void removeConnectionEventListener(
		ConnectionEventListener listener) {
		// The counts before and after come from clones; removeElement matches by equals and leaves
		// the vector unchanged when the listener is absent, so the two logged counts are then
		// equal.
		Vector lst = (Vector)listeners.clone();
		int len = lst.size();
		Utility.log(cName + ".removeConnectionEventListener " +
			"Number of listeners=" + len);
		try {
			listeners.removeElement(listener);
		}
		catch (Exception e) {
			Utility.log(cName + ".removeConnectionEventListener error: " +
              	    "unable to remove listener");
		}
		lst = (Vector)listeners.clone();
		len = lst.size();
		Utility.log(cName + ".removeConnectionEventListener listener=" + 
          	    listener + " was removed. Number listeners left=" + len);
	} // removeConnectionEventListener
	
  // create the XAResource lazily and reuse it until resetXar is called
	public XAResource getXAResource()
	throws ResourceException {
		// xar stays set across calls and only resetXar clears it, so the same XAResourceImpl is
		// returned for every call in between.
		if (xar == null) {
			xar = new XAResourceImpl(this);
		}
		Utility.log(cName + ".getXAResource xar=" + xar);
		return xar;
	}
	public void resetXar(){ 
		Utility.log(cName +
			".resetXar dissociate XAResource Xid from this ManagedConnection");
		xar = null;
		xari = null;
	}
  
	public XAResourceImpl getCurrentXar()
		throws ResourceException {
		// Caches the current xar in xari; the result is null when getXAResource has not been
		// called since construction or the last resetXar.
		xari = (XAResourceImpl)xar;
		Utility.log(cName + ".getCurrentXar xari=" + xari);
		return xari;
	}
	public LocalTransaction getLocalTransaction(boolean sendEvent) 
      throws ResourceException {
		LocalTransactionImpl lt=null;
		Utility.log(cName + ".getLocalTransaction(sendEvent)");
		// The flag is stored before delegating so that the no-argument getLocalTransaction passes
		// it to the LocalTransactionImpl it creates or reuses.
		this.sendEvent = sendEvent; 
		try {
			lt = (LocalTransactionImpl)getLocalTransaction();
			Utility.log(cName + ".getLocalTransaction(sendEvent) lt=" + lt);
		}
		catch(Exception e) {
			Utility.log(cName + ".getLocalTransaction(sendEvent) " +
              	    "error: " + e.getMessage());
		}
		return lt;
	}
	public javax.resource.spi.LocalTransaction getLocalTransaction() 
      throws ResourceException {
		Utility.log(cName + ".getLocalTransaction");
		// At most one LocalTransactionImpl exists per managed connection; later calls reuse it and
		// only update its sendEvent flag to the current field value.
		if (loTx == null) {
			loTx = new LocalTransactionImpl(this, sendEvent);
			Utility.log(cName + ".getLocalTransaction " +
              	    "new loTx=" + loTx);
			return loTx;
		}
		else {
			Utility.log(cName + ".getLocalTransaction " +
              	    "old loTx=" + loTx);
			loTx.setSendEvent(sendEvent);
			return loTx;
		}
	}

	public ManagedConnectionMetaData getMetaData()
		throws ResourceException {
		Utility.log(cName + ".getMetaData");
		// A new metadata object is built on each call, and its values are fixed by
		// ManagedConnectionMetaDataImpl.
		return new ManagedConnectionMetaDataImpl();
	} // getMetaData
  

  public void sendEvent(int eType, Exception ex, Object ch)
    throws ResourceException {
    // passes three arguments: eventType, exception and usually the
    // most recent connection handle. If it is known, pass it. Otherwise
    // pass null.
		Vector lst = (Vector)listeners.clone();
		ConnectionEvent ce = null;
		if (ex == null){
		   ce = new ConnectionEvent(this, eType);
		}
		else {
			ce = new ConnectionEvent(this, eType, ex);
		}
    // add latest connection handle, if it is known
		if (ch != null){
      ce.setConnectionHandle(ch);
		}
		else {
      Utility.log(cName + ".sendEvent ch==null");
		}
		
		int len = lst.size();
		// Read once, so a CONNECTION_CLOSED or CONNECTION_ERROR_OCCURRED event reaches every listener.
		boolean wasClosed = closed;
		for (int i = 0; i < len; i++){
			ConnectionEventListener cel = 
				(ConnectionEventListener)lst.elementAt(i);
			// An unknown event type throws IllegalArgumentException at the first listener, so with
			// no listeners registered nothing is thrown.
			switch(eType){
				case ConnectionEvent.CONNECTION_CLOSED:
					// After one CONNECTION_CLOSED has set closed, a second call finds wasClosed
					// true and notifies no listener. Transaction events are delivered whatever the
					// closed state.
					if (!wasClosed){
						closed = true;


            					cel.connectionClosed(ce);
						Utility.log(cName + ".sendEvent "+
             					    "'CONNECTION_CLOSED' to listener=" + 
             					    cel +
             					    " Num=" + 
             					    i);
					}
					break; 
				case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
					cel.localTransactionStarted(ce);
					Utility.log(cName + ".sendEvent " +
             					"'LOCAL_TRANSACTION_STARTED' to listener=" + 
             					cel +
             					" Num=" + 
             					i);
					break; 
				case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
					cel.localTransactionCommitted(ce);
					Utility.log(cName + ".sendEvent " +
             					"'LOCAL_TRANSACTION_COMMITTED' to listener=" +
             					cel +
             					" Num=" + 
             					i);
					break; 
				case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
					cel.localTransactionRolledback(ce);
					Utility.log(cName + ".sendEvent " +
              	    "'LOCAL_TRANSACTION_ROLLEDBACK' to listener=" + cel +
              	    " Num=" + i);
					break; 
				case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
					if (!wasClosed){
						closed = true;
            					cel.connectionErrorOccurred(ce);
						Utility.log(cName + ".sendEvent " +
                 					"'CONNECTION_ERROR_OCCURRED' to listener=" + 
                 					cel +
                 					" Num=" + 
                 					i);
					}
					break; 
				default:
					IllegalArgumentException iae = new 
						IllegalArgumentException(
							"Illegal eventType: " + eType);
					Utility.log(cName + ".sendEvent error: " + iae.toString());
					throw iae;

			} // switch
		} // for
	} // sendEvent
	
	public void setMcf(ManagedConnectionFactory factory){
		Utility.log(cName + ".setMcf to " + factory);
		mcf = factory;
	}
	public ManagedConnectionFactory getMcf(){
		return mcf;
	}
  
	public void setLogWriter(PrintWriter printwriter)
		throws ResourceException{
		Utility.log(cName + ".setLogWriter mci.pw=" + pw + 
         	    " ApplicationServer's PrintWriter=" + 
         	    printwriter);
		// A null writer is ignored, so the previous writer is kept; that writer is null at
		// construction.
		if (printwriter != null){
			pw = printwriter;
    	}
	}
	public PrintWriter getLogWriter()
		throws ResourceException{
		return pw;
	}
	public boolean equals(Object other) {
		boolean match = false; // assume false until hear otherwise
		if (other == null) {
			return match;
		}
		else { // other is not null
			if (other instanceof ManagedConnectionImpl) {
				ManagedConnectionImpl otherMci = (ManagedConnectionImpl)other;
				try {
					// Equality rests only on the request infos, so two managed connections with
					// equal request infos match even when their handles or transaction state
					// differ; any exception during the comparison yields false.
					match = crii.equals (otherMci.crii);
					return match;
				}
				catch (Exception e) {
					Utility.log(cName + ".equals(" +  otherMci + 
               	    ") error: false Exception=" + e);
					return false;
				}
			}
			else {
				return match;
			}
		}
	} // equals
}
