/*
 * DDNS web-service stand-in: the vendor's DDNS and P2P servers can't be had here. An HTTP server that
 * answers the six SOAP methods of the DDNS helpers with in-memory accounts and device records, kept
 * per server host (the Host of the request). The helpers keep their host names; the JVM's
 * http.proxyHost/http.proxyPort send their requests here. Records registered at a P2P host
 * (setting ddns.p2pHosts) carry p2ptype DHP2P, or VVP2P for a serial that the system property
 * ddns.vvp2p lists.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=standin.DdnsStandIn -Dexec.classpathScope=compile -Dddns.port=8090
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class DdnsStandIn implements HttpHandler {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private static class Server {
		final Map<String, String> passwords = new HashMap<String, String>();
		final List<JSONObject> records = new ArrayList<JSONObject>();
	}

	private final Map<String, Server> m_servers = new HashMap<String, Server>();
	private final List<String> m_p2pHosts;
	private HttpServer m_http;

	public DdnsStandIn(String p2pHosts) {
		m_p2pHosts = Arrays.asList(p2pHosts.toLowerCase(Locale.US).split(","));
	}

	public static void main(String[] args) throws IOException {
		DdnsStandIn ddns = new DdnsStandIn(System.getProperty("ddns.p2pHosts", "www.p2p-service.example,www.cloud-service.example"))
				.start(Integer.getInteger("ddns.port", 8090));
		System.out.println("[ddns] listening on port " + ddns.getPort());
	}

	public DdnsStandIn start(int port) throws IOException {
		m_http = HttpServer.create(new InetSocketAddress(port), 0);
		m_http.createContext("/", this);
		m_http.start();
		return this;
	}

	public int getPort() {
		return m_http.getAddress().getPort();
	}

	public void stop() {
		m_http.stop(0);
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
