package ersatz.resourceadapter;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;

/**
 * Resource adapter for EIS
 *
 * <CODE>LocalTransactionImpl</CODE> is an implementation of the <CODE>javax.resource.spi.LocalTransaction</CODE> interface.
 */

public class LocalTransactionImpl
    implements LocalTransaction, javax.resource.cci.LocalTransaction
{
    private ManagedConnection mc;
    String cName = "LocalTransactionImpl";
    private boolean sendEvent;

    // local transaction state values.
    private final int RESET = 0;
    private final int BEGUN = 1;
    private final int ENDED = 2;
    private final int PREPARED = 3;
    private final int FORGOT = 4;
    private final int COMMITTED = 5;
    private final int ROLLEDBACK = 6;

    /**
     * Holds one of the constants above. begin moves it to BEGUN, and commit or rollback move it
     * from BEGUN to COMMITTED or ROLLEDBACK. begin refuses only while BEGUN, so the instance that a
     * pooled connection keeps can begin again after a commit or rollback.
     */
    int txState;

    /**
     * Constructor
     */
    public LocalTransactionImpl(ManagedConnection MC, boolean se) {
        Utility.log(cName+".constructor");
        mc = MC;
        txState = RESET;
        sendEvent = se;
    }

    /**
     * @param event whether transaction events are sent to the managed connection
     */
    public void setSendEvent(boolean event) {
        sendEvent = event;
    }

    /**
     * @return  tx State
     */
    public int getTxState() {
        return txState;
    }

    /**
     * @return  pointer to the parent mc.
     */
    public ManagedConnection getCurrentMc() {
        return mc;
    }

    /**
     * The begin method marks the begining of a resource manager transaction, and triggers an event to the associated
     * ResourceAdapter instance to mark the begining of a local transaction.
     */
    public void begin() throws ResourceException {
        Utility.log(cName+".begin (enter) txState="+txState);
        int curState = txState;
        // mc must be a ManagedConnectionImpl. Any other ManagedConnection fails this cast with
        // ClassCastException before the try block.
        ManagedConnectionImpl omc = (ManagedConnectionImpl)mc;
        try {
            if(txState == BEGUN) {
                IllegalStateException ex = new IllegalStateException("LocalTransaction Already active");
                Utility.log(cName+".begin (exit) error: State="+txState+" should be="+RESET+". "+ ex.getMessage());
                throw ex;
            }

            // When sendEvent is false the state still advances, but no LOCAL_TRANSACTION_STARTED
            // event reaches the connection's listeners.
            if (sendEvent) {
                omc.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_STARTED, null, omc.getCHandle());
                // The state changes only after sendEvent returns, so a send that throws leaves
                // txState as it was.
                txState = BEGUN;
                Utility.log(cName+".begin (exit) (sendEvent(LOCAL_TRANSACTION_STARTED="+ConnectionEvent.LOCAL_TRANSACTION_STARTED+"))"+
                        " From State="+curState+" to State="+txState);
            } else {
                txState = BEGUN;
            }
            // Reached only when the state check passed and any event was sent without throwing.
            omc.inLocalTrans = true;
        } catch(Exception e) {
            Utility.log(cName+".begin (exit) error: unable to sendEvent"+
                " with 'LOCAL_TRANSACTION_STARTED' "+e.toString());
            throw e;
        }
    }

    /**
     * The commit method marks the end of a successfully completed transaction. An event is sent to the associated resource
     * adapter instance to mark the end of the local transaction.
     */
    public void commit() throws ResourceException {
        Utility.log(cName+".commit (enter) txState="+txState);
        int curState = txState;
        ManagedConnectionImpl omc = (ManagedConnectionImpl)mc;
        try {
            if(txState != BEGUN) {
                IllegalStateException ex = new IllegalStateException("LocalTransaction Illegal State during commit");
                Utility.log(cName+".commit (exit) error: State="+txState+" should be="+BEGUN+". "+ ex.getMessage());
                omc.inLocalTrans = false;
                throw ex;
            }

            if (sendEvent) {
                omc.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_COMMITTED, null, omc.getCHandle());
                // Set after the event is sent, so a failed send leaves the transaction in BEGUN.
                txState = COMMITTED;
                Utility.log(cName+".commit (exit) (sendEvent(LOCAL_TRANSACTION_COMMITTED="+ConnectionEvent.LOCAL_TRANSACTION_COMMITTED+"))"+
                        " From State="+curState+" to State="+txState);
            } else {
                txState = COMMITTED;
            }

        } catch(Exception e) {
            Utility.log(cName+".commit (exit) error: unable to sendEvent"+
                " with 'LOCAL_TRANSACTION_COMMITTED' "+e.toString());
            throw e;
        }

        // Runs only after a commit that succeeded. A failed state check has cleared the flag
        // already, and a failed send leaves the transaction BEGUN, still in local-transaction mode.
        omc.inLocalTrans = false;
    }

    /**
     * The rollback method marks the end of a non-successfully completed transaction.
     */
    public void rollback() throws ResourceException {
        int curState = txState;
        Utility.log(cName+".rollback (enter) txState="+txState);
        ManagedConnectionImpl omc = (ManagedConnectionImpl)mc;
        try {
            if(txState != BEGUN) {
                IllegalStateException ex = new IllegalStateException("LocalTransaction Illegal State during rollback");
                Utility.log(cName+".rollback (exit) error: State="+txState+" should be="+BEGUN+". "+ ex.getMessage());
                omc.inLocalTrans = false;
                throw ex;
            }
            if (sendEvent) {
                omc.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK, null, omc.getCHandle());
                txState = ROLLEDBACK;
                Utility.log(cName+".rollback (exit) (sendEvent(LOCAL_TRANSACTION_ROLLEDBACK="+ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK+"))"+
                        " From State="+curState+" to State="+txState);
            } else {
                txState = ROLLEDBACK;
            }
        } catch(Exception e) {
            Utility.log(cName+".rollback (exit) error: unable to sendEvent"+
                " with 'LOCAL_TRANSACTION_ROLLEDBACK' "+e.toString());
            throw e;
        }
        // Cleared after a rollback that succeeded, as in commit.
        omc.inLocalTrans = false;
    }
}
