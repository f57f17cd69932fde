package com.e1c.langtool.external;

import java.time.Duration;

/**
 * Stand-in for the Language Tool's limits of an external API: counts the symbols sent in the
 * current symbol period and waits for the next period when the new ones would pass the limit.
 */
public class ExternalApiAccessLimit {

	private final long symbolPeriod;
	private final int symbolLimit;
	private long periodStart;
	private int symbols;

	/**
	 * @param accessPeriod the period of the access count, not counted here
	 * @param accessLimit the accesses allowed in that period, not counted here
	 * @param symbolPeriod the period of the symbol count
	 * @param symbolLimit the symbols allowed in one symbol period
	 */
	public ExternalApiAccessLimit(Duration accessPeriod, int accessLimit, Duration symbolPeriod, int symbolLimit) {
		this.symbolPeriod = symbolPeriod.toMillis();
		this.symbolLimit = symbolLimit;
	}

	/**
	 * Counts the symbols, first waiting for the next symbol period when they would pass the limit.
	 *
	 * @param count the symbols to send
	 */
	public synchronized void checkOrWaitSymbolLimits(int count) {
		long now = System.currentTimeMillis();
		if (symbols > 0 && now < periodStart + symbolPeriod && symbols + count > symbolLimit) {
			try {
				Thread.sleep(periodStart + symbolPeriod - now);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new TranslationServiceException(e);
			}
			now = System.currentTimeMillis();
		}
		if (now >= periodStart + symbolPeriod) {
			periodStart = now;
			symbols = 0;
		}
		symbols += count;
	}

}
