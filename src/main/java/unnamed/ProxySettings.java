/*
 * Holds a proxy string and a host, both settable, and whether the proxy is on.
 */
package unnamed;

public interface ProxySettings {

	String getProxy();

	void setProxy(String proxy);

	boolean isProxyEnabled();

	String getHost();

	void setHost(String host);
}
