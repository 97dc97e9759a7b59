/*
 * Checks that ClientConfig's per-service timeout map holds only LENTO at 1000 ms and gives 5000
 * for REFERTO, a key it lacks.
 */
package sole.client;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class ClientConfigTest {

	@Test
	public void timeoutsForServicesInMillisecondsSkippingInvalidKeys() {
		HashMapWithDefault<String, Integer> timeouts = ClientConfig.getInstance().getTimeoutMsForServices();
		assertEquals(Map.of("LENTO", 1000), timeouts);
		assertEquals(Integer.valueOf(5000), timeouts.get("REFERTO"));
	}
}
