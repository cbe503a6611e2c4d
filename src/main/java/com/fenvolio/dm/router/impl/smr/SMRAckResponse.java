/*
 * Holds the acknowledgement state for one exchange: a shared lock object plus volatile flags
 * recording whether an ack or a nack has arrived.
 */
package com.fenvolio.dm.router.impl.smr;

class SMRAckResponse
{
	public final Object lock = new Object();
	public volatile boolean acked = false;
	public volatile boolean nacked = false;
	public String toString()
	{
		return new StringBuffer()
			.append("ack-lock=").append(lock).append(", ")
			.append("ack-received=").append(acked).append(", ")
			.append("nack-received=").append(nacked)
		.toString();
	}
}
