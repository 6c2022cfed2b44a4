/*
 * Checks against its own deployment that the adapter refuses an activation spec of another type
 * with NotSupportedException. After the container closes, it checks that the adapter refuses both
 * start and endpoint activation with ResourceAdapterInternalException.
 */
package ersatz.resourceadapter;

import static org.junit.Assert.fail;

import javax.resource.NotSupportedException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;

import org.junit.Test;

public class LifecycleTest {

	@Test
	public void stoppedAdapterRefusesReuse() throws Exception {
		Host host = new Host();
		ResourceAdapterImpl ra = host.ra;
		try {
			ra.endpointActivation(null, new ActivationSpec() {
				public void validate() {}
				public ResourceAdapter getResourceAdapter() {
					return null;
				}
				public void setResourceAdapter(ResourceAdapter ra) {}
			});
			fail();
		}
		catch (NotSupportedException e) {
		}
		// Closing the host stops the adapter, while the ra reference is kept so it can still be
		// called afterwards.
		host.close();
		try {
			ra.start(null);
			fail();
		}
		catch (ResourceAdapterInternalException e) {
		}
		try {
			ra.endpointActivation(null, new ActivationSpecImpl());
			fail();
		}
		catch (ResourceAdapterInternalException e) {
		}
	}
}
