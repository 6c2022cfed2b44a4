/*
 * Acts as a transaction branch of one managed connection without any real resource behind it.
 * Every call is logged, prepare always votes XA_OK, recover reports no branches, and the timeout
 * is only stored and returned. The inXATrans flag on the connection is the only state shared with
 * the rest of the adapter.
 */
package ersatz.resourceadapter;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XAResource of one ManagedConnectionImpl. start marks the connection as in an XA transaction, and
 * commit or rollback end it.
 */
public class XAResourceImpl implements XAResource {

	String cName = "XAResourceImpl";
	private ManagedConnectionImpl mc;
	/**
	 * The xid from the last start call. It is package-visible because tests use it to find the
	 * matching commit or rollback log line.
	 */
	Xid xid;
	private int timeout = 0;

	public XAResourceImpl(ManagedConnectionImpl mc) {
		this.mc = mc;
	}

	public void start(Xid xid, int flags) {
		Utility.log(cName + ".start xid=" + xid + " flags=" + flags);
		this.xid = xid;
		// end leaves the flag set; only commit or rollback clears it.
		mc.inXATrans = true;
	}
	public void end(Xid xid, int flags) {
		Utility.log(cName + ".end xid=" + xid + " flags=" + flags);
	}
	public int prepare(Xid xid) {
		Utility.log(cName + ".prepare xid=" + xid);
		return XA_OK;
	}
	public void commit(Xid xid, boolean onePhase) {
		Utility.log(cName + ".commit xid=" + xid + " onePhase=" + onePhase);
		mc.inXATrans = false;
	}
	public void rollback(Xid xid) {
		Utility.log(cName + ".rollback xid=" + xid);
		mc.inXATrans = false;
	}
	public void forget(Xid xid) {
		Utility.log(cName + ".forget xid=" + xid);
	}
	public Xid[] recover(int flag) {
		Utility.log(cName + ".recover flag=" + flag);
		return new Xid[0];
	}
	public boolean isSameRM(XAResource xares) {
		// Only the identical object counts as the same resource manager, so each managed
		// connection's resource is kept separate.
		return xares == this;
	}
	public int getTransactionTimeout() {
		return timeout;
	}
	public boolean setTransactionTimeout(int seconds) {
		Utility.log(cName + ".setTransactionTimeout " + seconds);
		timeout = seconds;
		return true;
	}
}
