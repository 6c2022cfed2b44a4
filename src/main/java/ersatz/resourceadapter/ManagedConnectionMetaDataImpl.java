/*
 * Supplies fixed descriptive values about the EIS and implements both the SPI and the CCI metadata
 * interfaces, so one object serves both. Each getter logs the call and then returns its public
 * field, so a reassigned field shows up in later calls.
 */
package ersatz.resourceadapter;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

public class ManagedConnectionMetaDataImpl implements ManagedConnectionMetaData, javax.resource.cci.ConnectionMetaData{

	String cName = "ManagedConnectionMetaDataImpl";
	
	public String product = "Ersatz EIS";
	public String version = "1.5";
	public String userName = "Ersatz_User_Name";

	public ManagedConnectionMetaDataImpl() {}
	
	public String getEISProductName() throws ResourceException {
		Utility.log(cName + ".getEISProductName");
		return product;
	}
	public String getEISProductVersion() throws ResourceException {
		Utility.log(cName + ".getEISProductVersion");
		return version;
	}
	public int getMaxConnections() throws ResourceException {
		Utility.log(cName + ".getMaxConnections");
		return 0; // this means no limit on the number of active connections
	}
	public String getUserName(){
		Utility.log(cName + ".getUserName=" + userName);
		return userName;
	}
}
