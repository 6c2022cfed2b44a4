/*
 * Holds the resource adapter that the container sets on this spec and returns it on request.
 * validate accepts every spec and only logs the call.
 */
package ersatz.resourceadapter;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

/**
 * Activation spec of MsgListenerInterface endpoints. It has no properties.
 */
public class ActivationSpecImpl implements ActivationSpec {

	String cName = "ActivationSpecImpl";
	private ResourceAdapter ra;

	public ActivationSpecImpl() {}

	public void validate() throws InvalidPropertyException {
		// Always passes, since there are no values to check.
		Utility.log(cName + ".validate");
	}
	public ResourceAdapter getResourceAdapter() {
		return ra;
	}
	public void setResourceAdapter(ResourceAdapter ra) throws ResourceException {
		Utility.log(cName + ".setResourceAdapter " + ra);
		this.ra = ra;
	}
}
