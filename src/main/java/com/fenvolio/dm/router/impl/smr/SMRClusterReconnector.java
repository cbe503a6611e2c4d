/*
 * Runs a background loop that keeps the cluster's nodes connected through one SMRReconnector
 * thread per node, kept in a map keyed by the node's configured name. Each pass copies the map
 * under its lock. It starts every reconnector that has never run and is not connected, then sleeps
 * for the configured retry interval. The loop has no exit. register and registerAll add fresh
 * reconnectors, and unregister removes one and by default closes it. reConfigure empties the
 * registry before the client is reconfigured and its nodes looked up again.
 */
package com.fenvolio.dm.router.impl.smr;

import com.fenvolio.dm.router.api.ClientConfiguration;
import com.fenvolio.dm.smr.client.connection.Communicator;
import com.fenvolio.dm.util.logging.Logger;

import java.security.KeyStoreException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Intended to provide a means to keep the network of nodes running, ie
 * if a node failure is detected then a reconnector thread is spawned and
 * will keep trying to reconnect to a node at regular intervals
 */
public class SMRClusterReconnector extends Thread
{
	/**
	 * Both the client and its cluster listener are required; the identity is optional and only
	 * used in the thread name.
	 */
	SMRClusterReconnector(SMRMessageRouterClient mrc)
	{
		if (mrc == null) throw new IllegalArgumentException("Cannot initialise with a null message router client");
		if (mrc.getClusterListener() == null) throw new IllegalArgumentException("Cannot initialise with a null cluster-wide listener");
		this.mrc = mrc;
		if (mrc.getConfiguration() != null)
		{
			this.identity = mrc.getConfiguration().getIdentity();
		}
	}
	public void ensureRunning()
	{
		// Start is skipped while the thread is alive; a thread that has already ended cannot be
		// started again, and start would then throw IllegalThreadStateException.
		if (!this.isAlive()) this.start();
	}
	public void run()
	{
		String url = null;
		ClientConfiguration config = mrc.getConfiguration();

		if(null != config)
		{
			url = config.getNamingHost();
			if(null != url)
			{
				int loc = url.indexOf("//");
				if (loc > 0)
				{
					url = url.substring(loc+2);
					loc = url.indexOf("/");
					if (loc > 0)
					{
						url = url.substring(0, loc);
					}
				}
			}
			else
			{
				// With no naming host, the configured URLs are joined with commas, for example
				// ["h1", "h2"] gives "h1,h2"; getUrls must not return null here.
				List urlList = config.getUrls();

				StringBuffer buff = new StringBuffer();
				Iterator iterator = urlList.iterator();
				while (iterator.hasNext())
				{
					String host = (String) iterator.next();
					buff.append(host).append(",");
				}
				if (buff.length()>2)
				{
					buff.deleteCharAt(buff.length()-1);
				}
				url = buff.toString();
			}
		}

		this.setName(new StringBuffer()
			.append("SMR:")
			.append((url == null)?"":new StringBuffer().append(url).append(":").toString())
			.append("Cluster-Reconnector:")
			.append((identity == null)?"":new StringBuffer().append(identity).append(":").toString())
			.append(SMRUtils.getDateString())
		.toString());

		LOG.info(new StringBuffer()
			.append("Starting cluster reconnector thread")
			.append(" [")
				.append("name=").append(this.getName())
			.append("]")
			.toString()
		);
		// The loop never ends; an interrupted sleep is only logged, and the next pass follows at
		// once.
		do
		{
			Map copy = null;
			synchronized(reconnectors)
			{
				// take a copy of the cluster, so we can iterate round the map.
				copy = new HashMap(reconnectors);
			}
			if (LOG.isDebugEnabled())
			{
				LOG.debug(new StringBuffer()
					.append("Starting reconnectors")
					.append(" [")
						.append("nodes=").append(copy.size())
					.append("]")
					.toString()
				);
			}
			Iterator i = copy.values().iterator();
			while (i.hasNext())
			{
				SMRReconnector r = (SMRReconnector)i.next();
				// Starts a node's reconnector only if it has never run and is not connected; one that
				// has ended, as after a key store error, cannot be started again and stays stopped.
				if ((r.getState() == Thread.State.NEW) && !r.isConnected())
				{
					LOG.info(new StringBuffer()
						.append("Starting reconnector")
						.append(" [")
							.append("name=").append(r.getName())
						.append("]")
						.toString()
					);
					r.start();
				}
			}
			try
			{
				// The interval is read from the configuration on each pass, so a changed value
				// applies to the next sleep.
				Thread.sleep(this.mrc.getConfiguration().getNodeConnectRetryInterval());
			}
			catch (InterruptedException e)
			{
				LOG.warn("Sleep before reconnecting cluster interrupted", e);
			}
		}
		while (true);
	}
	public void unregister(String name)
	{
		// Defaults to also closing the removed reconnector.
		unregister(name, true);
	}
	public void unregister(String name, boolean stop)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug(new StringBuffer()
				.append("Unregistering ").append(stop?" and stopped ":"").append("node")
				.append(" [")
					.append("name=").append(name)
				.append("]")
				.toString()
			);
		}
		String threadName = "";
		synchronized(reconnectors)
		{
			// Removal and close happen under the map's lock, so the run loop's copy sees the node
			// either fully present or gone; an unknown name just returns.
			SMRReconnector r = (SMRReconnector)reconnectors.remove(name);
			if (r == null)
			{
				if (LOG.isDebugEnabled())
				{
					LOG.debug(new StringBuffer()
						.append("Not unregistering ").append(stop?" and stopping ":"").append("node,")
						.append(" as it is already gone")
						.append(" [")
							.append("name=").append(name)
						.append("]")
						.toString()
					);
				}
				return;
			}
			if (stop) r.close();
			threadName = r.getName();
		}
		if (LOG.isDebugEnabled())
		{
			LOG.debug(new StringBuffer()
				.append("Have unregistered ").append(stop?" and stopped ":"").append("node")
				.append(" [")
					.append("name=").append(threadName)
				.append("]")
				.toString()
			);
		}
	}
	public void register(Communicator smr)
	{
		String name = smr.getConfig().getName();
		if (LOG.isDebugEnabled())
		{
			LOG.debug(new StringBuffer()
				.append("Registering node")
				.append(" [")
					.append("name=").append(name)
				.append("]")
				.toString()
			);
		}
		String threadName = "";
		synchronized(reconnectors)
		{
			SMRReconnector r = new SMRReconnector(this.mrc, smr);
			threadName = r.getName();
			// Keyed by the node's configured name, as in registerAll and unregister.
			reconnectors.put(name,r);
		}
		if (LOG.isDebugEnabled())
		{
			LOG.debug(new StringBuffer()
				.append("Have registered node (single)")
				.append(" [")
					.append("name=").append(threadName)
				.append("]")
				.toString()
			);
		}
	}
	public void registerAll(List smrs)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug(new StringBuffer()
				.append("Registering all nodes")
				.append(" [")
					.append("count=").append(smrs.size())
				.append("]")
				.toString()
			);
		}
		// The whole batch is added under one lock, so the run loop's copy never holds part of it.
		synchronized(reconnectors)
		{
			Iterator i = smrs.iterator();
			while (i.hasNext())
			{
				Communicator smr = (Communicator)i.next();
				SMRReconnector r = new SMRReconnector(this.mrc, smr);
				String name = smr.getConfig().getName();
				reconnectors.put(name,r);
				if (LOG.isDebugEnabled())
				{
					LOG.debug(new StringBuffer()
						.append("Have registered node (all)")
						.append(" [")
							.append("name=").append(name)
						.append("]")
						.toString()
					);
				}
			}
		}
	}

	public void unregisterAll()
	{
		Map copy = null;
		synchronized(reconnectors)
		{
			// Keys are taken from a copy because each unregister removes from the live map and
			// takes the lock again on its own.
			copy = new HashMap(reconnectors);
		}
		Iterator i = copy.keySet().iterator();
		while (i.hasNext())
		{
			String name = (String)i.next();
			unregister(name);
		}
	}

	/**
	 * Order matters: every node is unregistered and closed before the client rereads its
	 * configuration and looks its nodes up again.
	 */
	public void reConfigure() throws KeyStoreException
	{
		if (LOG.isInfoEnabled())
		{
			LOG.info("Reconfiguring router-cluster connector ...");
		}
		// zero current cluster
		this.unregisterAll();
		// reconfigure from config to get node information
		this.mrc.reConfigure();
		// query to get new cluster
		this.mrc.lookupNodes();
	}

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(SMRClusterReconnector.class);
	public static final String VERSION_ID = "$Id: SMRClusterReconnector.java 61799 2008-07-17 11:20:18Z builduser $";

	private SMRMessageRouterClient mrc;
	private String identity;
	/**
	 * A plain HashMap, so every access above synchronizes on the map itself.
	 */
	private Map reconnectors = new HashMap();
}
