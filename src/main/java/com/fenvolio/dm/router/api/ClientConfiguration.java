package com.fenvolio.dm.router.api;

import com.fenvolio.dm.util.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * MRC configuration class.
 */
public class ClientConfiguration {

    /** The logger. */
    private static final Logger LOG = Logger.getLogger(ClientConfiguration.class);

    /** Id of the current version. */
    public final static String VERSION_ID = "$Id: ClientConfiguration.java 55545 2007-10-11 16:32:57Z devuser $";

    /** Default Message Router root URL for the naming host. */
    private String namingHost;
    
    /** List of Message Router node URLs. */
    private List urls = new ArrayList();
    
    /** SSL Socket Factory. */
    private String socketFactory = "com.fenvolio.dm.smr.client.socket.JSSESocketFactory";
    
    /** Certificate Selector for entity certificates in the keyStore. */
    private String certificateSelector;
    
    /** Security Provider. */
    private String securityProviderClass = "com.sun.crypto.provider.SunJCE";    
    
    /** Path to the KeyStore. */
    private String keyStorePath = null;    
    
    /** KeyStore password. */
    private String keyStorePassword = null;
    
    /** Keystore Type. */
    private String keyStoreType = "PKCS12";
    
    /** Trust Store path. */
    private String trustStorePath = null;
    
    /** Trust Store password. */
    private String trustStorePassword = null;
    
    /** Trust Store Type. */
    private String trustStoreType = "JKS";    

    /** Proxy host. */
    private String proxyHost = null;

    /** Proxy port. */
    private int proxyPort = -1;

    /** Proxy hosts that should not be proxied. */
    private String proxyIgnoreHosts = "";
    
    /** Proxy host login. */
    private String proxyLogin = "";
    
    /** Proxy host password. */
    private String proxyPassword = "";    
    
    /** Maximum length for the entity identity string. */
    private static final int IDENTITY_LENGTH = 64;
    
    /** Entity Identity String. */
    private String identity = "";
    
    /** Number of receiver threads. */
    private int receiverThreads = 1;
    
    /** Number of sender threads for asynchronous sends. */
    private int senderThreads = 1;
    
    /** Acknowledge timeout in milliseconds. */
    private long ackTimeout = 1000;
    
    /** Chunk ACK timeout in milliseconds. */
    private long chunkAckTimeout = 1000;

    /** Chunk send delay interval in milliseconds. */
    private long chunkDelayInterval = 2;

    /** Number of times to retry a failed chunk. */
    private long chunkRetryCount = 5;

    /** Size in bytes of the body's chunks. */
    private int chunkSize = 8192;

    /** Chunk set failure timeout. Abandon a failed set after this period and remove from queue. */
    private long chunkSetFailureTimeout = 60000;
    /** Reliable send operation timeout in milliseconds. */
    private long reliableSendTimeout = 60000;

    /** Number of milliseconds to wait before retrying the lookup of a new url. */
    private int nodeLookupRetryInterval = 10000;

    /** Number of milliseconds to wait for a succesfull url lookup. */
    private int nodeLookupTimeout = 5000;
    
    /** Number of milliseconds to wait before retrying the connect. */
    private int nodeConnectRetryInterval = 10000;
    
    /** Message protocol. */
    private MessageProtocol messageProtocol = null;


    /** Version information string. */
    private static String MRC_VERSION_DETAILS = null;
    
    /** Retrieve the version information for this MRC. */
    static {
        // getPackage() can return null when no package information is defined for this class, and
        // the details then say so. getSpecification* returns null when the jar manifest has no
        // specification entries, so the logged fields may read "null".
        Package pkg = ClientConfiguration.class.getPackage();
        MRC_VERSION_DETAILS = 
            "Message-Router-Api Details [" + (pkg == null ? "no package information" :
            "title=" + pkg.getSpecificationTitle() + 
            ", vendor=" + pkg.getSpecificationVendor() + 
            ", version=" + pkg.getSpecificationVersion()) + "]";
        // The static initializer runs once per class loader, so the version line is logged only on
        // first use of the class, not on each new configuration.
        LOG.info(MRC_VERSION_DETAILS);           
    }

    
    /** Default constructor. */
    public ClientConfiguration() {
        //Nothing.
    }

    /**
     * Get the url for the naming host.
     * @return url The url for the naming host;
     */
    public String getNamingHost() {
        return this.namingHost;
    }
    
    /**
     * Set the url for the naming host. A null or blank value clears it.
     * @param namingHost The url for the naming host;    
     */
    public void setNamingHost(final String namingHost) {
        // A blank naming host is stored as null rather than as whitespace, so callers can test for
        // null alone to see whether a naming host is set.
        if (null == namingHost || "".equals(namingHost.trim())) {
            this.namingHost = null;
            return;
        }
        
        this.namingHost = namingHost;
    }
    
    /**
     * Get the urls for the individual MRS nodes. May include more than
     * one URL.  See also the 'namingHost' property.
     * @return url Router url.
     */
    public List getUrls() {
        // The live list is returned, not a copy, so changes made by the caller alter this
        // configuration directly.
        return urls;
    }    
    
    /**
     * Sets the MRS node urls from a space, comma or semicolon delimited string.
     * @param urlString Delimited list of MRS node urls to connect to.
     */
    public void setUrlStrings(final String urlString) {
        final List list = new ArrayList();
        // Any run of commas, semicolons or spaces counts as a single separator, so "a,,b ; c"
        // gives three urls and empty tokens are never added.
        final StringTokenizer st = new StringTokenizer(urlString, ",; ");
        while (st.hasMoreElements()) {
            list.add(st.nextToken());
        }
        setUrls(list);
    }
    
    /**
     * Set the MRS node urls. Individual nodes can be specified in a comma, semicolon or space
     * separated string, or a full naming host url starting with 'http'.
     * @param location MRS node urls.
     */
    public void setLocation(final String location) {
        // Unlike the other setters, a blank location is an error rather than a reset, because a
        // client needs either a naming host or some node urls.
        if (null == location || "".equals(location.trim())) {
            throw new IllegalArgumentException("Cannot specify a null router location");
        }
        
        // Any value beginning with "http" replaces only the naming host and leaves the existing
        // node urls unchanged; any other value replaces the node urls and leaves the naming host
        // unchanged.
        if (location.startsWith("http")) {
            namingHost = location;
        } else {
            final List list = new ArrayList();        
            final StringTokenizer st = new StringTokenizer(location, ",; ");
            while (st.hasMoreElements()) {
                list.add(st.nextToken());
            }
            // The list is cleared and refilled in place, so a reference handed out by getUrls()
            // sees the new contents.
            urls.clear();
            urls.addAll(list);
        }
    }    
    
    /**
     * Sets the MRS node urls. A null or empty list clears them.
     * @param urls MRS node urls.
     */
    public void setUrls(List urls) {        
        // A null or empty argument installs a new list instead of clearing the old one, so a list
        // handed out earlier by getUrls() keeps its old urls.
        if (urls == null || urls.isEmpty()) {
            this.urls = new ArrayList();
            return;
        }
        // The elements are copied in, so later changes to the caller's list do not reach this
        // configuration. They are copied out first, so the list from getUrls() can be handed back.
        final List copy = new ArrayList(urls);
        this.urls.clear();
        this.urls.addAll(copy);
    }

    /**
     * Set the identity of the entity.  Optional property.
     * @param identity The globally unique identity of this local client entity.
     */
    public void setIdentity(final String identity) {
        // A null identity is ignored and keeps the previous value, which starts as the empty
        // string.
        if (identity != null) {
            // The limit counts Java chars, so 64 chars is accepted and 65 throws before the field
            // is changed.
            if (identity.length() > IDENTITY_LENGTH) {
                throw new IllegalArgumentException("The identity string is too " +
                    "long [" + "identity=" + identity + 
                    ", max-allowable-size=" + IDENTITY_LENGTH + "]");
            }
            this.identity = identity;
        }
    }
    
    /**
     * Get the identity of the entity.
     * @return The identity string.
     */
    public String getIdentity() {
        return this.identity;
    }

    /**
     * Get the KeyStore file path.
     * @return The KeyStore file path.
     */
    public String getKeyStorePath() {
        return keyStorePath;
    }

    /**
     * Set the client KeyStore file path name.
     * @param keyStorePath The KeyStore file path name.
     */
    public void setKeyStorePath(final String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    /**
     * Get the KeyStore password.
     * @return The KeyStore password.
     */
    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    /**
     * Set the KeyStore password.
     * @param keyStorePassword The KeyStore password.
     */
    public void setKeyStorePassword(final String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }
    
    /**
     * Get the KeyStore type, e.g. PKCS12 or JKS.
     * @return The keyStoreType.
     */
    public String getKeyStoreType() {
        return keyStoreType;
    }

    /**
     * Set the KeyStore type, e.g. PKCS12 or JKS.
     * @param keyStoreType The keyStoreType to set.
     */
    public void setKeyStoreType(final String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }    

    /**
     * Get the TrustStore file path.
     * @return The TrustStore file path.
     */
    public String getTrustStorePath() {
        return trustStorePath;
    }

    /**
     * Set the client TrustStore file path name.
     * @param trustStorePath The TrustStore file path name.
     */
    public void setTrustStorePath(final String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    /**
     * Get the TrustStore password.
     * @return The TrustStore password.
     */
    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    /**
     * Set the TrustStore password.
     * @param trustStorePassword The TrustStore password.
     */
    public void setTrustStorePassword(final String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }
    
    /**
     * Get the trust store type, e.g. PKCS12 or JKS.
     * @return The trust store type.
     */
    public String getTrustStoreType() {
        return trustStoreType;
    }

    /**
     * Set the trust store type, e.g. PKCS12 or JKS.
     * @param trustStoreType The trustStoreType to set.
     */
    public void setTrustStoreType(final String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    /**
     * Get the proxy host name. If not set, no proxying will be
     * attempted.
     * @return The hostName.
     */
    public String getProxyHost() {
        return proxyHost;
    }
    
    /**
     * Should we proxy.
     * @return True if a proxy host is set.
     */
    public boolean isProxying() {
        // The host stays null until a non-blank value is set, and setProxyHost never resets it, so
        // once proxying is on it stays on for this instance.
        return null != getProxyHost();
    }    

    /**
     * Set the proxy host name. Null or blank values are ignored.
     * @param proxyHost The proxy host name.
     */
    public void setProxyHost(final String proxyHost) {
        // The host is trimmed before storing, so " proxy " is kept as "proxy".
        if (proxyHost != null && proxyHost.trim().length() > 0) {
            this.proxyHost = proxyHost.trim();
        }
    }

    /**
     * Get the proxy host port.
     * @return The proxy host port.
     */
    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Set the proxy host port. Only set the port if given a value
     * greater than zero.
     * @param proxyPort The proxy host port.
     */
    public void setProxyPort(final int proxyPort) {
        // Zero and negative ports are ignored, so the port keeps its previous value and stays -1
        // when no positive port has been set.
        if (proxyPort > 0) {
            this.proxyPort = proxyPort;
        }
    }
    
    /**
     * Get the proxy login.
     * @return The proxyLogin.
     */
    public String getProxyLogin() {
        return proxyLogin;
    }
    
    /**
     * Is this client authenticating proxy.
     * @return True if authenticating.
     */
    public boolean isAuthenticatingProxy() {
        // A null login also counts as authenticating, because "".equals(null) is false.
        return isProxying() && !"".equals(proxyLogin); 
    }    

    /**
     * Set the proxy login.
     * @param proxyLogin The proxy login.
     */
    public void setProxyLogin(final String proxyLogin) {
        this.proxyLogin = proxyLogin;
        
        // This writes a JVM-wide system property for other code in the process to read; the JDK's
        // own proxy support does not read it. A null value leaves any earlier value in place.
        if (null != proxyLogin) {
            LOG.info("Setting java property [https.proxyUser=" + proxyLogin + "]");
            System.getProperties().setProperty("https.proxyUser", proxyLogin);
        }
    }

    /**
     * Get the proxy password.
     * @return The proxyPassword.
     */
    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * Set the proxy password.
     * @param proxyPassword The proxyPassword to set.
     */
    public void setProxyPassword(final String proxyPassword) {
        this.proxyPassword = proxyPassword;
        
        if (null != proxyPassword) {
            // The password is masked in the log because the message would otherwise expose it; the
            // system property still holds the real value.
            LOG.info("Setting java property [https.proxyPassword=*****]");
            System.getProperties().setProperty("https.proxyPassword", proxyPassword);
        }
    }    
    
    /**
     * Hosts to not apply ssl proxying for.
     * @return proxyIgnoreHosts.
     */
    public String getProxyIgnoreHosts() {
        return proxyIgnoreHosts;
    }

    /**
     * Hosts to not apply ssl proxying for.
     * @param proxyIgnoreHosts The proxyIgnoreHosts to set.
     */
    public void setProxyIgnoreHosts(final String proxyIgnoreHosts) {
        this.proxyIgnoreHosts = proxyIgnoreHosts;
        
        if (null != proxyIgnoreHosts) {
            // https.nonProxyHosts is set JVM-wide for other code in the process to read; the JDK
            // itself takes the hosts that bypass its HTTPS proxy from http.nonProxyHosts.
            LOG.info("Setting java property [https.nonProxyHosts=" + proxyIgnoreHosts + "]");
            System.getProperties().setProperty("https.nonProxyHosts", proxyIgnoreHosts);
        }        
    }
    
    /**
     * Get the number of sender threads used for asynchronous sends.
     * @return The number of threads.
     */
    public int getSenderThreads() {
        return senderThreads;
    }

    /**
     * Set the number of sender threads used for asynchronous sends.
     * Default value = 1;
     * @param senderThreads The number of sender threads.
     */
    public void setSenderThreads(final int senderThreads) {
        // A value of zero or less is ignored, so at least one sender thread is always configured.
        if (senderThreads > 0) {
            this.senderThreads = senderThreads;
        }
    }
    
 
    /**
     * Get the number of receiver threads.
     * @return The number of threads.
     */
    public int getReceiverThreads() {
        return receiverThreads;
    }

    /**
     * Set the number of receiver threads.
     * Default value = 1;
     * @param receiverThreads The number of receiver threads.
     */
    public void setReceiverThreads(final int receiverThreads) {
        // A value of zero or less is ignored, so at least one receiver thread is always
        // configured.
        if (receiverThreads > 0) {
            this.receiverThreads = receiverThreads;
        }
    }
    
    /**
     * Get the chunk ack timeout interval.
     * @return chunkAckTimeout.
     */
    public long getChunkAckTimeout() {
        return chunkAckTimeout;
    }
    
    /**
     * Sets the chunk ack timeout interval.
     * @param chunkAckTimeout The chunkAckTimeout to set.
     */
    public void setChunkAckTimeout(final long chunkAckTimeout) {
        this.chunkAckTimeout = chunkAckTimeout;
    }    
    
    /**
     * The ack timeout interval in milliseconds.
     * @return ackTimeout
     */
    public long getAckTimeout() {
        return ackTimeout;
    }

    /**
     * Set the ack timeout interval in milliseconds.
     * Default = 1000ms
     * @param ackTimeout The interval in milliseconds;
     */
    public void setAckTimeout(final long ackTimeout) {
        this.ackTimeout = ackTimeout;
    }

    /**
     * Get the time, in milliseconds, to wait in between sending body chunks.
     * @return chunkInterval.
     */
    public long getChunkDelayInterval() {
        return chunkDelayInterval;
    }

    /**
     * The time, in milliseconds to wait in between sending body chunks.
     * @param chunkInterval The interval to set.
     */
    public void setChunkDelayInterval(final long chunkInterval) {
        this.chunkDelayInterval = chunkInterval;
    }

    /**
     * Get the number of times to retry a failed chunk.
     * Default is 5.
     * @return The number of retries.
     */
    public long getChunkRetryCount() {
        return chunkRetryCount;
    }

    /**
     * Set the number of times to retry a failed chunk.
     * @param chunkRetryCount The number of retries.
     */
    public void setChunkRetryCount(final long chunkRetryCount) {
        this.chunkRetryCount = chunkRetryCount;
    }
    
    /**
     * Gets the chunk size.
     * @return chunkSize.
     */
    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * Sets the chunk size in bytes.
     * @param chunkSize The chunkSize to set.
     */
    public void setChunkSize(final int chunkSize) {
        this.chunkSize = chunkSize;
    }
    
    /**
     * Gets the chunk set failure timeout. Time to wait for a chunk set before abandoning it
     * and removing it from the queue.
     * @return chunkSetFailureTimeout.
     */
    public long getChunkSetFailureTimeout() {
        return chunkSetFailureTimeout;
    }

    /**
     * Sets the Chunk set failure timeout. Time to wait for a chunk set before abandoning it.
     * @param chunkSetFailureTimeout The chunkSetFailureTimeout to set.
     */
    public void setChunkSetFailureTimeout(final long chunkSetFailureTimeout) {
        this.chunkSetFailureTimeout = chunkSetFailureTimeout;
    }

    /**
     * Gets the reliable send operation timeout.
     * @return reliableSendTimeout.
     */
    public long getReliableSendTimeout() {
        return reliableSendTimeout;
    }

    /**
     * Sets the reliable send operation timeout.
     * @param reliableSendTimeout The reliableSendTimeout to set.
     */
    public void setReliableSendTimeout(final long reliableSendTimeout) {
        this.reliableSendTimeout = reliableSendTimeout;
    }    
    
    /**
     * Gets the NodeLookupRetryInterval. The Number of milliseconds to wait before retrying 
     * the failed lookup of a new url.
     * @return nodeLookupRetryInterval
     */
    public long getNodeLookupRetryInterval() {
        return nodeLookupRetryInterval;
    }

    /**
     * Sets the node lookup retry interval.
     * @param nodeLookupRetryInterval The number of milliseconds to wait.
     */
    public void setNodeLookupRetryInterval(final int nodeLookupRetryInterval) {
        this.nodeLookupRetryInterval = nodeLookupRetryInterval;
    }

    /**
     * Gets the NodeLookupTimeout. Number of milliseconds to wait for a succesfull url lookup.
     * @return nodeLookupTimeout
     */
    public int getNodeLookupTimeout() {
        return nodeLookupTimeout;
    }

    /**
     * Sets node lookup timeout.
     * @param nodeLookupTimeout The number of milliseconds to wait.
     */
    public void setNodeLookupTimeout(final int nodeLookupTimeout) {
        this.nodeLookupTimeout = nodeLookupTimeout;
    }
    
    /**
     * Gets the NodeConnectRetryInterval.
     * Number of milliseconds to wait before retrying the connect.
     * @return nodeConnectRetryInterval
     */
    public int getNodeConnectRetryInterval() {
        return nodeConnectRetryInterval;
    }

    /**
     * Sets the NodeConnectRetryInterval. Number of milliseconds to wait before retrying the connect.
     * @param nodeConnectRetryInterval The nodeConnectRetryInterval to set.
     */
    public void setNodeConnectRetryInterval(final int nodeConnectRetryInterval) {
        this.nodeConnectRetryInterval = nodeConnectRetryInterval;
    }

    /**
     * Gets the message protocol for this Message Router Client instance.
     * @return messageProtocol.
     */
    public MessageProtocol getMessageProtocol() {
        return messageProtocol;
    }
    
    /**
     * Sets the message protocol for this Message Router Client instance.
     * @param messageProtocol The message protocol for this instance.
     */
    public void setMessageProtocol(final MessageProtocol messageProtocol) {
        this.messageProtocol = messageProtocol;
    }
    
    /**
     * Gets the SSL Socket factory class name.
     * @return socketFactory.
     */
    public String getSocketFactory() {
        return socketFactory;
    }

    /**
     * Sets the SSL Socket factory class name.
     * @param socketFactory The socketFactory to set.
     */
    public void setSocketFactory(final String socketFactory) {
        this.socketFactory = socketFactory;
    }

    /**
     * Gets the certificate selector. Typically the key alias.
     * @return selector.
     */
    public String getCertificateSelector() {
        return certificateSelector;
    }

    /**
     * Sets the certificate selector. Typically the key alias.
     * @param selector The certificate selector to set.
     */
    public void setCertificateSelector(final String selector) {
        this.certificateSelector = selector;
    }
    
    /**
     * Gets the security provider for Java Security. Defaults to
     * 'com.sun.crypto.provider.SunJCE'.
     * @return securityProviderClass.
     */
    public String getSecurityProvider() {
        return securityProviderClass;
    }

    /**
     * Sets the security provider for java security.
     * @param securityProviderClass The securityProviderClass to set.
     */
    public void setSecurityProvider(final String securityProviderClass) {
        this.securityProviderClass = securityProviderClass;
    }    
    
    /**
     * Overridden to provide a printable string format.
     * {@inheritDoc}
     */
    public String toString() {
        final StringBuffer buff = new StringBuffer();
        buff.append("ClientConfiguration [").append("identity=").append(getIdentity())
                .append(", naming-host=").append(getNamingHost())
                .append(", socket-factory=").append(getSocketFactory())
                .append(", certificate-selector=").append(getCertificateSelector())
                .append(", security-provider=").append(getSecurityProvider());
        buff.append(", urls=<");
        // The null check is there because the list is always built in this class, and a null list
        // would fail on the iterator call below.
        if (urls != null && !urls.isEmpty()) {
            for (final Iterator i = getUrls().iterator(); i.hasNext();) {
                final String url = (String)i.next();
                // A separator is written only when another url follows, so the output looks like
                // "<a, b>" with no trailing comma.
                buff.append(url).append(i.hasNext() ? ", " : "");
            }
        }
        buff.append(">, receiver-threads=").append(getReceiverThreads())
            .append(", keystore-path=").append(getKeyStorePath())
            .append(", keystore-type=").append(getKeyStoreType())
            .append(", keystore-password=").append(null == getKeyStorePassword() ? "null" : "*****")
            .append(", truststore-path=").append(getTrustStorePath())
            .append(", truststore-password=").append(null == getTrustStorePassword() ? "null" : "*****")
            .append(", truststore-type=").append(getTrustStoreType())
            .append(", node-lookup-retry-interval=").append(getNodeLookupRetryInterval())
            .append("ms, node-lookup-timeout=").append(getNodeLookupTimeout())            
            .append("ms, proxy-host=").append(getProxyHost())
            .append(", proxy-port=").append(getProxyPort())
            .append(", proxy-login=").append(getProxyLogin())
            .append(", proxy-password=").append(null == getProxyPassword() ? "null" : "*****")            
            .append(", proxy-ignore-hosts=").append(getProxyIgnoreHosts())
            .append(", default-ack-timeout=").append(getAckTimeout())
            .append(", chunk-size=").append(getChunkSize())
            .append(", chunk-ack-timeout=").append(getChunkAckTimeout())
            .append(", chunk-retry-count=").append(getChunkRetryCount())
            .append(", chunk-set-failure-timeout=").append(getChunkSetFailureTimeout())
            .append(", send-receive-timeout=").append(getReliableSendTimeout())            
            .append(", message-protocol-instance=");

        final MessageProtocol messageProtocol = getMessageProtocol();
        // Only the class name of the protocol is printed, so its own toString is never called.
        buff.append(messageProtocol == null ? "null" : messageProtocol.getClass().getName());
        buff.append("]");

        return buff.toString();
    }
}
