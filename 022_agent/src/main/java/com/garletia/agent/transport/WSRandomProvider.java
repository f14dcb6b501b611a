package com.garletia.agent.transport;

import java.security.SecureRandom;

/**
 * Random provider used when calculating the next delay to try to reconnect to the remote service.
 */
public class WSRandomProvider {

	private Integer minRandom;
	private Integer maxRandom;

	/**
	 *
	 * @param minRandom minimum random number.
	 * @param maxRandom maximum random number.
	 */
	public WSRandomProvider(Integer minRandom, Integer maxRandom) {
		this.minRandom = minRandom;
		this.maxRandom = maxRandom;
	}

	/**
	 * @return next random number to be used.
	 */
	public Integer nextRandom() {
		// The result lies in [min, max), so max must exceed min. With equal bounds, as a variance
		// of 0 gives, nextInt throws IllegalArgumentException.
		return minRandom + new SecureRandom().nextInt(maxRandom - minRandom);
	}

}
