/*
 * RecordFactory whose two create methods never produce a record: each builds a ResourceException
 * saying record factories are not supported, logs it and throws it, whatever the record name.
 * Callers must expect that exception on every call.
 */
package ersatz.resourceadapter;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

public class RecordFactoryImpl implements RecordFactory {

	String cName = "RecordFactoryImpl";

	// constructor
	public RecordFactoryImpl() {
		// Construction only logs; the factory holds no state beyond its class name.
		Utility.log(cName + ".constructor (error: should never get here!");
	}

	public MappedRecord createMappedRecord(String recordName)
		throws ResourceException {
		ResourceException nse = 
			new ResourceException("RecordFactory is not currently supported");
		Utility.log(cName + ".createIndexedRecord " + nse);
		throw nse;
	}

	public IndexedRecord createIndexedRecord(String recordName)
		throws ResourceException {
		ResourceException nse = 
			new ResourceException("RecordFactory is not currently supported");
		Utility.log(cName + ".createIndexedRecord " + nse);
		throw nse;
	}
}
