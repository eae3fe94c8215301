/*
 * Device stand-in: a video recorder is a device and is not rebuilt here. A TCP server that speaks the
 * project's own wire format (32-byte header: command at 0, body length at 4, sequence at 8, session
 * at 24; body from 32), answers from its settings and logs what it receives. While a talk runs it
 * sends the talk state and audio (a byte ramp, 160 bytes every 100 ms) back on the main connection.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=standin.DeviceStandIn -Dexec.classpathScope=compile
 *        -Ddevice.port=9000 -Ddevice.password=secret ...  (every setting of defaults() as device.<name>)
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Imitates a recorder over TCP from fixed settings rather than real hardware. start() accepts
 * connections on the set port, and each one is served by a Connection thread that reads a 32-byte
 * header plus the body length it names, then dispatches on the first byte. Answers go out through
 * a per-connection lock, because the talk thread writes on the same stream. Settings passed to the
 * constructor override defaults(), and log keeps each line so a test can check what arrived.
 */
public class DeviceStandIn {
	/** The settings and their values when none is given. */
	public static Properties defaults() {
		Properties p = new Properties();
		p.setProperty("port", "9000");
		p.setProperty("user", "admin");
		p.setProperty("password", "admin");
		p.setProperty("digest", "0"); // 0 plain login, 13 or 14 digest challenge with that result code
		p.setProperty("protocol", "6"); // protocol version, 5 or 6
		p.setProperty("type", "IPC");
		p.setProperty("channels", "4");
		p.setProperty("analog", "4");
		p.setProperty("alarmIn", "2");
		p.setProperty("alarmOut", "1");
		p.setProperty("pal", "true");
		p.setProperty("preview", "true");
		p.setProperty("version", "2.600.0000.0");
		p.setProperty("substream", "true");
		p.setProperty("subAck", "false"); // login result 8: sub-connections wait for their register answer
		p.setProperty("v3", "true"); // config protocol V3_1 (JSON), else V2
		p.setProperty("v5", "true"); // a V2 device's config protocol: f5, else binary
		p.setProperty("methods", "configManager.getConfig,configManager.setConfig,configManager.getMemberNames");
		p.setProperty("members", "Encode");
		p.setProperty("encode", "H.264,1280,720,25,2048"); // main stream: compression, width, height, fps, kbit/s
		p.setProperty("extra", "H.264,352,288,15,512");
		p.setProperty("talk", "true"); // accepts a talk
		p.setProperty("dropAfter", "0"); // ms after a login that the device drops the connection, 0 never
		return p;
	}

	private final Properties m_settings = new Properties(defaults());
	private final List<Socket> m_sockets = new CopyOnWriteArrayList<Socket>();
	private final AtomicInteger m_nextConnectID = new AtomicInteger(100);
	private final SecureRandom m_random = new SecureRandom();
	/** every line logged, in order */
	public final List<String> log = new CopyOnWriteArrayList<String>();
	private ServerSocket m_server;

	public DeviceStandIn(Properties settings) {
		m_settings.putAll(settings);
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("device.")) {
				settings.setProperty(name.substring(7), System.getProperty(name));
			}
		}
		DeviceStandIn device = new DeviceStandIn(settings).start();
		System.out.println("[device] listening on port " + device.getPort());
		Thread.currentThread().join();
	}

	public DeviceStandIn start() throws IOException {
		m_server = new ServerSocket(getInt("port"));
		daemon(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = m_server.accept();
						m_sockets.add(socket);
						daemon(new Runnable() {
							@Override
							public void run() {
								new Connection(socket).serve();
							}
						});
					}
				} catch (IOException e) {
					// stopped
				}
			}
		});
		return this;
	}

	public int getPort() {
		return m_server.getLocalPort();
	}

	/** Drops every connection, as a device that goes away. */
	public void dropConnections() throws IOException {
		for (Socket socket : m_sockets) {
			socket.close();
		}
	}

	public void stop() throws IOException {
		m_server.close();
		dropConnections();
	}

	private String get(String name) {
		return m_settings.getProperty(name);
	}

	private int getInt(String name) {
		return Integer.parseInt(get(name));
	}

	private boolean is(String name) {
		return Boolean.parseBoolean(get(name));
	}

	private void log(String line) {
		log.add(line);
		System.out.println("[device] " + line);
	}

	private static Thread daemon(Runnable r) {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static int dword(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
	}

	private static void putDword(byte[] data, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) (value >> (8 * i));
		}
	}

	private static byte[] dwords(int... values) {
		byte[] data = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++) {
			putDword(data, i * 4, values[i]);
		}
		return data;
	}

	private static byte[] frame(int cmd, byte[] body) {
		byte[] data = Arrays.copyOf(new byte[] { (byte) cmd }, 32 + body.length);
		putDword(data, 4, body.length);
		System.arraycopy(body, 0, data, 32, body.length);
		return data;
	}

	private static String md5(String text, boolean upper) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return upper ? hex.toString().toUpperCase(Locale.US) : hex.toString();
	}

	/** The digest login password that the device expects: h2 + h4. */
	private String digestPassword(String realm, String nonce, boolean upper) throws Exception {
		String user = get("user");
		byte[] md5 = MessageDigest.getInstance("MD5").digest(get("password").getBytes(StandardCharsets.UTF_8));
		StringBuilder pad = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			int r = ((md5[2 * i] & 0xff) + (md5[2 * i + 1] & 0xff)) % 62;
			pad.append((char) (r < 10 ? '0' + r : r < 36 ? 'A' + r - 10 : 'a' + r - 36));
		}
		String h1 = md5(user + ":" + realm + ":" + get("password"), upper);
		return md5(user + ":" + nonce + ":" + h1, upper) + md5(user + ":" + nonce + ":" + pad, upper);
	}

	private JSONObject format(String setting) throws JSONException {
		String[] f = get(setting).split(",");
		return new JSONObject().put("Compression", f[0]).put("Width", Integer.parseInt(f[1]))
				.put("Height", Integer.parseInt(f[2])).put("FPS", Integer.parseInt(f[3])).put("BitRate", Integer.parseInt(f[4]));
	}

	private class Connection {
		private final Socket m_socket;
		private OutputStream m_out;
		private String m_name = "main";
		private String m_nonce = "";
		private volatile Thread m_talker;

		Connection(Socket socket) {
			m_socket = socket;
		}

		void serve() {
			try {
				m_out = m_socket.getOutputStream();
				DataInputStream in = new DataInputStream(m_socket.getInputStream());
				while (true) {
					byte[] packet = new byte[32];
					in.readFully(packet);
					packet = Arrays.copyOf(packet, 32 + dword(packet, 4));
					in.readFully(packet, 32, packet.length - 32);
					handle(packet);
				}
			} catch (Exception e) {
				// the client or dropConnections closed it
			}
			log("closed " + m_name + " connection");
			stopTalk();
			m_sockets.remove(m_socket);
		}

		private void send(byte[] data) throws IOException {
			synchronized (this) {
				m_out.write(data);
				m_out.flush();
			}
		}

		private void handle(byte[] p) throws Exception {
			String body = new String(p, 32, p.length - 32, StandardCharsets.UTF_8);
			switch (p[0] & 0xff) {
			case 0xA0:
				login(p[8], body.split("\n", -1));
				break;
			case 0xA1:
				log("heartbeat");
				break;
			case 0x0A:
				log("logout session=" + dword(p, 24));
				break;
			case 0xF1:
				m_name = "sub " + dword(p, 12);
				log(String.format(Locale.US, "sub-connection register id=%d protocol=%d channels=%d session=%d",
						dword(p, 12), p[8], dword(p, 16), dword(p, 24)));
				send(frame(0xF1, new byte[0]));
				break;
			case 0xA3:
				sysInfo(dword(p, 8), dword(p, 12), body);
				break;
			case 0x12:
				log(String.format(Locale.US, "ptz channel=%d type=%d params=%d,%d,%d %s", p[8], dword(p, 32),
						dword(p, 36), dword(p, 40), dword(p, 44), p[9] == 1 ? "stop" : "start"));
				break;
			case 0x1D:
				log(String.format(Locale.US, "talk %s transfer=%d channels=%d encode=%d", p[8] == 1 ? "start" : "stop",
						p[9], p[10], p[11]));
				if (p[8] == 1) {
					byte[] answer = frame(0x9D, new byte[0]);
					answer[8] = (byte) (is("talk") ? 1 : 0);
					send(answer);
				}
				break;
			case 0x1E:
				log(String.format(Locale.US, "talk data %s channel=%d encode=%d", p[8] == 1 ? "start" : "stop", p[9], p[10]));
				if (p[8] == 1 && is("talk")) {
					startTalk();
				} else {
					stopTalk();
				}
				break;
			case 0x1F:
				log(String.format(Locale.US, "talk audio %d bytes channel=%d encode=%d on %s connection", p.length - 32,
						p[8], p[9], m_name));
				break;
			case 0xF4:
				log("session transaction=" + dword(p, 8) + " " + body.replace("\r\n", " ").trim());
				boolean start = body.contains("Method:talk.start");
				byte[] answer = frame(0xF4, ("FaultCode:" + (is("talk") || !start ? "OK" : "Refused") + "\r\n")
						.getBytes(StandardCharsets.UTF_8));
				putDword(answer, 8, dword(p, 8));
				send(answer);
				if (start && is("talk")) {
					startTalk();
				} else {
					stopTalk();
				}
				break;
			case 0xF6:
				json(new JSONObject(body));
				break;
			default:
				log(String.format(Locale.US, "unknown command 0x%02X", p[0] & 0xff));
			}
		}

		private void login(int encrypt, String[] form) throws Exception {
			String user = form[0];
			String password = form.length > 1 ? form[1] : "";
			int digest = getInt("digest");
			int code;
			if (encrypt == 8) {
				// The realm is always "Login to standin" and the nonce is the one the last
				// challenge on this connection sent (empty before any), so a digest login only
				// succeeds after its own challenge on the same connection.
				code = user.equals(get("user")) && password.equals(digestPassword("Login to standin", m_nonce, digest == 14)) ? 0 : 1;
			} else if (digest != 0) {
				m_nonce = Long.toString(m_random.nextLong() & Long.MAX_VALUE);
				log(String.format(Locale.US, "login user=%s encrypt=%d challenge %d", user, encrypt, digest));
				byte[] answer = frame(0xB0, ("Login to standin\n" + m_nonce).getBytes(StandardCharsets.UTF_8));
				answer[9] = (byte) digest;
				send(answer);
				return;
			} else {
				code = !user.equals(get("user")) ? 2 : !password.equals(get("password")) ? 1 : 0;
			}
			log(String.format(Locale.US, "login user=%s encrypt=%d %s", user, encrypt, code == 0 ? "accepted" : "refused " + code));
			byte[] info = new byte[0];
			if (code == 0) {
				byte[] type = get("type").getBytes(StandardCharsets.UTF_8);
				info = Arrays.copyOf(new byte[] { (byte) getInt("protocol"), (byte) getInt("channels"), (byte) getInt("analog"),
						(byte) (is("pal") ? 1 : 0), (byte) (is("preview") ? 1 : 0) }, 5 + type.length);
				System.arraycopy(type, 0, info, 5, type.length);
			}
			byte[] answer = frame(0xB0, info);
			answer[8] = (byte) (code == 0 ? 1 : 0);
			answer[9] = (byte) (code != 0 ? code : is("subAck") ? 8 : 0);
			putDword(answer, 24, m_random.nextInt());
			send(answer);
			final int dropAfter = getInt("dropAfter");
			if (code == 0 && dropAfter > 0) {
				daemon(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(dropAfter);
							log("dropping the connection");
							m_socket.close();
						} catch (Exception e) {
							// closed already
						}
					}
				});
			}
		}

		private void sysInfo(int type, int channel, String value) throws IOException {
			log(String.format(Locale.US, "sysinfo type=%d channel=%d %s", type, channel, value));
			byte[] body;
			if (type == 1) {
				body = dwords(getInt("alarmIn"), getInt("alarmOut"));
			} else if (type == 8) {
				body = get("version").getBytes(StandardCharsets.UTF_8);
			} else if (type == 26 && value.equals("deviceFun")) {
				body = ("PROTOCOLFRAMEWORK:" + (is("v3") ? "V3_1" : "V2") + "\r\n").getBytes(StandardCharsets.UTF_8);
			} else if (type == 26) {
				body = new byte[] { (byte) (is("v5") ? 1 : 0) };
			} else if (type == 0xffffffd2) { // media capability: stream mask, then a size mask per stream
				body = is("substream") ? dwords(3, 0x7f, 0x0f) : dwords(1, 0x7f);
			} else {
				body = null;
			}
			byte[] answer = frame(0xB3, body == null ? new byte[0] : body);
			putDword(answer, 8, type);
			answer[12] = (byte) (body == null ? 0 : 1);
			send(answer);
		}

		private void json(JSONObject request) throws Exception {
			String method = request.optString("method");
			JSONObject params = request.optJSONObject("params");
			log(String.format(Locale.US, "json %s id=%d session=%d params=%s", method, request.optInt("id"),
					request.optInt("session"), params));
			JSONObject answerParams = new JSONObject();
			boolean result = true;
			if (method.equals("system.listMethod")) {
				answerParams.put("method", new JSONArray(Arrays.asList(get("methods").split(","))));
			} else if (method.equals("configManager.getMemberNames")) {
				answerParams.put("names", new JSONArray(Arrays.asList(get("members").split(","))));
			} else if (method.equals("configManager.getConfig")) {
				// Always answers the same Encode table built from the encode and extra settings,
				// whatever name is asked; only result turns false when the name is not Encode.
				result = params != null && "Encode".equals(params.optString("name"));
				answerParams.put("table", new JSONArray().put(new JSONObject().put("MainFormat", format("encode"))
						.put("ExtraFormat", format("extra"))));
			} else if (method.equals("session.setup")) {
				answerParams.put("connectID", m_nextConnectID.getAndIncrement());
			}
			JSONObject answer = new JSONObject().put("id", request.optInt("id")).put("result", result).put("params", answerParams);
			byte[] data = frame(0xF6, answer.toString().getBytes(StandardCharsets.UTF_8));
			putDword(data, 8, request.optInt("id"));
			send(data);
		}

		private synchronized void startTalk() {
			if (m_talker != null) {
				return;
			}
			m_talker = daemon(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(100);
						byte[] state = frame(0x9E, new byte[0]);
						state[8] = 1;
						send(state);
						byte[] audio = new byte[160];
						for (int i = 0; i < audio.length; i++) {
							audio[i] = (byte) i;
						}
						while (!Thread.currentThread().isInterrupted()) {
							Thread.sleep(100);
							send(frame(0x1F, audio));
						}
					} catch (Exception e) {
						// the talk stopped
					}
				}
			});
		}

		private synchronized void stopTalk() {
			if (m_talker != null) {
				m_talker.interrupt();
				m_talker = null;
			}
		}
	}
}
