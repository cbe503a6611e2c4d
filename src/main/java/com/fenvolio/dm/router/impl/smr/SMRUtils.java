package com.fenvolio.dm.router.impl.smr;

import com.fenvolio.dm.router.api.ClientConfiguration;
import com.fenvolio.dm.router.api.ConnectionListener;
import com.fenvolio.dm.util.SimpleDateFormatThreadLocal;
import com.fenvolio.dm.util.logging.Logger;

import java.security.KeyStoreException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class provides common helper methods for the SMR client.
 * 
 */
public class SMRUtils {

    private static final Logger LOG = Logger.getLogger(SMRUtils.class);

    private static final long serialVersionUID = 1L;

    public static final String VERSION_ID =
        "$Id: SMRUtils.java 61796 2008-07-16 12:33:08Z devuser $";

    /**
     * A string list delimiter of comma, semicolon & space
     */
    private static final String URL_LIST_DELIM = ",; ";
    
    /**
     * Key store type
     */
    static final String PKCS12 = "PKCS12";

    /**
     * SSL cert. type
     */
    static final String X509 = "SunX509";

    /**
     * The name of the SSL context
     */
    static final String SSL_CONTEXT_NAME = "SSL";

    /**
     * Each thread gets its own SimpleDateFormat, because that class cannot be shared safely
     * between threads.
     */
    private static ThreadLocal FORMAT = new SimpleDateFormatThreadLocal("yyyy-MM-dd.(kk.mm.ss,S)");

    /**
     * Shared by all lookups, so only the first failure in a run of failures is logged at warn
     * level with its stack trace.
     */
    private static volatile boolean failedNodeLookup = false;

    private SMRUtils() {
        super();
    }

    /**
     * Lookup the cluster router nodes. This method will block until 
     * it can resolve the nodes.
     * 
     * @param config The client configuration holding the node lookup URL,
     * timeouts, retry interval, security and proxy settings
     * @param connectionListeners The listeners to notify of each failed lookup
     * @return A List of hosts of the nodes retrieved
     * @throws KeyStoreException If the key store cannot be used
     */
    static List lookupNodes(ClientConfiguration config, Set connectionListeners) throws KeyStoreException {
        String routers = null;

        String host = config.getNamingHost();
        int requestTimeout = config.getNodeLookupTimeout();
        String appendChar = "?";
        // If the host URL already has a query string, the cache-busting parameter is added with
        // '&' instead of '?'.
        if (host.indexOf("?") != -1) { // user provided '?' in the host uri
            appendChar = "&";
        }
        // The timestamp parameter makes each lookup URL unique, so caches do not return an old
        // router list.
        String url = config.getNamingHost() + appendChar + 
            "guid=" + System.currentTimeMillis();
        long retryInterval = config.getNodeLookupRetryInterval();
        SMRHttpClient.SecurityInfo secInfo = new SMRHttpClient.SecurityInfo(
            config.getSocketFactory(), config.getSecurityProvider(),
            config.getCertificateSelector(),
            config.getKeyStorePath(), config.getKeyStorePassword(),
            config.getKeyStoreType(), config.getTrustStorePath(),
            config.getTrustStorePassword(), config.getTrustStoreType());
        SMRHttpClient.ProxyInfo pxyInfo = null;
        if (config.isProxying()) {
            pxyInfo = new SMRHttpClient.ProxyInfo(
                config.getProxyHost(), config.getProxyPort(), 
                config.getProxyIgnoreHosts(), config.getProxyLogin(), 
                config.getProxyPassword());
        }
        
        // This loop returns only with a parsed list or a key store error, so a failing lookup
        // blocks the caller with no upper bound.
        while(true) {
            try {
                SMRHttpClient http = new SMRHttpClient(url, pxyInfo,
                    secInfo, requestTimeout);
                
                LOG.info("About to invoke " + http);

                HashMap reqHdr = new HashMap();
                // always fetch from the server - turn off caching
                reqHdr.put("Pragma", "no-cache");
                reqHdr.put("Cache-Control", "no-cache");
                SMRHttpClient.Response res = http.GET(reqHdr);
                byte[] responseBody = res.getBody();
                // An empty body counts as a failure and is retried, like a non-2xx status.
                if (responseBody == null || responseBody.length == 0) {
                    throw new Exception("No response received [url=" + url + "]");
                }
                routers = new String(responseBody).trim();
                // The body is read before the status check, so an error response's text is still
                // available for logging.
                if (!res.getStatusCode().startsWith("2")) {
                    throw new Exception(
                        "Got an error from the lookup url [response=" + res + "]");
                }
                if (LOG.isInfoEnabled()) {
                    LOG.info("After invoking & configuring routers, " +
                        "[routers=" + routers + ", response=" + res + "]");
                }

                // parseList throws if the body holds only delimiters, and that failure is retried
                // like the others.
                List nodes = parseList(routers);
                if (failedNodeLookup) {
                    LOG.notice("Succeeded in retrieving routers");
                    failedNodeLookup = false;
                }
                return nodes;
            }
            catch(KeyStoreException kse) {
                throw kse;
            }
            catch(Exception e) {
                String msg = "Failed to retrieve/configure routers, retrying " +
                    new StringBuffer("[retry-interval=").
                        append(retryInterval).append("ms, ").
                    append("request-timeout=").append(requestTimeout).append("ms, ").
                    append("naming-host=").append(config.getNamingHost()).
                    append("]");
                if (failedNodeLookup) {
                    LOG.info(msg);
                }
                else {
                    LOG.warn(msg, e);
                    failedNodeLookup = true;
                }
                notifyOfFailure(connectionListeners, e);
                // An interrupt only shortens this one wait. The interrupt flag is not restored,
                // and the loop keeps retrying.
                try {Thread.sleep(retryInterval);}
                catch(InterruptedException e1) {
                    LOG.warn("Sleep before retrying on node lookup interrupted", e1);
                }
            }           
        }
    }

    /**
     * Notify connection listeners of an exception
     * 
     * @param connectionListeners The connection listeners to notify
     * @param e The exception that occurred
     */
    private static void notifyOfFailure(Set connectionListeners, Exception e) {
        // Propagate to listeners
        Set listeners = new HashSet();
        // Listeners are copied under the set's lock, so callbacks do not run while holding it.
        synchronized (connectionListeners) {listeners.addAll(connectionListeners);}
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            ConnectionListener listener = (ConnectionListener) i.next();
            listener.onConnectionFailure(e);
        }
    }    

    /**
     * Parse the String parameter and return a List of String objects
     * that is created using the {@link #URL_LIST_DELIM} delimiters
     * 
     * @param listString The String to parse
     * @return A List of String objects
     */
    public static List parseList(String listString) {
        // A null, empty or whitespace-only string is rejected, because the lookup treats it as a
        // failure.
        if(listString == null || "".equals(listString.trim())) {
            throw new IllegalArgumentException(
                "string list cannot be null/empty");
        }
        List list = new ArrayList();
        // Runs of comma, semicolon or space count as one break, so "a, b;;c" gives [a, b, c] with
        // no empty entries.
        StringTokenizer st = new StringTokenizer(listString, URL_LIST_DELIM);
        while(st.hasMoreElements()) {
            list.add(st.nextToken());
        }
        return list;
    }

    /**
     * Get a String representation of the Date output
     * 
     * @return A String
     */
    static String getDateString() {return ((SimpleDateFormat)FORMAT.get()).format(new Date());}
}
