/*
 * Sends one HTTP/1.0 GET over a raw socket and turns the raw reply into a status code, headers and
 * body, following 3xx redirects. The constructors split the URL into host, port and path (with its
 * query), require security details for https, and build the socket factories once. Each GET opens
 * a socket from the secure or non-secure factory, writes the bytes from prepareRequest, reads
 * until the peer closes the stream, and parses the text with parseResponseBody. SecurityInfo and
 * ProxyInfo only hold settings, and initSocketFactories passes them to the factories; Response
 * holds the parsed result.
 */
package com.fenvolio.dm.router.impl.smr;

import com.fenvolio.dm.smr.client.socket.AbstractSocketFactory;
import com.fenvolio.dm.smr.client.socket.NonSecureSocketFactory;
import com.fenvolio.dm.util.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStoreException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Simple HTTP client, used to communicate with SMR
 * that will involve security and proxying. Only
 * supporting GET
 * </p>
 *
 */
class SMRHttpClient {
  private static final Logger LOG =
    Logger.getLogger(SMRHttpClient.class);

  private String host;
  private int port;
  private String path;

  /**
   * The 5000 default is never kept, because every constructor delegates to the four-argument one,
   * which assigns the caller's value; the value is used both as the socket read timeout and as the
   * factories' timeout.
   */
  private int timeout = 5000;

  /**
   * Read only by the connection log line and toString; routing through the proxy is decided by the
   * factories from proxyInfo.
   */
  private boolean isProxying;
  private boolean isSecure;

  private AbstractSocketFactory secureSocketFactory;
  private NonSecureSocketFactory nonSecureFactory;

  private SecurityInfo securityInfo;
  private ProxyInfo proxyInfo;

  /**
   * Charset name used both to encode the request and to decode each chunk of the response.
   */
  private static final String ASCII7 = "ascii7";

  SMRHttpClient(String url,
                int timeout) throws Exception {
    this(url,
         null,
         null,
         timeout);
  }

  SMRHttpClient(String url,
                ProxyInfo pxyInfo,
                int timeout) throws Exception {
    this(url,
         pxyInfo,
         null,
         timeout);
  }

  SMRHttpClient(String url,
                SecurityInfo securityInfo,
                int timeout) throws Exception {
    this(url,
         null,
         securityInfo,
         timeout);
  }

  /**
   * Rejects a null url or a negative timeout with IllegalArgumentException, and 0 is accepted; a
   * MalformedURLException is rethrown as IllegalArgumentException carrying its message, so callers
   * see one exception type for bad input.
   */
  SMRHttpClient(String url,
                ProxyInfo proxyInfo,
                SecurityInfo securityInfo,
                int timeout) throws Exception {
    super();

    if(url == null) {
      throw new IllegalArgumentException("No url specified");
    }
    
    if(timeout < 0) {
      throw new IllegalArgumentException("request timeout must be >= 0 millis");
    }
    
    this.timeout = timeout;

    try {
      URL uri = new URL(url);

      this.securityInfo = securityInfo;
      host = uri.getHost();
      port = uri.getPort();
      // The scheme is compared without regard to case, and every scheme other than https is
      // handled as plain.
      isSecure = uri.getProtocol().equalsIgnoreCase("https");

      if(port <= 0) {
        port = (isSecure) ? 443 : 80;
      }

      path = uri.getPath();

      if(path == null || path.trim().length() == 0) {
        path = "/";
      }

      String qryStr = uri.getQuery();
      path = path
               + (qryStr != null ? ("?" + qryStr) : "");

      if(proxyInfo != null) {
        isProxying = true;
        this.proxyInfo = proxyInfo;
      }

      // This check runs after proxyInfo is stored. Security details given with an http URL are
      // allowed, and a secure factory is still built for them.
      if(isSecure && securityInfo == null) {
        throw new IllegalArgumentException("Secure resource requested but no security info specified");
      }

      // The factories are built here, so factory errors surface when the client is constructed
      // rather than on the first GET.
      initSocketFactories();
    } catch(MalformedURLException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Builds the secure factory only when security details exist, and always builds the non-secure
   * one. Both receive the same target host, port and timeout; without a proxy, the proxy host,
   * ignore list, login and password go as null and the proxy port as -1.
   */
  private void initSocketFactories() throws Exception {
    // a secure factory is only possible when security info was supplied
    if(securityInfo != null) {
      secureSocketFactory = AbstractSocketFactory.getInstance(securityInfo.getSocketFactory(),
                                                              securityInfo.getSecurityProvider(),
                                                              securityInfo.getCertificateSelector(),
                                                              host,
                                                              port,
                                                              (proxyInfo == null) ? null : proxyInfo.getHost(),
                                                              (proxyInfo == null) ? -1 : proxyInfo.getPort(),
                                                              (proxyInfo == null) ? null : proxyInfo.getIgnoreHosts(),
                                                              (proxyInfo == null) ? null : proxyInfo.getLogin(),
                                                              (proxyInfo == null) ? null : proxyInfo.getPassword(),
                                                              securityInfo.getKeystorePath(),
                                                              securityInfo.getKeystorePassword(),
                                                              securityInfo.getKeystoreType(),
                                                              securityInfo.getTrustStorePath(),
                                                              securityInfo.getTrustStorePassword(),
                                                              securityInfo.getTrustStoreType(),
                                                              timeout);
    }

    // The cast depends on getInstance returning an object of the class whose name is passed.
    nonSecureFactory = (NonSecureSocketFactory) AbstractSocketFactory.getInstance(NonSecureSocketFactory.class.getName(),
                                                                       null,
                                                                       null,
                                                                       host,
                                                                       port,
                                                                       (proxyInfo == null) ? null : proxyInfo.getHost(),
                                                                       (proxyInfo == null) ? -1 : proxyInfo.getPort(),
                                                                       (proxyInfo == null) ? null : proxyInfo.getIgnoreHosts(),
                                                                       (proxyInfo == null) ? null : proxyInfo.getLogin(),
                                                                       (proxyInfo == null) ? null : proxyInfo.getPassword(),
                                                                       null,
                                                                       null,
                                                                       null,
                                                                       null,
                                                                       null,
                                                                       null,
                                                                       timeout);
  }

  Response GET() throws KeyStoreException {
    return GET(null);
  }

  /**
   * Header names and values from the map are sent verbatim after the Host line. A
   * KeyStoreException is rethrown unchanged; any other failure becomes a RuntimeException whose
   * message holds the reason, the timeout and the raw response, which is null if the failure came
   * before reading. The socket is closed in the finally block, and a failure to close is only
   * logged.
   */
  Response GET(Map headers) throws KeyStoreException {
    Socket httpSocket = null;

    String resp = null;

    try {
      httpSocket = getConnection();
      // The read timeout applies to each blocking read, so a server that stops sending without
      // closing makes readResponse throw, and the exception is wrapped below.
      httpSocket.setSoTimeout(timeout);

      byte[] reqBytes = prepareRequest("GET", headers);

      OutputStream os = httpSocket.getOutputStream();
      InputStream is = httpSocket.getInputStream();

      if(LOG.isDebugEnabled()) {
        LOG.debug("About to make request\n[" + new String(reqBytes, ASCII7) + "]");
      }

      os.write(reqBytes);
      os.flush();

      // block on the socket input stream until
      // we get a response
      resp = readResponse(is);
      if(LOG.isDebugEnabled()) {
        LOG.debug("Made request, got response=\n" + resp);
      }

      Response res = parseResponseBody(resp);

      // Any status code beginning with "3" counts as a redirect, for example "301" or "302"; other
      // codes, including 4xx and 5xx, are returned to the caller as they are.
      if(res.getStatusCode().startsWith("3")) {
        LOG.info("Response=\n" + resp);

        // The lookup matches the key exactly as the server sent it, so a header written as
        // "location" is not found and leads to the IllegalStateException below, which the outer
        // catch wraps.
        String redirectUrl = (String)res.getHeaders().get("Location");

        if(redirectUrl == null || "".equals(redirectUrl.trim())) {
          throw new IllegalStateException("Redirect specified, but no location specified. Protocol violation. [response="
                                          + resp
                                          + "]");
        }

        LOG.info("Following a redirect. [redirect-url=" + redirectUrl + "]");

        // Each redirect builds a fresh client with the same proxy, security and timeout, and
        // repeats the request with the same headers. This socket stays open until the nested call
        // returns and the finally block runs.
        SMRHttpClient shc = new SMRHttpClient(redirectUrl,
                                              proxyInfo,
                                              securityInfo,
                                              timeout);
        res = shc.GET(headers);
      }

      return res;
    } catch(KeyStoreException kse) {
      throw kse;
    } catch(Exception e) {
      throw new RuntimeException("Failed to get routers [reason="
                                 + e.getMessage()
                                 + ", timeout="
                                 + timeout
                                 + "ms, response="
                                 + resp
                                 + "]",
                                 e);
    } finally {
      try {

        if(httpSocket != null) {
          LOG.info("Closing the http connection. [socket=" + httpSocket + "]");
          httpSocket.close();
        }
      } catch(IOException e) {
        LOG.warn("Failed ot close http socket connect", e);
      }
    }
  }

  /**
   * Reads 128-byte chunks until end of stream, so the result is complete only once the server
   * closes the connection, which an HTTP/1.0 request without keep-alive lets it do. Each chunk is
   * decoded on its own.
   */
  private String readResponse(InputStream is) throws IOException {
    byte[] b = new byte[128];
    StringBuffer resp = new StringBuffer();
    int read = 0;

    while((read = is.read(b)) != -1) {
      String soFar = new String(b, 0, read, ASCII7);

      resp.append(soFar);
    }

    return resp.toString();
  }

  /**
   * Splits the text at the first blank line into a header block and a body. The header block must
   * be non-empty and its first line must contain "HTTP"; otherwise, or when there is no blank line
   * at all, an IllegalStateException with the whole text is thrown.
   */
  private Response parseResponseBody(String s) {
    boolean responseOK = false;

    Response r = new Response();

    String eoln = "\r\n\r\n";

    int eofHeader = s.indexOf(eoln);

    if(eofHeader > 0) {
      String body = s.substring(eofHeader + eoln.length());
      String headers = s.substring(0, eofHeader);
      String[] aHdrs = headers.split("\r\n");

      if(aHdrs.length > 0) {
        String status = aHdrs[0].trim();

        if(status.indexOf("HTTP") != -1) {
          // get status code
          int pos = status.indexOf(' ') + 1;
          // The code is the three characters after the first space: "HTTP/1.0 302 Found" has its
          // space at index 8, so pos is 9 and the code is "302". A status line too short for this
          // makes substring throw.
          r.setStatusCode(status.substring(pos, pos + 3));

          // get headers
          Map resHdrs = new HashMap();

          for(int i = 1; i < aHdrs.length; i++) {
            String hdr = aHdrs[i];

            pos = hdr.indexOf(':');

            String key = hdr.substring(0, pos).trim();
            String val = hdr.substring(pos + 1).trim();

            // Keys keep the case the server used, and a repeated header name keeps only its last
            // value.
            resHdrs.put(key, val);
          }

          r.setHeaders(resHdrs);

          // get body
          r.setBody(body.getBytes());

          // The body is re-encoded with the platform default charset, not with the charset the
          // response was decoded with.
          responseOK = true;
        }
      }
    }

    if(!responseOK) {
      throw new IllegalStateException("Unexpected response. [Body="
                                      + s
                                      + "]. Is this an HTTP server?");
    }

    return r;
  }

  /**
   * Builds the request line as HTTP/1.0, then a Host header that always includes the port, then
   * the caller's headers in the map's iteration order, then the blank line that ends the header
   * block. For host "h", port 80 and path "/r?a=1" with no extra headers, the text is "GET /r?a=1
   * HTTP/1.0\r\nHost: h:80\r\n\r\n". A caller-supplied Host entry adds a second Host line.
   */
  private byte[] prepareRequest(String method,
                                Map headers) {
    StringBuffer header = new StringBuffer();

    String reqLine = method
                       + " "
                       + path
                       + " HTTP/1.0\r\n";

    String hostInfo ="Host: "+ host + ":" + port + "\r\n";

    header.append(reqLine);
    header.append(hostInfo);

    if(headers != null) {
      for(Iterator it = headers.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();

        header.append(entry.getKey()
              + ": "
              + entry.getValue()
              + "\r\n");
      }
    }
    
    header.append("\r\n");

    try {
      return header.toString().getBytes(ASCII7);
    } catch(UnsupportedEncodingException e) {
      // An unknown charset name becomes an IllegalStateException, which GET then wraps in a
      // RuntimeException.
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * When isSecure is true, secureSocketFactory is set, because the constructor rejects https
   * without security details and builds the secure factory from them.
   */
  private Socket getConnection() throws Exception {
    LOG.info("Making a connection [secure="
             + isSecure
             + ", proxied="
             + isProxying
             + ", host="
             + host
             + ", port="
             + port
             + ", security-info="
             + securityInfo
             + ", proxy-details="
             + proxyInfo
             + "]");

    if(isSecure) {
      return secureSocketFactory.create();
    } else {
      LOG.info("Making a non-secure connection. [host="
               + host
               + ", port="
               + port
               + ", proxy-details="
               + proxyInfo
               + "]");
      return nonSecureFactory.create();
    }
  }

  public String toString() {
    return new StringBuffer().append("[SMRHttpClient host=")
                             .append(host)
                             .append(", port=")
                             .append(port)
                             .append(", path=")
                             .append(path)
                             .append(", is-secure=")
                             .append(isSecure)
                             .append(", is-proxying=")
                             .append(isProxying)
                             .append(", security-info=")
                             .append(securityInfo)
                             .append(", proxy-info=")
                             .append(proxyInfo)
                             .append(", secure-socket-factory=")
                             .append(secureSocketFactory)
                             .append(", non-socket-factory=")
                             .append(nonSecureFactory)
                             .append(']')
                             .toString();
  }

  /**
   * Filled only by parseResponseBody; the private constructor keeps other code from creating one.
   * Header keys are stored as received.
   */
  static class Response {
    private String statusCode;
    private Map headers;
    private byte[] body;

    private Response() {
      super();
    }

    String getStatusCode() {
      return statusCode;
    }

    void setStatusCode(String statusCode) {
      this.statusCode = statusCode;
    }

    Map getHeaders() {
      return headers;
    }

    void setHeaders(Map headers) {
      this.headers = headers;
    }

    byte[] getBody() {
      return body;
    }

    void setBody(byte[] body) {
      this.body = body;
    }

    public String toString() {
      // The body is turned back into text with the platform default charset, for logging only.
      String res = (body != null) ? new String(body) : null;

      return new StringBuffer().append("Response [resp-code=").append(statusCode)
                               .append(", response-headers=")
                               .append(headers)
                               .append(", response-body=")
                               .append(res)
                               .append(']')
                               .toString();
    }
  }

  /**
   * Holds the socket factory class name, provider, certificate selector, keystore and trust store
   * settings that initSocketFactories passes on.
   */
  static class SecurityInfo {
    String socketFactory;
    String securityProvider;
    String certificateSelector;

    String keystorePath;
    String keystorePassword;
    String keystoreType;

    String trustStorePath;
    String trustStorePassword;
    String trustStoreType;

    SecurityInfo(String socketFactory,
                 String securityProvider,
                 String certificateSelector,
                 String keystorePath,
                 String keystorePassword,
                 String keystoreType,
                 String trustStorePath,
                 String trustStorePassword,
                 String trustStoreType) {
      super();

      // A socket factory name is required. Unless it is exactly the Windows crypto factory class
      // name, a keystore path and password are also required. With that name they may still be
      // given, but this is only logged.
      if(socketFactory == null) {
        throw new IllegalArgumentException("Cannot specify a null socket factory");
      }
      
      // An exact string match: any other class name, including a subclass of that factory, is
      // treated as needing a keystore path and password.
      boolean windowsCrypto = ("com.fenvolio.dm.smr.client.socket.MSCryptoSocketFactory").equals(socketFactory);
      
      if(windowsCrypto && (keystorePath != null || keystorePassword != null)) {
        LOG.info("No need to specify keystore path and password for windows crypto keystore");
      }
      
      if(!windowsCrypto && (keystorePath == null || keystorePassword == null)) {
        throw new IllegalArgumentException("Keystore path and password must be supplied, when the socket factory is not a windows crypto store one");
      }

      this.socketFactory = socketFactory;
      this.securityProvider = securityProvider;
      this.certificateSelector = certificateSelector;
      this.keystorePath = keystorePath;
      this.keystorePassword = keystorePassword;
      this.keystoreType = keystoreType;
      this.trustStorePath = trustStorePath;
      this.trustStorePassword = trustStorePassword;
      this.trustStoreType = trustStoreType;
    }

    String getSocketFactory() {
      return socketFactory;
    }

    String getSecurityProvider() {
      return securityProvider;
    }

    String getCertificateSelector() {
      return certificateSelector;
    }

    String getKeystorePath() {
      return keystorePath;
    }

    String getKeystorePassword() {
      return keystorePassword;
    }

    String getKeystoreType() {
      return keystoreType;
    }

    String getTrustStorePath() {
      return trustStorePath;
    }

    String getTrustStorePassword() {
      return trustStorePassword;
    }

    String getTrustStoreType() {
      return trustStoreType;
    }

    /**
     * Passwords are shown as "****" when set and "null" otherwise, so this string can go into the
     * connection log line.
     */
    public String toString() {
      return new StringBuffer().append("[SecurityInfo socket-factory=")
                               .append(socketFactory)
                               .append(", keystore-path=")
                               .append(keystorePath)
                               .append(", keystore-pass=")
                               .append((keystorePassword == null) ? "null" : "****")
                               .append(", keystore-type=")
                               .append(keystoreType)
                               .append(", truststore-path=")
                               .append(trustStorePath)
                               .append(", truststore-pass=")
                               .append((trustStorePassword == null) ? "null" : "****")
                               .append(", trusstore-type=")
                               .append(trustStoreType)
                               .append(']')
                               .toString();
    }
  }

  /**
   * Holds the proxy host, port, ignore list and optional credentials that initSocketFactories
   * passes to both factories.
   */
  static class ProxyInfo {
    static final String HTTP_HOST = "http://";

    private String host;
    private int port;
    private String ignoreHosts;
    private String user;
    private String password;

    private boolean authRequired;

    ProxyInfo(String host,
              int proxyPort,
              String proxyIgnoreHosts,
              String proxyUser,
              String proxyPassword) {
      super();

      // A blank host or a port of 0 or below is rejected.
      if((host == null) || (host.trim().length() == 0) || (proxyPort <= 0)) {
        throw new IllegalArgumentException("Proxy and port must be specified");
      }

      this.host = host.trim();

      if(this.host.startsWith(HTTP_HOST)) {
        this.host = this.host.substring(HTTP_HOST.length());
      }

      this.port = proxyPort;

      // Credentials count only when the user name is non-blank; the password is then trimmed, and
      // a null password becomes "". Otherwise user and password stay null, and the factories get a
      // null login.
      if(proxyUser != null && proxyUser.trim().length() > 0) {
        this.authRequired = true;
        this.user = proxyUser.trim();
        this.password = (proxyPassword != null) ? proxyPassword.trim() : "";
      }

      // The ignore list is stored exactly as given, without trimming.
      this.ignoreHosts = proxyIgnoreHosts;
    }

    String getHost() {
      return host;
    }

    int getPort() {
      return port;
    }

    String getIgnoreHosts() {
      return ignoreHosts;
    }

    String getLogin() {
      return user;
    }

    String getPassword() {
      return password;
    }

    boolean isAuthRequired() {
      return authRequired;
    }

    public String toString() {
      return new StringBuffer().append("[ProxyInfo auth-required=")
                               .append(authRequired)
                               .append(", proxy-host=")
                               .append(host)
                               .append(", proxy-port=")
                               .append(port)
                               .append(", ignore-hosts=")
                               .append(ignoreHosts)
                               .append(", proxy-user=")
                               .append(user)
                               .append(", proxy-pass=")
                               .append((password == null) ? "null" : "****")
                               .append(']')
                               .toString();
    }
  }
}
