/*
 * Checks the reconnection delays: the first is 0, the second is the fixed 30000 ms, and after ten
 * more calls the delay lies between the maxBetween bounds, which the assertion reads as seconds
 * (240000 to 360000 ms).
 */
package com.garletia.agent.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WSNextDelayProviderTest {

  @Test
  void reconnectionDelaysStartAtOnceThenBackOffToFourToSixMinutes() {
    WSNextDelayProvider delays = new WSNextDelayProvider.WSNextDelayProviderBuilder()
        .maxBetween(240, 360).withFixedInitialDelay(30000).withVariancePercentage(10).build();

    assertEquals(0, delays.updateDelay());
    assertEquals(30000, delays.updateDelay());
    int delay = 0;
    for (int i = 0; i < 10; i++) {
      delay = delays.updateDelay();
    }
    assertTrue(delay >= 240000 && delay < 360000, "the last delay was " + delay + " ms");
  }
}
