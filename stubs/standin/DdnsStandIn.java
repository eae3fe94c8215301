/*
 * DDNS web-service stand-in: the vendor's DDNS and P2P servers can't be had here. An HTTPS server that
 * answers the six SOAP methods of the DDNS helpers with in-memory accounts and device records, kept
 * per server host (the Host of the request). The helpers keep their host names; the JVM's
 * https.proxyHost/https.proxyPort send their requests here, to a CONNECT tunnel in front of the HTTPS
 * server. Its key and certificate (for the HOSTS) are made by keytool on the first start, in the
 * keystore that the setting ddns.keystore names (password "standin"); clients take that file as
 * javax.net.ssl.trustStore. Records registered at a P2P host
 * (setting ddns.p2pHosts) carry p2ptype DHP2P, or VVP2P for a serial that the system property
 * ddns.vvp2p lists.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=standin.DdnsStandIn -Dexec.classpathScope=compile -Dddns.port=8090
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves the DDNS calls from memory instead of a real registry. A client's CONNECT lands on the
 * tunnel port, and tunnel() answers 200 and pumps bytes both ways to the loopback HTTPS server.
 * There handle() flattens the SOAP call's child elements into a name-to-text map, runs call()
 * under the instance lock against the Server kept for the request's Host, and wraps the result in
 * a <method>Response element. Any exception, including an unknown method, becomes an HTTP 500
 * fault whose text is the exception.
 */
public class DdnsStandIn implements HttpHandler {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	/** the hosts of the DDNS helpers, which the certificate names */
	private static final String[] HOSTS = { "www.ddns-service.example", "www.dyndns-service.example", "www.p2p-service.example",
			"www.cloud-service.example" };
	public static final String KEYSTORE = System.getProperty("ddns.keystore", "target/ddns-standin.p12");
	public static final String PASSWORD = "standin";

	private static class Server {
		final Map<String, String> passwords = new HashMap<String, String>();
		final List<JSONObject> records = new ArrayList<JSONObject>();
	}

	/**
	 * Accounts and device records live only in this map, keyed by the lower-cased Host without its
	 * port, so they are lost when the process ends; each host gets its own empty Server on its
	 * first request.
	 */
	private final Map<String, Server> m_servers = new HashMap<String, Server>();
	private final List<String> m_p2pHosts;
	private HttpsServer m_http;
	private ServerSocket m_tunnel;

	public DdnsStandIn(String p2pHosts) {
		m_p2pHosts = Arrays.asList(p2pHosts.toLowerCase(Locale.US).split(","));
	}

	public static void main(String[] args) throws Exception {
		DdnsStandIn ddns = new DdnsStandIn(System.getProperty("ddns.p2pHosts", "www.p2p-service.example,www.cloud-service.example"))
				.start(Integer.getInteger("ddns.port", 8090));
		System.out.println("[ddns] listening on port " + ddns.getPort());
	}

	public DdnsStandIn start(int port) throws Exception {
		if (!new File(KEYSTORE).exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"ddns", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=DDNS stand-in", "-ext",
				"SAN=dns:" + String.join(",dns:", HOSTS), "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", PASSWORD)
				.inheritIO().start().waitFor() != 0) {
			throw new IOException("keytool could not make " + KEYSTORE);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		m_http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_http.setHttpsConfigurator(new HttpsConfigurator(tls));
		m_http.createContext("/", this);
		m_http.start();
		m_tunnel = new ServerSocket(port);
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = m_tunnel.accept();
					daemon(new Thread(() -> tunnel(client), "DdnsStandIn tunnel"));
				}
			} catch (IOException e) {
				// stop
			}
		}, "DdnsStandIn accept");
		daemon(accept);
		return this;
	}

	private static void daemon(Thread thread) {
		thread.setDaemon(true);
		thread.start();
	}

	/** Answers a CONNECT request and joins the client to the HTTPS server, whatever host it names. */
	private void tunnel(Socket client) {
		try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), m_http.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			StringBuilder head = new StringBuilder();
			for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0;) {
				head.append((char) b);
			}
			if (!head.toString().startsWith("CONNECT ")) {
				c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(new Thread(() -> copy(in, server), "DdnsStandIn tunnel up"));
			copy(server.getInputStream(), c);
		} catch (IOException e) {
			// the client or the server closed
		}
	}

	private static void copy(InputStream in, Socket to) {
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) >= 0;) {
				to.getOutputStream().write(buf, 0, n);
			}
			to.shutdownOutput();
		} catch (IOException e) {
			// closed
		}
	}

	public int getPort() {
		return m_tunnel.getLocalPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "").toLowerCase(Locale.US);
		String answer;
		int status = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element call = firstElement(factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS(ENV, "Body").item(0));
			Map<String, String> params = new HashMap<String, String>();
			for (Element e = firstElement(call); e != null; e = nextElement(e)) {
				params.put(e.getLocalName(), e.hasAttributes() && e.getTextContent().isEmpty() ? null : e.getTextContent());
			}
			String method = call.getLocalName();
			String address = exchange.getRemoteAddress().getAddress().getHostAddress();
			synchronized (this) {
				Server server = m_servers.get(host);
				if (server == null) {
					server = new Server();
					m_servers.put(host, server);
				}
				answer = "<n0:" + method + "Response xmlns:n0=\"" + call.getNamespaceURI() + "\">"
						+ call(server, m_p2pHosts.contains(host), method, params, address) + "</n0:" + method + "Response>";
			}
			System.out.println("[ddns] " + host + " " + method);
		} catch (Exception e) {
			status = 500;
			answer = "<v:Fault><faultcode>v:Server</faultcode><faultstring>" + e + "</faultstring></v:Fault>";
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV + "\"><v:Body>" + answer
				+ "</v:Body></v:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** @return the inner XML of the method's answer */
	private String call(Server server, boolean p2p, String method, Map<String, String> params, String address) throws Exception {
		if (method.equals("userRegister")) {
			return ret(register(server, p2p, new JSONObject(params.get("gsonStr")), params.get("flag"), address));
		} else if (method.equals("updatePassword")) {
			String user = params.get("userName");
			String old = server.passwords.get(user);
			int ret = user == null || user.isEmpty() ? 1 : old == null ? -1 : !old.equals(params.get("oldPassword")) ? -3 : 0;
			if (ret == 0) {
				server.passwords.put(user, params.get("newPassword"));
			}
			return ret(ret);
		} else if (method.equals("forgetPassword")) {
			// Only reports whether the account exists (0 or -1); no password is reset or sent
			// anywhere.
			return ret(server.passwords.containsKey(params.get("userName")) ? 0 : -1);
		} else if (method.equals("getDeviceList")) {
			String user = params.get("email");
			String password = server.passwords.get(user);
			int error = password == null ? 1 : !password.equals(params.get("password")) ? 2 : 0;
			StringBuilder xml = new StringBuilder("<return><errorCode>").append(error).append("</errorCode>");
			for (JSONObject record : server.records) {
				if (error == 0 && user.equals(record.optString("owner"))) {
					xml.append("<devices>");
					for (String name : new String[] { "devname", "domainName", "port", "devSequence", "loginUserName", "loginUserPassword" }) {
						xml.append('<').append(name).append('>').append(escape(record.optString(name))).append("</").append(name).append('>');
					}
					xml.append("</devices>");
				}
			}
			return xml.append("</return>").toString();
		} else if (method.equals("getDeviceByDomainName") || method.equals("getDeviceByDevSequence")) {
			String key = method.equals("getDeviceByDomainName") ? "domainName" : "devSequence";
			for (JSONObject record : server.records) {
				if (record.optString(key).equalsIgnoreCase(String.valueOf(params.get(key)))) {
					JSONObject found = new JSONObject(record.toString());
					found.remove("owner");
					found.remove("loginUserPassword");
					return "<return>" + escape(found.toString()) + "</return>";
				}
			}
			return "<return/>";
		}
		throw new IllegalArgumentException("no method " + method);
	}

	/**
	 * @return 0 registered, 1 domain taken, 3 illegal domain, 4 account taken (or wrong password for
	 *         an account that registers another device), 6 illegal user
	 */
	private int register(Server server, boolean p2p, JSONObject user, String flag, String address) throws Exception {
		String name = user.optString("userName");
		String password = user.optString("password");
		String known = server.passwords.get(name);
		if (name.isEmpty()) {
			return 6;
		}
		if (!"0".equals(flag)) {
			if (known != null) {
				return 4;
			}
			server.passwords.put(name, password);
			return 0;
		}
		String domain = user.optString("domainName").toLowerCase(Locale.US);
		if (!domain.matches("[a-z0-9-]+")) {
			return 3;
		}
		for (JSONObject record : server.records) {
			if (record.optString("domainName").equals(domain)) {
				return 1;
			}
		}
		if (known != null && !known.equals(password)) {
			return 4;
		}
		String serial = user.optString("devSequence");
		boolean vv = Arrays.asList(System.getProperty("ddns.vvp2p", "").split(",")).contains(serial);
		server.passwords.put(name, password);
		// ipAddress is the remote address that the HTTPS server sees, which is the tunnel's own
		// loopback socket rather than the client's address, and validdays is always 365.
		server.records.add(new JSONObject().put("owner", name).put("domainName", domain).put("devname", user.optString("devName"))
				.put("devSequence", serial).put("port", user.optInt("port")).put("ipAddress", address).put("validdays", 365)
				.put("p2ptype", !p2p ? "" : vv ? "VVP2P" : "DHP2P").put("loginUserName", name).put("loginUserPassword", password));
		return 0;
	}

	private static String ret(int value) {
		return "<return>" + value + "</return>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Element firstElement(Node parent) {
		return elementFrom(parent.getFirstChild());
	}

	private static Element nextElement(Node node) {
		return elementFrom(node.getNextSibling());
	}

	/** @return the node or the first element sibling after it */
	private static Element elementFrom(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}
}
