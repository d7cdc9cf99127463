/*
 * Reads the JVM proxy properties once, at construction, and keeps the proxy credentials that
 * callers set later. An empty host means no proxy is set.
 */
package jp.renverio.DB;

/**
 * プロキシ情報：ホストとポートは端末のプロキシ設定、ユーザーとパスワードはProxydbに保存した認証情報
 */
public class ProxyInformation {
	private String Host;
	private String Port;
	private String User = "";
	private String Pass = "";

	public ProxyInformation() {
		// 端末のプロキシ設定を取得する（未設定の場合は空文字）
		String host = System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");
		Host = (host == null) ? "" : host;
		// Port is empty whenever host is empty. If there is a host but no port property, port
		// becomes "80"; for example, host "proxy" with no port gives "80".
		Port = "".equals(Host) ? "" : ((port == null || "".equals(port)) ? "80" : port);
	}

	public String getHost() {
		return Host;
	}

	public String getPort() {
		return Port;
	}

	public String getUser() {
		return User;
	}

	public String getPass() {
		return Pass;
	}

	public void setUser(String user) {
		User = user;
	}

	public void setPass(String pass) {
		Pass = pass;
	}

	/**
	 * プロキシが設定されていない場合にtrueを返す
	 */
	public boolean proxyCheck() {
		return "".equals(Host);
	}
}
