package com.garletia.agent.transport;

/**
 * Calculates the next delay according to the configurations to retry a new connection to the service
 * when the latter is not reachable.
 */
public class WSNextDelayProvider {
	private WSRandomProvider wsRandomProvider;

	private Integer initialDelayMilliseconds = 30000;
	private Integer maxDelayMilliseconds = 300000;
	/**
	 * -1 marks that updateDelay has never been called.
	 */
	private Integer delayMilliseconds = -1;

	/**
	 * Leaves wsRandomProvider null, so the builder needs withVariancePercentage before the third
	 * updateDelay call.
	 */
	protected WSNextDelayProvider() {
	}

	/**
	 * @param wsRandomProvider       random provider to used in exponential period.
	 */
	public WSNextDelayProvider(WSRandomProvider wsRandomProvider) {
		this.wsRandomProvider = wsRandomProvider;
	}

	public void setInitialDelayMilliseconds(Integer initialDelayMilliseconds) {
		this.initialDelayMilliseconds = initialDelayMilliseconds;
	}

	public void setMaxDelayMilliseconds(Integer maxDelayMilliseconds) {
		this.maxDelayMilliseconds = maxDelayMilliseconds;
	}

	public void setWsRandomProvider(WSRandomProvider wsRandomProvider) {
		this.wsRandomProvider = wsRandomProvider;
	}

	/**
	 * Recalculates the required delay.
	 * @return the new delay in milliseconds.
	 */
	public Integer updateDelay() {
		// Sequence is 0, then the initial delay, then doubled with jitter and capped at the max.
		// Once it reaches the max it stays there.
		if (delayMilliseconds == -1) {
			delayMilliseconds = 0;
		} else if (delayMilliseconds == 0) {
			delayMilliseconds = initialDelayMilliseconds;
		} else if (delayMilliseconds < maxDelayMilliseconds) {
			delayMilliseconds = delayMilliseconds * 2;
			// Jitter is a percentage. With 30000 and a random value of 95, the result is 60000 *
			// 95 / 100 = 57000.
			delayMilliseconds = (delayMilliseconds * wsRandomProvider.nextRandom()) / 100;
			if (delayMilliseconds > maxDelayMilliseconds) {
				delayMilliseconds = maxDelayMilliseconds;
			}
		}
		return delayMilliseconds;
	}

	public static class WSNextDelayProviderBuilder {

		/**
		 * build returns this same instance every time.
		 */
		private WSNextDelayProvider wsNextDelayProvider = new WSNextDelayProvider();

		public WSNextDelayProviderBuilder maxBetween(Integer min, Integer max) {
			// The max is drawn once here, in the range [min, max) seconds, and kept in milliseconds.
			wsNextDelayProvider.setMaxDelayMilliseconds((new WSRandomProvider(min, max)).nextRandom() * 1000);
			return this;
		}

		public WSNextDelayProviderBuilder withFixedInitialDelay(Integer initialDelay) {
			wsNextDelayProvider.setInitialDelayMilliseconds(initialDelay);
			return this;
		}

		public WSNextDelayProviderBuilder withVariancePercentage(Integer variancePercentage) {
			// A variance of 20 gives factors in the range [80, 120).
			wsNextDelayProvider.setWsRandomProvider(new WSRandomProvider(100 - variancePercentage, 100 + variancePercentage));
			return this;
		}

		public WSNextDelayProvider build() {
			return wsNextDelayProvider;
		}

	}
}
