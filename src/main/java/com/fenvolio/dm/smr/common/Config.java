package com.fenvolio.dm.smr.common;

import java.util.Properties;

/**
 * The settings of one router node connection, kept in the Properties that it is given.
 */
public class Config {

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: Config.java 1 2026-12-12 00:00:00Z devuser $";

    /** Where the settings are kept. */
    private final Properties properties;

    /**
     * Create a configuration over some properties.
     * @param properties Where the settings are kept.
     */
    public Config(final Properties properties) {
        // The Properties are kept, not copied. Setters write into the caller's object, and the
        // caller's later changes show through.
        this.properties = properties;
    }

    /**
     * Get the router node host.
     * @return The value, or null when unset.
     */
    public String getHost() {
        // Null when unset. The factory is then given a null host.
        return properties.getProperty("host");
    }

    /**
     * Set the router node host.
     * @param value The value.
     */
    public void setHost(final String value) {
        set("host", value);
    }

    /**
     * Get the router node port.
     * @return The value, or -1 when unset.
     */
    public int getPort() {
        // A value that is not a whole number throws NumberFormatException. Unset gives -1, which
        // is not a usable port.
        return Integer.parseInt(properties.getProperty("port", "-1"));
    }

    /**
     * Set the router node port.
     * @param value The value.
     */
    public void setPort(final int value) {
        set("port", String.valueOf(value));
    }

    /**
     * Get the node name, its url as configured.
     * @return The value, or null when unset.
     */
    public String getName() {
        return properties.getProperty("name");
    }

    /**
     * Set the node name, its url as configured.
     * @param value The value.
     */
    public void setName(final String value) {
        set("name", value);
    }

    /**
     * Get the socket factory class name.
     * @return The value, or null when unset.
     */
    public String getSocketFactory() {
        return properties.getProperty("socket.factory");
    }

    /**
     * Set the socket factory class name.
     * @param value The value.
     */
    public void setSocketFactory(final String value) {
        set("socket.factory", value);
    }

    /**
     * Get the certificate selector, the key alias to present.
     * @return The value, or null when unset.
     */
    public String getCertificateSelectorClass() {
        // The value is a key alias, not a class: JSSESocketFactory presents the key under this
        // alias.
        return properties.getProperty("certificate.selector");
    }

    /**
     * Set the certificate selector, the key alias to present.
     * @param value The value.
     */
    public void setCertificateSelectorClass(final String value) {
        set("certificate.selector", value);
    }

    /**
     * Get the security provider class name.
     * @return The value, or null when unset.
     */
    public String getSecurityProviderClass() {
        return properties.getProperty("security.provider");
    }

    /**
     * Set the security provider class name.
     * @param value The value.
     */
    public void setSecurityProviderClass(final String value) {
        set("security.provider", value);
    }

    /**
     * Get the key store path.
     * @return The value, or null when unset.
     */
    public String getKeyStorePath() {
        return properties.getProperty("keystore.path");
    }

    /**
     * Set the key store path.
     * @param value The value.
     */
    public void setKeyStorePath(final String value) {
        set("keystore.path", value);
    }

    /**
     * Get the key store type.
     * @return The value, or null when unset.
     */
    public String getKeyStoreType() {
        return properties.getProperty("keystore.type");
    }

    /**
     * Set the key store type.
     * @param value The value.
     */
    public void setKeyStoreType(final String value) {
        set("keystore.type", value);
    }

    /**
     * Get the key store password.
     * @return The value, or null when unset.
     */
    public String getKeyStorePassword() {
        return properties.getProperty("keystore.password");
    }

    /**
     * Set the key store password.
     * @param value The value.
     */
    public void setKeyStorePassword(final String value) {
        set("keystore.password", value);
    }

    /**
     * Get the trust store path.
     * @return The value, or null when unset.
     */
    public String getTrustStorePath() {
        return properties.getProperty("truststore.path");
    }

    /**
     * Set the trust store path.
     * @param value The value.
     */
    public void setTrustStorePath(final String value) {
        set("truststore.path", value);
    }

    /**
     * Get the trust store type.
     * @return The value, or null when unset.
     */
    public String getTrustStoreType() {
        return properties.getProperty("truststore.type");
    }

    /**
     * Set the trust store type.
     * @param value The value.
     */
    public void setTrustStoreType(final String value) {
        set("truststore.type", value);
    }

    /**
     * Get the trust store password.
     * @return The value, or null when unset.
     */
    public String getTrustStorePassword() {
        return properties.getProperty("truststore.password");
    }

    /**
     * Set the trust store password.
     * @param value The value.
     */
    public void setTrustStorePassword(final String value) {
        set("truststore.password", value);
    }

    /**
     * Get the proxy host.
     * @return The value, or null when unset.
     */
    public String getProxyHost() {
        return properties.getProperty("proxy.host");
    }

    /**
     * Set the proxy host.
     * @param value The value.
     */
    public void setProxyHost(final String value) {
        set("proxy.host", value);
    }

    /**
     * Get the proxy port.
     * @return The value, or -1 when unset.
     */
    public int getProxyPort() {
        // Parsed like the node port. It reaches the socket factory only when isProxying() is true.
        return Integer.parseInt(properties.getProperty("proxy.port", "-1"));
    }

    /**
     * Set the proxy port.
     * @param value The value.
     */
    public void setProxyPort(final int value) {
        set("proxy.port", String.valueOf(value));
    }

    /**
     * Get the proxy login.
     * @return The value, or null when unset.
     */
    public String getProxyLogin() {
        return properties.getProperty("proxy.login");
    }

    /**
     * Set the proxy login.
     * @param value The value.
     */
    public void setProxyLogin(final String value) {
        set("proxy.login", value);
    }

    /**
     * Get the proxy password.
     * @return The value, or null when unset.
     */
    public String getProxyPassword() {
        return properties.getProperty("proxy.password");
    }

    /**
     * Set the proxy password.
     * @param value The value.
     */
    public void setProxyPassword(final String value) {
        set("proxy.password", value);
    }

    /**
     * Get the hosts reached without the proxy, '|'-separated with '*' wildcards.
     * @return The value, or null when unset.
     */
    public String getProxyIgnoreHosts() {
        // Patterns are trimmed and must match the whole host, ignoring case. For example,
        // "localhost|*.internal" skips the proxy for localhost and db.internal.
        return properties.getProperty("proxy.ignore.hosts");
    }

    /**
     * Set the hosts reached without the proxy, '|'-separated with '*' wildcards.
     * @param value The value.
     */
    public void setProxyIgnoreHosts(final String value) {
        set("proxy.ignore.hosts", value);
    }

    /**
     * Get whether the proxy is used.
     * @return The value, or false when unset.
     */
    public boolean isProxying() {
        // Only "true", in any case, gives true. Unset, "yes" and "1" all give false.
        return Boolean.valueOf(properties.getProperty("proxying")).booleanValue();
    }

    /**
     * Set whether the proxy is used.
     * @param value The value.
     */
    public void setProxying(final boolean value) {
        set("proxying", String.valueOf(value));
    }

    /**
     * Get the chunk size in bytes.
     * @return The value, or -1 when unset.
     */
    public int getChunkSize() {
        // Parsed like the port: -1 when unset, NumberFormatException for a value that is not a
        // number.
        return Integer.parseInt(properties.getProperty("chunk.size", "-1"));
    }

    /**
     * Set the chunk size in bytes.
     * @param value The value.
     */
    public void setChunkSize(final int value) {
        set("chunk.size", String.valueOf(value));
    }

    /**
     * Get the identity of this entity.
     * @return The value, or null when unset.
     */
    public String getIdentity() {
        // Sent as the origin of the CONNECT and DISCONNECT frames, so it must be set before
        // connecting.
        return properties.getProperty("identity");
    }

    /**
     * Set the identity of this entity.
     * @param value The value.
     */
    public void setIdentity(final String value) {
        set("identity", value);
    }

    /**
     * Get the milliseconds to wait before reconnecting.
     * @return The value, or -1 when unset.
     */
    public long getRetryInterval() {
        // Parsed as a long: -1 when unset, NumberFormatException for a value that is not a number.
        return Long.parseLong(properties.getProperty("retry.interval", "-1"));
    }

    /**
     * Set the milliseconds to wait before reconnecting.
     * @param value The value.
     */
    public void setRetryInterval(final long value) {
        set("retry.interval", String.valueOf(value));
    }

    /**
     * Keep a setting; a null value removes it.
     * @param key The setting's key.
     * @param value The value.
     */
    private void set(final String key, final String value) {
        // Properties cannot hold null values, so a null removes the key and the getter falls back
        // to its default.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }
}
