/*
 * Tracks sets of message chunks being reassembled, keyed by chunk-set id, each mapped to a map of
 * received chunks whose keys are Integer chunk indexes. getAndSetChunks hands back the existing
 * map for an id or creates and registers a new one. Registering a new id also schedules a one-shot
 * expiry task on this chunker's Timer. If the set is still registered when the timeout elapses,
 * that task logs it and calls removeChunks. removeChunks cancels the pending task and drops the id
 * from all three shared collections, so a late expiry finds nothing to do.
 */
package com.fenvolio.dm.router.impl.smr;

import com.fenvolio.dm.router.api.ClientConfiguration;
import com.fenvolio.dm.util.SimpleDateFormatThreadLocal;
import com.fenvolio.dm.util.logging.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

class SMRChunker
{
	/**
	 * The timeout is later passed to Timer.schedule as a delay in milliseconds; the identity only
	 * appears in expiry-thread names.
	 */
	public SMRChunker(ClientConfiguration clientConfig)
	{
		super();
		expireTimer = new Timer();
		chunkSetFailureTimeout = clientConfig.getChunkSetFailureTimeout();
		identity = clientConfig.getIdentity();
	}
	/**
	 * Returns the calling thread's own formatter, since a SimpleDateFormat instance must not be
	 * shared between threads; it is used to timestamp expiry-thread names.
	 */
	private static DateFormat getDateFormat()
	{
		return (SimpleDateFormat)FORMAT.get();
	}
	static transient ThreadLocal FORMAT = new SimpleDateFormatThreadLocal("yyyy-MM-dd.(kk.mm.ss)");
	/**
	 * Sorts the ids before joining them, so {3, 1, 2} gives "<1, 2, 3>" and null or empty gives
	 * "<>"; every element must be an Integer, or the cast fails.
	 */
	static String getChunksReceivedDisplay(Set chunkIds)
	{
		if ((chunkIds == null) || chunkIds.isEmpty()) return "<>";
		List ids = new ArrayList(chunkIds);
		Collections.sort(ids);
		StringBuffer chunksReceived = new StringBuffer("<");
		Iterator i = ids.iterator();
		while (i.hasNext())
		{
			Integer id = (Integer)i.next();
			chunksReceived.append(id);
			if (i.hasNext())
			{
				chunksReceived.append(", ");
			}
		}
		chunksReceived.append(">");
		return chunksReceived.toString();
	}
	/**
	 * Synchronized so that two callers asking for the same new id end up with the same map; when
	 * the id already exists, chunkTotal is ignored and the existing map is returned.
	 */
	public synchronized Map getAndSetChunks(String chunkSetId, int chunkTotal)
	{
		Map chunks = getChunks(chunkSetId);
		if (null != chunks) return chunks;
		chunks = new HashMap();
		setChunks(chunkSetId, chunkTotal, chunks);
		return chunks;
	}
	private Map getChunks(String id)
	{
		// A null result means the id is unknown, and the debug line then reports a chunk count of
		// -1.
		Map results = (Map)chunksBeingReceived.get(id);
		if (LOG.isDebugEnabled())
		{
			String indexes = (results == null)
				?getChunksReceivedDisplay(null)
				:getChunksReceivedDisplay(results.keySet());
			LOG.debug(new StringBuffer()
				.append("Getting a map of chunks")
				.append(" [")
					.append("chunk-set-id=").append(id).append(", ")
					.append("chunk-count=").append((results == null)?-1:results.size()).append(", ")
					.append("chunk-indexes=").append(indexes)
				.append("]")
				.toString()
			);
		}
		return results;
	}
	private void setChunks(String id, int chunkTotal, Map chunks)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug(new StringBuffer()
				.append("Setting a map of chunks")
				.append(" [")
					.append("chunk-set-id=").append(id).append(", ")
					.append("chunk-total=").append(chunkTotal).append(", ")
					.append("chunk-count=").append(chunks.size()).append(", ")
					.append("chunk-indexes=").append(chunks.keySet())
				.append("]")
				.toString()
			);
		}
		// Only one expiry task is scheduled per id; if the id is already marked as timing out, no
		// new task is made, but the map is still stored below.
		boolean chunkAlreadyTimingOut;
		synchronized (chunksTimingOut)
		{
			chunkAlreadyTimingOut = chunksTimingOut.contains(id);
		}
		if (!chunkAlreadyTimingOut)
		{
			chunksTimingOut.add(id);
			if (LOG.isDebugEnabled())
			{
				LOG.debug(new StringBuffer()
					.append("Scheduling a task to expire a chunk set if necessary")
					.append(" [")
						.append("chunk-id=").append(id).append(", ")
						.append("expiry-time=").append(chunkSetFailureTimeout)
					.append("]")
					.toString()
				);
			}
			ChunkExpireTask cet = new ChunkExpireTask(id, chunkTotal, chunks);
			chunkSetsExpiryTasks.put(id, cet);
			// The delay must not be negative, or Timer.schedule throws IllegalArgumentException.
			expireTimer.schedule(cet, chunkSetFailureTimeout);
		}
		// Stored after scheduling; the task acts only while the id is in both this map and
		// chunksTimingOut.
		chunksBeingReceived.put(id, chunks);
	}
	/**
	 * Debug logging reads the set's map, and logs nothing when the id is already gone.
	 */
	public void removeChunks(String id)
	{
		if (LOG.isDebugEnabled())
		{
			Map details = (Map)chunksBeingReceived.get(id);
			if (details != null)
			LOG.debug(new StringBuffer()
				.append("Removing a set of chunks")
				.append(" [")
					.append("chunk-set-id=").append(id).append(", ")
					.append("chunk-count=").append(details.size()).append(", ")
					.append("chunk-indexes=").append(details.keySet())
				.append("]")
				.toString()
			);
		}
		// Taken out of the registry first so that no other caller can cancel it again; when
		// removeChunks is called from the task's own run, this is that task and cancel does not
		// stop the current run.
		ChunkExpireTask cet = (ChunkExpireTask)chunkSetsExpiryTasks.remove(id);
		if (cet != null)
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug(new StringBuffer()
					.append("Stopping expire task")
					.append(" [")
						.append("id=").append(id)
					.append("]")
					.toString()
				);
				cet.display("Cancelling");
			}
			cet.cancel();
		}
		if (LOG.isDebugEnabled())
		{
			LOG.debug(new StringBuffer()
				.append("Removing chunk set")
				.append(" [")
					.append("id=").append(id)
				.append("]")
				.toString()
			);
		}
		// Clearing both collections is what makes a task that fires later do nothing.
		chunksTimingOut.remove(id);
		chunksBeingReceived.remove(id);
		if ((cet != null) && LOG.isDebugEnabled())
		{
			LOG.debug(new StringBuffer()
				.append("Have removed chunk set and stopped expire task")
				.append(" [")
					.append("id=").append(id)
				.append("]")
				.toString()
			);
		}
	}
	/**
	 * One-shot expiry task for a single chunk set; it holds the same map instance that is
	 * registered in chunksBeingReceived, so its log shows the chunks received so far.
	 */
	class ChunkExpireTask extends TimerTask
	{
		String chunkSetId;
		int chunkTotal;
		final Map chunks;
		public ChunkExpireTask(String chunkSetId, int chunkTotal, Map chunks)
		{
			this.chunkSetId = chunkSetId;
			this.chunkTotal = chunkTotal;
			this.chunks = chunks;
		}
		public void display(String msg)
		{
			Set chunkIds;
			synchronized (chunks)
			{
				chunkIds = chunks.keySet();
			}
			if (LOG.isInfoEnabled())
			{
				LOG.info(new StringBuffer()
					.append(msg)
					.append(" a chunk set")
					.append(" [")
						.append("expiry-time=").append(chunkSetFailureTimeout).append(", ")
						.append("expected-size=").append(chunkTotal).append(", ")
						.append("received-size=").append(chunks.size()).append(", ")
						.append("chunks-received=").append(getChunksReceivedDisplay(chunkIds)).append(", ")
						.append("set-id=").append(chunkSetId).append(", ")
						.append("overall-set-count=").append(chunksBeingReceived.size())
					.append("]")
					.toString()
				);
			}
		}
		/**
		 * Runs on the Timer's single background thread, which it renames with the identity, set id
		 * and current time; the new name stays on that shared thread for later tasks.
		 */
		public void run()
		{
			if (chunksBeingReceived.containsKey(chunkSetId) &&
				chunksTimingOut.contains(chunkSetId))
			{
				Thread.currentThread().setName(new StringBuffer()
					.append("SMR:")
					.append((identity == null)?"":new StringBuffer().append(identity).append(":").toString())
					.append("Chunk-Expire:")
					.append(chunkSetId).append(":")
					.append(getDateFormat().format(new Date()))
				.toString());
				if (LOG.isInfoEnabled())
				{
					display("Expiring");
				}
				removeChunks(chunkSetId);
			}
		}
	}
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(SMRChunker.class);
	public static final String VERSION_ID = "$Id: SMRChunker.java 61799 2008-07-17 11:20:18Z builduser $";
	/**
	 * Chunk-set id to the map of chunks received for it.
	 */
	Map chunksBeingReceived = Collections.synchronizedMap(new HashMap());
	/**
	 * Ids whose expiry task is scheduled and not yet removed.
	 */
	final Set chunksTimingOut = Collections.synchronizedSet(new HashSet());
	/**
	 * Chunk-set id to its expiry task, kept so removeChunks can cancel it.
	 */
	Map chunkSetsExpiryTasks = Collections.synchronizedMap(new HashMap());
	/**
	 * All expiry tasks of this chunker run one after another on this Timer's single thread.
	 */
	Timer expireTimer = null;
	long chunkSetFailureTimeout;
	private String identity;
}
