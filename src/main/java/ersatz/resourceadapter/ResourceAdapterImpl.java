/*
 * Resource adapter that, on start, obtains the container's WorkManager and submits three WorkImpl
 * units through startWork, scheduleWork and doWork, counting each accepted submission. Endpoint
 * activation records each ActivationSpecImpl with its MessageEndpointFactory. deliverMsg wraps a
 * message and the most recently activated factory in a new WorkImpl and starts it on the
 * WorkManager. After stop, the instance refuses to start or to activate endpoints again.
 * deliverMsg depends on start having set the WorkManager and on an earlier endpointActivation
 * having set the factory.
 */
package ersatz.resourceadapter;

import java.io.Serializable;
import java.util.HashMap;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.XAResource;


public class ResourceAdapterImpl implements ResourceAdapter, Serializable { 
	private String EIS_URL;
    /**
     * Set by stop and never cleared; once it is true, start and endpointActivation throw
     * ResourceAdapterInternalException.
     */
    private boolean isReused = false;
    public BootstrapContext bootstrapCtx = null;
    private WorkManager wm;
    private WorkAdapterImpl wa;
    /**
     * Number of work submissions the WorkManager accepted during start, from 0 up to 3;
     * isWorkStarted returns it.
     */
    private int countWork=0;
	/**
	 * Maps each activated ActivationSpec to its factory; keys use the spec's equals and hashCode,
	 * so activating an equal spec again replaces its factory.
	 */
	private transient HashMap endpointFactories;
    String cName = "ResourceAdapterImpl";
    String  reUseError = "Application Server attempted to reuse RA";

	/**
	 * Together with spec, holds the arguments of the latest endpointActivation call; deliverMsg
	 * uses this factory.
	 */
	private MessageEndpointFactory factory;
	private ActivationSpec spec;
	private Work deliverWork;
	
	// Constructor
	public ResourceAdapterImpl(){
		EIS_URL = "";
		endpointFactories = new HashMap();
	} // constructor
	
	public String getEIS_URL(){
		Utility.log(cName + ".getEIS_URL");
		return EIS_URL;
	}
	public void setEIS_URL(String EIS_URL){
		Utility.log(cName + ".setEIS_URL " + EIS_URL);
        	this.EIS_URL = EIS_URL;
	}
    	public int isWorkStarted(){
        	return countWork;
    	}


	// ResourceAdapterInterface methods
	public void start(BootstrapContext bootstrapCtx) 

		throws ResourceAdapterInternalException {

		// The context is stored before the reuse check, so even a rejected start replaces
		// bootstrapCtx.
		this.bootstrapCtx = bootstrapCtx;
    	    	if ( isReused ) {
            		Utility.log(cName + ".start Error: " + reUseError);
	    		throw new ResourceAdapterInternalException( reUseError );
	    	}
	    	Utility.log(cName + ".start " +
	    	 	"Functional resource adapter instance created");

		try{
            
            		// Any exception from submitting work is swallowed here, so start returns
            		// normally even when fewer than three units were accepted; isWorkStarted shows
            		// how many were.
            		engageWorkManager();
		}
        	catch(Exception e){
			// failures are already logged by engageWorkManager
        	}
	}
	
	private void engageWorkManager() throws Exception {
        	wm = bootstrapCtx.getWorkManager(); 
    	    	Work work = null;
    	    	// Runs i = 1, 2, 3 in order, each time with a fresh WorkImpl named work1, work2
    	    	// and work3, and stops at the first exception, which is rethrown.
    	    	for (int i=1; i < 4; i++) {
        	 	try{
			 	work = new WorkImpl("work" + i);
        	 	}
        	 	catch(Exception e){
		     		Utility.log(cName + ".engageWorkManager " +
                             	"error: " + 
                             	"new WorkImpl(work" + i +") failed. " +
		     		"exception=" + e.toString());
		     		throw e;
        	 	}
 		 	if (i==1) {
		     	// The WorkAdapterImpl is built before the first submission, so all three calls
		     	// pass the same listener.
		     	createWorkAdapter();
		 	}
		 
		if (i==1) {
            try{
	    		// Under the connector API, startWork returns once the work has begun, scheduleWork
	    		// may return before it begins, and doWork blocks until it completes; INDEFINITE
	    		// sets no start timeout. For example, if scheduleWork fails, countWork stays at 1
	    		// and doWork is never tried.
	    		wm.startWork( work, WorkManager.INDEFINITE, null, wa );
		    	countWork++;
		    	Utility.log(cName + ".engageWorkManager " +
			 	"startWork(work" + i +")");
		    	} 
		    	catch (Exception e){
		     	Utility.log(cName + ".engageWorkManager " +
                      	"error: " + 
                      	"startWork(work" + i +") returned exception=" + 
		    	e.toString());
		    	throw e;
		    	}
		}
		if (i==2) {
            try{
	    		wm.scheduleWork( work, WorkManager.INDEFINITE, null, wa );
		    	countWork++;
		    	Utility.log(cName + ".engageWorkManager " +
                     	"scheduleWork(work" + i +")");
	    	} 
	    	catch (Exception e){
		    	Utility.log(cName + ".engageWorkManager " +
		    	"error: " + "scheduleWork(work" + i +") " +
		    	"returned exception=" + e.toString());
		    	throw e;
            }
		}
		if (i==3) {
            try{
	    		wm.doWork( work, WorkManager.INDEFINITE, null, wa );
		    	countWork++;
		    	Utility.log(cName + ".engageWorkManager " +
                     	"doWork(work" + i +")");
	    	} 
	    	catch (Exception e){
		    	Utility.log(cName + ".engageWorkManager " +
                      	"error: " + 
                      	"doWork(work" + i +") returned exception=" + 
                      	e.toString());
		    	throw e;
	    	}
		}
	    } // for
	}
	private void createWorkAdapter() {
		wa = new WorkAdapterImpl();
	}
	
	public void stop(){
		Utility.log(cName + ".stop");
                // Reuse is marked before release, so any later start or endpointActivation on this
                // instance is rejected.
                isReused = true;
		release();
	}
	public void release(){
	    Utility.log(cName + ".release");
	    
	}
	
	// EndpointInterface methods
	public void endpointActivation(MessageEndpointFactory factory, ActivationSpec spec) 
		throws NotSupportedException, ResourceAdapterInternalException {
		Utility.log(cName + ".endpointActivation. MessageEndpointFactory=" + factory);
		Utility.log(cName + ".endpointActivation. ActivationSpec=" + spec);
		
		// Both fields are overwritten before the checks below, so they hold these arguments even
		// when the method then throws.
		this.factory = factory;
		this.spec = spec;
		
		if ( isReused ) {
            		Utility.log(cName + ".endpointActivation Error: " + reUseError);
			throw new ResourceAdapterInternalException( reUseError );
	    	}
	    
		// Only ActivationSpecImpl is accepted; any other spec, including null, gets
		// NotSupportedException and is not put in the map.
		if (!(spec instanceof ActivationSpecImpl)) {
			Utility.log(cName + ".endpointActivation Invalid spec error");
			throw new NotSupportedException("invalid spec");
		}
		
		endpointFactories.put(spec, factory);
	}
	
	public void endpointDeactivation(MessageEndpointFactory factory, ActivationSpec spec){

		Utility.log(cName + ".endpointDeactivation");
		// Removal is by spec alone, and an unknown spec leaves the map unchanged.
		endpointFactories.remove(spec);
	}

	public XAResource[] getXAResources(ActivationSpec[] specs)
    	    throws ResourceException{

		Utility.log(cName + ".getXAResources");
		return null;
	}

	public boolean deliverMsg(String msg)
	 	throws Exception{
	 		
	 	try{
	 		// The work carries the factory from the most recent endpointActivation, not one looked
	 		// up in endpointFactories.
	 		deliverWork = new WorkImpl(factory, msg);
	 		Utility.log(cName + ".deliverMsg created WorkImpl object");
	 	}
	 	catch(Exception e){
		     Utility.log(cName + ".deliverMsg error: " + 
		                 "new WorkImpl() failed. " +
		     			 "exception=" + e.toString());
		     	throw e;
	 	}
	 	
	 	try{
	    	// Uses the WorkManager obtained in start. The method returns true once startWork
	    	// accepts the work, and every failure is logged and rethrown, so false is never
	    	// returned. If start never set wm, the resulting NullPointerException goes through the
	    	// second catch.
	    	wm.startWork(deliverWork);
	    	Utility.log(cName + ".deliverMsg executed startWork() o.k.");			
			return true;
	 	}
	 	catch (WorkException we){
		     	Utility.log(cName + ".deliverMsg error: " + 
		     		"wm.startWork failed. WorkException="  + we.toString());
		     	throw we;
	 	}
	 	catch (Exception ee) {
		     	Utility.log(cName + ".deliverMsg error: " +
                      	"wm.startWork failed. " +
		     		"exception=" + ee.toString());
		     	throw ee;
	 	}
	 }
} // class
