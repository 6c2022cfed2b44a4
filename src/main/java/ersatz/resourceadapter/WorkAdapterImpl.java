/*
 * Receives the WorkManager's callbacks for submitted work and only logs each stage together with
 * the work item. The rejection line also carries the exception. Tests count its workCompleted
 * lines.
 */
package ersatz.resourceadapter;

import javax.resource.spi.work.WorkAdapter;
import javax.resource.spi.work.WorkEvent;

/**
 * Logs the WorkManager's events for the start-up work.
 */
public class WorkAdapterImpl extends WorkAdapter {

	String cName = "WorkAdapterImpl";

	public void workAccepted(WorkEvent e) {
		Utility.log(cName + ".workAccepted " + e.getWork());
	}
	public void workRejected(WorkEvent e) {
		Utility.log(cName + ".workRejected " + e.getWork() + " exception=" + e.getException());
	}
	public void workStarted(WorkEvent e) {
		Utility.log(cName + ".workStarted " + e.getWork());
	}
	public void workCompleted(WorkEvent e) {
		Utility.log(cName + ".workCompleted " + e.getWork());
	}
}
