/*
 * Holds a record name and a short description for the CCI Record interface, through plain getters
 * and setters with no validation, so both values start null.
 */
package ersatz.resourceadapter;

import javax.resource.cci.Record;

public class RecordImpl implements Record {

	// by implementing the Record interface the class can then potentially be
	// used to transport data between components and Enterprise Information 
	// Systems (EIS)

	private String Record_Name;

	private String shortDescription;

	String Id = "RecordImpl";
	String cName = "RecordImpl";

	public RecordImpl(){
		Utility.log(cName + ".constructor");
	}

	public String getRecordName(){
		return Record_Name;
	}
	public void setRecordName(String rn){
		Record_Name = rn;
	}
	public String getRecordShortDescription(){
		return shortDescription;
	}
	public void setRecordShortDescription(String rsd){
		shortDescription = rsd;
	}
	/**
	 * Equality compares only Id, which every instance sets to the same text at construction, so
	 * any two RecordImpl objects are equal unless package code reassigns Id; name and description
	 * are ignored. hashCode hashes the same field, which keeps it consistent with equals.
	 */
	public boolean equals(Object obj){
		boolean match = false;
	    if (!(obj instanceof RecordImpl)) {
      		return match;
	    }
		RecordImpl other = (RecordImpl)obj;
		if (Id.equals(other.Id)){ 
			match=true;
		}
		return match;
	}
	public int hashCode(){
		return Id.hashCode();
	}
	/**
	 * Copying is refused: every call throws CloneNotSupportedException.
	 */
	public Object clone() throws CloneNotSupportedException{
		CloneNotSupportedException nse = 
			new CloneNotSupportedException(
				"RecordImpl.clone is not currently supported");
		throw nse;
	}
}
