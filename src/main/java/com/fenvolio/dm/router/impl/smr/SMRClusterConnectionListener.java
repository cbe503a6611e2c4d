/*
 * Turns per-node connection reports into cluster-wide events for a SMRMessageRouterClient. It
 * keeps a set of nodes that succeeded and a set that failed, and each report moves its node out of
 * the other set. A cluster success is declared once every router node has reported and at least
 * one succeeded. That flips the client's anyConnectionOK flag and notifies its listeners only on
 * the change from not-OK. A cluster failure is declared when the failed set is as large as the
 * router set. Listeners then get a null failure notice, and the whole client is disconnected,
 * reconfigured and reconnected. These decisions are made while holding the client's monitor.
 */
package com.fenvolio.dm.router.impl.smr;

import com.fenvolio.dm.router.api.ConnectionListener;
import com.fenvolio.dm.util.logging.Logger;

import java.security.KeyStoreException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class SMRClusterConnectionListener
{
	/**
	 * The client is required because its routers and connectionListeners are read on every report.
	 */
	public SMRClusterConnectionListener(SMRMessageRouterClient mrc)
	{
		if (mrc == null) throw new IllegalArgumentException("Cannot initialise with a null message router client");
		this.router = mrc;
	}
	public void onConnectionSuccess(String node)
	{
		// Set.add returns false for a node already in the set, so a repeated success returns early
		// without re-evaluating the cluster.
		boolean firstTime = successes.add(node);
		failures.remove(node);
		if (LOG.isDebugEnabled())
		{
			LOG.debug(new StringBuffer()
				.append("Have received a single-node connection success")
				.append(" [")
					.append("node=").append(node).append(", ")
					.append("succeeded-nodes=").append(successes).append(", ")
					.append("failed-nodes=").append(failures)
				.append("]")
				.toString()
			);
		}
		if (!firstTime)
		{
			// we have seen this before
			LOG.debug(new StringBuffer()
				.append("Ignoring duplicate notification of a connection success")
				.append(" [")
					.append("node=").append(node)
				.append("]")
				.toString()
			);
			return;
		}
		isConnectionSuccess();
	}
	/**
	 * Example with 3 routers: successes {a} and failures {b} give 1+1 != 3, so false; once c
	 * fails, 1+2 == 3 and it is a success. It returns true even when the flag was already set, in
	 * which case listeners are not notified again.
	 */
	private boolean isConnectionSuccess()
	{
		synchronized (router)
		{
			int nodeCount = router.routers.size();
			int successCount = successes.size();
			int failureCount = failures.size();
			if ((successCount == 0) || (nodeCount != (successCount + failureCount)))
			{
				if (LOG.isDebugEnabled())
				{
					LOG.debug(new StringBuffer()
						.append("Not a connection success")
						.append(" [")
							.append("node-count=").append(nodeCount).append(", ")
							.append("succeeded-nodes=").append(successes).append(", ")
							.append(" failed-nodes=").append(failures)
						.append("]")
						.toString()
					);
				}
				return false;
			}
			if (!router.isAnyConnectionOK())
			{
				router.setAnyConnectionOK(true);
				LOG.info(new StringBuffer()
					.append("Have a cluster connection success")
					.append(" [")
						.append("succeeded-nodes=").append(successes).append(", ")
						.append(" failed-nodes=").append(failures)
					.append("]")
					.toString()
				);
				Set listeners = null;
				synchronized(router.connectionListeners)
				{
					// clone so that we can get the lock to send the notification(s)
					listeners = new HashSet(router.connectionListeners);
				}
				// we will notify all listeners that there is a cluster success
				Iterator i = listeners.iterator();
				while (i.hasNext())
				{
					ConnectionListener l = (ConnectionListener)i.next();
					// Listeners are called while the client's monitor is still held.
					l.onConnectionSuccess();
				}
			}
		}
		return true;
	}
	public void onConnectionFailure(String node)
	{
		// have received a notification for this node, add it to the failure set.
		boolean firstTime = failures.add(node);
		// Keeps a node in at most one of the two sets.
		successes.remove(node);
		if (LOG.isDebugEnabled())
		{
			LOG.debug(new StringBuffer()
				.append("Have received a single-node connection failure")
				.append(" [")
					.append("node=").append(node).append(", ")
					.append("succeeded-nodes=").append(successes).append(", ")
					.append("failed-nodes=").append(failures)
				.append("]")
				.toString()
			);
		}
		synchronized(router)
		{
			// Unlike a duplicate success, a duplicate failure is only logged and evaluation
			// carries on.
			if (!firstTime)
			{
				LOG.debug(new StringBuffer()
					.append("Ignoring duplicate notification of a connection failure")
					.append(" [")
						.append("node=").append(node)
					.append("]")
					.toString()
				);
			}
			if (successes.size() != 0)
			{
				// With some nodes still succeeding, a now-complete set of reports may amount to a
				// cluster success instead of a failure.
				if (isConnectionSuccess()) return;
			}
			// Example: 3 routers with failures {a, b} is not yet a complete failure.
			if (failures.size() != router.routers.size())
			{
				// all nodes are not in the failed list, cannot do a cluster wide failure
				return;
			}
			router.setAnyConnectionOK(false);
			LOG.info("Have a complete cluster connection failure");
			Set listeners = null;
			synchronized(router.connectionListeners)
			{
				// clone so that we can get the lock to send the notifications
				listeners = new HashSet(router.connectionListeners);
			}
			// (re)notify all listeners that there is a cluster failure
			Iterator i = listeners.iterator();
			while (i.hasNext())
			{
				ConnectionListener l = (ConnectionListener)i.next();
				l.onConnectionFailure(null);
			}
			LOG.info("Doing a router-wide disconnect, reconfigure, reconnect");
			// Disconnect comes before reConfigure and connect; a KeyStoreException from either
			// ends the attempt with only a log entry.
			router.disconnect();
			try
			{
				router.reConfigure();
				router.connect();
			}
			catch (KeyStoreException kse)
			{
				LOG.error("Have a non-recoverable exception with the key store, not reconnecting", kse);
				return;
			}
		}
	}
	/**
	 * Removes the node from successes without adding it to failures, so the counts cannot match
	 * the router count until that node reports again.
	 */
	void doDisconnect(String nodeName)
	{
		successes.remove(nodeName);
	}
	private static final Logger LOG = Logger.getLogger(SMRClusterConnectionListener.class);
	private SMRMessageRouterClient router;
	private Set failures = Collections.synchronizedSet(new HashSet());
	private Set successes = Collections.synchronizedSet(new HashSet());
}
