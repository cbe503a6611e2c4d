package com.fenvolio.dm.router.impl.smr;

import com.fenvolio.dm.router.api.Message;

// we need to expose the fields so that the synchronisation can be done
public class SMRCorrelationResponse
{
	public final Object lock = new Object();
	public Message message = null;
	public volatile boolean responseReceived = false;
	public String toString()
	{
		return new StringBuffer()
			.append("correlation-lock=").append(lock).append(", ")
			.append("message=").append(message).append(", ")
			.append("correlation-response-received=").append(responseReceived)
		.toString();
	}
}
