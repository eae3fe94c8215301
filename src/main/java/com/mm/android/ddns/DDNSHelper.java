/*
 * Wraps SOAP calls to DDNS web services for account registration, password change and recovery,
 * and device lookup. Results come back as integer status codes or DDNSDevice objects. Each public
 * method builds a SoapObject request and wraps it in a SOAP 1.1 envelope. It picks an endpoint
 * with getUserURL or getDeviceURL from a server type constant and sends the request through
 * HttpTransportSE. Exceptions during the call or parsing are printed and turned into -1 or a null
 * device. Device replies are either walked property by property or parsed as JSON by
 * jsonToDDNSDevice, which also adds the domain suffix for quick and vendor types.
 */
package com.mm.android.ddns;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Holds no per-instance state; all configuration lives in static constants, so the shared instance
 * only serves as an access point to the request methods.
 */
public class DDNSHelper {

	/**
	 * Null until the first getInstance call creates the shared object.
	 */
	private static DDNSHelper mInstance = null;
	/**
	 * Given to every HttpTransportSE as its timeout, which ksoap2 reads as milliseconds.
	 */
	private final static int TIME_OUT = 5000;

	/**
	 * Sent as the superName property with each registration request.
	 */
	private final static String SUPERUSER = "admin@ddns-vendor.example";
	/**
	 * Returned as-is by getCountrys; "Canada" appears twice, so callers should not assume entries
	 * are unique.
	 */
	private static final String[] COUNTRYS = { "China", "US", "Spain", "UK", "Russia", "Canada", "Afghanistan",
			"Bangladesh", "Bhutan", "Burma", "Cambodia", "India", "Indonesia", "Japan", "Laos", "Malaysia", "Maldives",
			"Mongolia", "Nepal", "NorthKorea", "Pakistan", "Philippines", "Singapore", "SouthKorea", "SriLanka",
			"Thailand", "Turkey", "Vietnam", "Brunei", "Palestine", "Sikkim", "Albania", "Austria", "Belgium",
			"Bulgaria", "Croatia", "Cyprus", "Denmark", "Finland", "France", "Germany", "Greece", "Hungary", "Iceland",
			"Ireland", "Italy", "Liechtenstein", "Luxembourg", "Macedonia", "Malta", "Monaco", "Netherlands", "Norway",
			"Poland", "Portugal", "Romania", "SanMarino", "Slovenia", "Sweden", "Switzerland", "Yugoslavia",
			"Australien", "Fidschi", "Kiribati", "Nauru", "Neuseeland", "PapuaNeuguinea", "Salomonen", "Tonga",
			"Vanuatu", "Westsamoa", "Anguilla", "Argentina", "TheBahamas", "Barbados", "Belize", "Bermuda", "Bolivia",
			"Brazil", "BritishVirginIslands", "Canada", "Chile", "Colombia", "CostaRica", "Cuba", "DominicanRepublic",
			"Ecuador", "ElSalvador", "GreenlandNuuk", "Grenada", "Guadeloupe", "Guatemala", "Guyana", "Haiti",
			"Honduras", "Jamaica", "Martinique", "Mexico", "Montserrat", "Nicaragua", "Panama", "Paraguay", "Peru",
			"PuertoRico", "StLucia", "StVincentandtheGrenadines", "Suriname", "TrinidadandTobago", "Uruguay",
			"Venezuela", "VirginIslands", "Algeria", "Angola", "Benin", "Botswana", "Burundi", "Cameroon",
			"CentralAfricanRepublic", "Chad", "CongoRep", "Djibouti", "Egypt", "EquatorialGuinea", "Eritrea",
			"Ethiopia", "Gabon", "TheGambia", "Ghana", "Guinea", "GuineaBissau", "Kenya", "Lesotho", "Liberia",
			"Libya", "Madagasca", "Malawi", "Mali", "Mauritius", "Mauritania", "Morocco", "Mozambique", "Namibia",
			"Niger", "Nigeria", "Reunion", "RepublicoftheCongo", "Rwanda", "SaoTomeandPrincipe", "Senegal",
			"Seychelles", "SierraLeone", "Somalia", "SouthAfrica", "Sudan", "Swaziland", "Tanzania", "Togo", "Tunisia",
			"Uganda", "WesternSahara", "Zambia", "Zimbabwe" };

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DDNSHelper getInstance() {
		if (null == mInstance) {
			mInstance = new DDNSHelper();
		}
		return mInstance;
	}

	/**
	 * Protected rather than public, so code outside the package and its subclasses reaches the
	 * object through getInstance.
	 */
	protected DDNSHelper() {
	}

	//////////////////// Register module
	
	public String[] getCountrys() {
		// Hands out the internal array itself, so a caller that writes into it changes the list
		// seen by every later caller.
		return COUNTRYS;
	}

	/**
	 * Namespace for every request SoapObject; all methods use it whichever server the request goes
	 * to.
	 */
	private final static String NAMESPACE = "http://webservice.ddns.vendor.example/";

	/**
	 * 域名注册
	 * 
	 * @param ddnsUser
	 * @param language
	 * @param flag
	 *            0:域名注册， 1:用户信息完善(仅完善用户信息，不注册域名)
	 * @param type
	 *            服务器类型,见DEVICE_*常量
	 * @return -1 请求失败, 0 successfully , 1 已存在域名, 2 该地区无法使用当前域名服务, 3 域名非法, 4 该账号已存在, 5
	 *         该邮件已被其它账号使用, 6 用户邮箱/域名非法
	 */
	public int userRegister(DDNSUser ddnsUser, String language, int flag, int type) {
		// Stays 0 when bodyIn is null, which is the same value the server uses for success.
		int ret = 0;
		String method = "userRegister";// 必选参数
		SoapObject userObject = new SoapObject(NAMESPACE, method);
		// The user travels as the text produced by ddnsUser.toString(), so that method decides the
		// payload format.
		userObject.addProperty("gsonStr", ddnsUser.toString());
		userObject.addProperty("superName", SUPERUSER);
		userObject.addProperty("language", language);
		userObject.addProperty("flag", flag);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = userObject;

		// The type picks the host; e.g. DEVICE_P2P formats P2PURL into the RegisterInterface
		// template.
		String URL = getUserURL(type);
		HttpTransportSE transport = new HttpTransportSE(URL, TIME_OUT);
		try {
			// A null SOAP action is passed; the namespace and method name carried in bodyOut name
			// the operation.
			transport.call(null, envelope);
			SoapObject response = (SoapObject) envelope.bodyIn;
			if (response != null) {
				// The single return property holds the status as text, e.g. "4" becomes 4 (account
				// exists); a non-numeric value throws and ends as -1.
				String resultStr = response.getPropertyAsString("return");
				ret = Integer.parseInt(resultStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Network errors, SOAP faults, cast failures and parse failures all collapse to -1,
			// the documented request-failed code.
			ret = -1;
		}
		return ret;
	}

	/**
	 * 密码更新
	 * 
	 * @param oldPassword
	 * @param name
	 * @param newPassword
	 * @param type
	 *            服务器类型,见DEVICE_*常量
	 * @return -3:原密码错误, -1 更改失败, 0 更改成功, 1 用户名输入格式错误
	 */
	public int updatePassword(String oldPassword, String name, String newPassword, int type) {
		// Stays 0 if the reply has no body.
		int ret = 0;
		String method = "updatePassword";// 必选参数
		SoapObject userObject = new SoapObject(NAMESPACE, method);
		userObject.addProperty("oldPassword", oldPassword);
		userObject.addProperty("userName", name);
		userObject.addProperty("newPassword", newPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = userObject;

		String URL = getUserURL(type);
		HttpTransportSE transport = new HttpTransportSE(URL, TIME_OUT);
		try {
			transport.call(null, envelope);
			SoapObject response = (SoapObject) envelope.bodyIn;
			if (response != null) {
				String resultStr = response.getPropertyAsString("return");
				ret = Integer.parseInt(resultStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// This -1 matches the server's own update-failed code, so callers cannot tell a
			// transport error from a rejected change.
			ret = -1;
		}
		return ret;
	}

	/**
	 * 找回密码
	 * 
	 * @param name
	 *            用户名
	 * @param language
	 *            语言
	 * @param type
	 *            服务器类型,见DEVICE_*常量
	 * @return -1 发送失败, 0 发送成功
	 */
	public int forgetPassword(String name, String language, int type) {
		int ret = 0;
		String method = "forgetPassword";// 必选参数
		SoapObject userObject = new SoapObject(NAMESPACE, method);
		userObject.addProperty("userName", name);
		userObject.addProperty("language", language);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = userObject;

		// Recovery goes to the same RegisterInterface endpoint as registration, chosen by type.
		String URL = getUserURL(type);
		HttpTransportSE transport = new HttpTransportSE(URL, TIME_OUT);
		try {
			transport.call(null, envelope);
			SoapObject response = (SoapObject) envelope.bodyIn;
			if (response != null) {
				String resultStr = response.getPropertyAsString("return");
				ret = Integer.parseInt(resultStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}

	/**
	 * 获取DDNS域名列表的便捷接口，支持DDNS的所有类型域名
	 * 
	 * @param name
	 * @param password
	 * @param outDeviceList
	 *            [IN/OUT]用于接收DDNS设备域名的集合
	 * @param type
	 *            服务器类型,见DEVICE_*常量
	 * @return -1 获取失败, 0 已获得，1 该用户未注册, 2 密码错误
	 */
	public int getDDNSDeviceList(String name, String password, List<DDNSDevice> outDeviceList, int type) {
		int ret = 0;

		// A null output list is rejected before any network call, with the same -1 used for
		// request failure.
		if (null == outDeviceList) {
			return -1;
		}

		String method = "getDeviceList";
		SoapObject deviceObject = new SoapObject(NAMESPACE, method);
		deviceObject.addProperty("email", name);
		deviceObject.addProperty("password", password);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = deviceObject;

		String URL = getDeviceURL(type);
		HttpTransportSE transport = new HttpTransportSE(URL, TIME_OUT);
		try {
			transport.call(null, envelope);
			SoapObject resultResObjects = (SoapObject) envelope.bodyIn;// 获取返回的数据
			if (resultResObjects == null) {
				ret = -1;
			} else {
				// Property 0 of the body is the result object; its errorCode decides the outcome,
				// and its remaining properties are devices.
				SoapObject result = (SoapObject) resultResObjects.getProperty(0);
				if (null != result) {
					// An errorCode other than 0, 1 or 2 matches no case and leaves ret at 0 with
					// the list unchanged.
					int loginState = Integer.parseInt(result.getPropertyAsString("errorCode"));
					switch (loginState) {
					case 0: {
						ret = 0;
						int count = result.getPropertyCount();
						// Starts at 1, skipping property 0; e.g. a count of 4 appends devices from
						// indices 1, 2 and 3.
						for (int i = 1; i < count; i++) {
							SoapObject pojo = (SoapObject) result.getProperty(i);
							String devName = pojo.getPropertyAsString("devname");
							String domain = pojo.getPropertyAsString("domainName");
							// A missing or non-numeric port throws and ends the loop with -1, but
							// devices already appended stay in the caller's list.
							int port = Integer.parseInt(pojo.getPropertyAsString("port"));
							String loginUserName = "";
							String loginUserPWD = "";
							// The safe getter does not throw when devSequence is absent, unlike
							// the getters used for the other fields.
							String devSequence = pojo.getPropertySafelyAsString("devSequence");

							DDNSDevice device = new DDNSDevice();
							device.url = domain;
							// Only the P2P types read login credentials; other types keep empty
							// strings. Quick and vendor types get the suffix unless already
							// present, e.g. "cam1" becomes "cam1" followed by QUICKSTR.
							switch (type) {
							case DEVICE_P2P_OVERSEAS:
							case DEVICE_P2P: {
								loginUserName = pojo.getPropertyAsString("loginUserName");
								loginUserPWD = pojo.getPropertyAsString("loginUserPassword");
							}
								break;
							case DEVICE_P2P_IP: {
								loginUserName = pojo.getPropertyAsString("loginUserName");
								loginUserPWD = pojo.getPropertyAsString("loginUserPassword");
							}
								break;
							case DEVICE_QUICK: {
								// 快速域名
								if (!domain.endsWith(QUICKSTR))
									device.url = device.url + QUICKSTR;
							}
								break;
							case DEVICE_DAHUA: {
								// 厂商域名
								if (!domain.endsWith(DAHUASTR))
									device.url = device.url + DAHUASTR;
							}
								break;
							}
							// An empty devname arrives as the string "anyType{}"; the url, suffix
							// included, is then used as the name.
							if (devName.equals("anyType{}")) {
								devName = device.url;
							}
							device.devSequence = devSequence;
							device.devname = devName;
							device.port = port;
							device.loginUserName = loginUserName;
							device.loginUserPassword = loginUserPWD;
							// Devices are appended, so entries already in the caller's list are
							// kept.
							outDeviceList.add(device);
						}
					}
						break;
					case 1: {
						ret = 1;
					}
						break;
					case 2: {
						ret = 2;
					}
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}

		return ret;
	}

	/**
	 * 获取DDNS设备对象，可能返回结果为空(即未获取到设备对象).
	 * 域名转为小写并去掉域名后缀后查询.
	 * 
	 * @param domainName
	 *            设备域名
	 * @return 设备对象
	 */
	public DDNSDevice getDeviceByDomainName(String domainName) {
		String method = "getDeviceByDomainName";
		SoapObject deviceObject = new SoapObject(NAMESPACE, method);
		// Lowercased with Locale.US so the case mapping does not depend on the device's locale.
		String domain = domainName.toLowerCase(Locale.US);
		// Falls back to the quick server when neither suffix is found; a name containing the
		// suffix takes the first branch.
		int type = DEVICE_QUICK;
		if (domain.contains(DAHUASTR)) {
			// replace removes every occurrence of the suffix, not only a trailing one.
			domain = domain.replace(DAHUASTR, "");
			type = DEVICE_DAHUA;
		} else if (domain.contains(QUICKSTR)) {
			domain = domain.replace(QUICKSTR, "");
			type = DEVICE_QUICK;
		}

		deviceObject.addProperty("domainName", domain);
		deviceObject.addProperty("userName", null);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = deviceObject;

		String URL =  getDeviceURL(type);
		HttpTransportSE transport = new HttpTransportSE(URL, TIME_OUT);

		DDNSDevice device = null;
		try {
			transport.call(null, envelope);
			SoapObject resultResObject = (SoapObject) envelope.bodyIn;// 获取返回的数据
			if (resultResObject != null) {
				String data = resultResObject.getPropertyAsString("return");
				// An empty return value means the server knows no such device, reported as null.
				if (data.equals("anyType{}")) {
					device = null;
				} else {
					// Malformed JSON or a missing required key throws JSONException, caught below,
					// so null is returned.
					JSONObject jsonObject = new JSONObject(data);

					device = jsonToDDNSDevice(jsonObject, type);
				}
			}

		} catch (Exception e) {
			// Failures are only printed; callers get null, just as for an unknown domain.
			e.printStackTrace();
		}

		return device;
	}

	/**
	 * 通过设备序列号获取DDNS设备对象，依次查询两个P2P服务器，可能返回结果为空.
	 * 
	 * @param deviceType
	 *            设备域名类型, DEVICE_P2P_OVERSEAS 或 DEVICE_P2P
	 * @param devSequence
	 *            设备序列号
	 * @return 设备对象
	 */
	public DDNSDevice getDeviceBySequence(int deviceType, String devSequence) {
		DDNSDevice ddnsDevice = null;

		String method = "getDeviceByDevSequence";
		SoapObject deviceObject = new SoapObject(NAMESPACE, method);
		deviceObject.addProperty("devSequence", devSequence);
		deviceObject.addProperty("userName", null);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = deviceObject;

		// Holds the requested P2P server first and the other P2P server second as a fallback.
		String[] urls = new String[2];
		int[] types = new int[2];

		switch (deviceType) {
		case DEVICE_P2P_OVERSEAS:
			urls[0] = getDeviceURL(DEVICE_P2P_OVERSEAS);
			types[0] = DEVICE_P2P_OVERSEAS;
			urls[1] = getDeviceURL(DEVICE_P2P);
			types[1] = DEVICE_P2P;
			break;
		case DEVICE_P2P:
			urls[0] = getDeviceURL(DEVICE_P2P);
			types[0] = DEVICE_P2P;
			urls[1] = getDeviceURL(DEVICE_P2P_OVERSEAS);
			types[1] = DEVICE_P2P_OVERSEAS;
			break;
		default:
			break;
		}

		// The same envelope is sent to both servers; each call replaces bodyIn, so each attempt
		// reads its own reply. The loop stops at the first non-null device.
		for (int i = 0; i < urls.length; i++) {
			ddnsDevice = getDeviceBySequence(types[i], envelope, urls[i]);
			if (null != ddnsDevice) {
				break;
			}
		}

		return ddnsDevice;
	}

	/**
	 * Sends the prepared envelope to one URL and converts the JSON return value; an empty reply or
	 * any failure gives null, so the caller moves on to the next server.
	 */
	private DDNSDevice getDeviceBySequence(int type, SoapSerializationEnvelope envelope, String URL) {
		DDNSDevice device = null;

		HttpTransportSE transport = new HttpTransportSE(URL, TIME_OUT);
		try {
			transport.call(null, envelope);
			SoapObject resultResObject = (SoapObject) envelope.bodyIn;// 获取返回的数据
			if (resultResObject != null) {
				String data = resultResObject.getPropertyAsString("return");

				if (data.equals("anyType{}")) {
					device = null;
				} else {
					JSONObject jsonObject = new JSONObject(data);

					device = jsonToDDNSDevice(jsonObject, type);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return device;
	}

	/**
	 * getString and getLong throw when devname, ipAddress, domainName or validdays is missing.
	 * optInt and optString default the port fields and devSequence to 0 and an empty string.
	 */
	private DDNSDevice jsonToDDNSDevice(JSONObject jsonObject, int type) throws JSONException {
		DDNSDevice device = new DDNSDevice();
		device.devname = jsonObject.getString("devname");
		device.httpport = jsonObject.optInt("httpport");
		device.ip = jsonObject.getString("ipAddress");
		device.port = jsonObject.optInt("port");
		device.rtspport = jsonObject.optInt("rtspport");
		device.url = jsonObject.getString("domainName");
		device.validdays = jsonObject.getLong("validdays");
		device.devSequence = jsonObject.optString("devSequence");

		// p2ptype 取值为 VVP2P 或 DHP2P
		String p2pType = jsonObject.optString("p2ptype");
		// VVP2P maps to 0. DHP2P maps to 1 on the overseas server or 2 on the domestic one. Any
		// other value or server type leaves p2pType untouched.
		if ("VVP2P".compareToIgnoreCase(p2pType) == 0) {
			device.p2pType = 0;
		} else if ("DHP2P".compareToIgnoreCase(p2pType) == 0) {
			if (type == DEVICE_P2P_OVERSEAS) {
				device.p2pType = 1;
			} else if (type == DEVICE_P2P) {
				device.p2pType = 2;
			}
		}
		
		// Only quick and vendor types get a suffix, e.g. a reply domain "cam1" on DEVICE_QUICK
		// becomes "cam1" followed by QUICKSTR; P2P types keep the domain as returned.
		switch (type) {
		case DEVICE_QUICK:
			// 快速域名
			if (!device.url.endsWith(QUICKSTR))
				device.url = device.url + QUICKSTR;
			break;
		case DEVICE_DAHUA:
			// 厂商域名
			if (!device.url.endsWith(DAHUASTR))
				device.url = device.url + DAHUASTR;
			break;
		}

		return device;
	}

	////////////// 域名类型
	/**
	 * 厂商或者其他域名
	 */
	private final static int DEVICE_P2P_IP = 3;
	/**
	 * 快速域名
	 */
	public final static int DEVICE_QUICK = 1;
	/**
	 * 国内厂商域名
	 */
	public final static int DEVICE_DAHUA = 2;
	/**
	 * 国内P2PDDNS
	 */
	public final static int DEVICE_P2P = 4;
	/**
	 * 国外域名
	 */
	public final static int DEVICE_P2P_OVERSEAS = 0;

	/**
	 * Appended to vendor-type domains by the list and JSON readers, and stripped from input by
	 * getDeviceByDomainName.
	 */
	public static final String DAHUASTR = ".dyndns-service.example";
	public static final String QUICKSTR = ".dyndns-service.example";
	
	public final static int DH_CONNECTSTATE_CREATE = 0;
	public final static int DH_CONNECTSTATE_SUCCESS = 1;
	public final static int DH_CONNECTSTATE_FAILED = 2;
	
	public final static int DH_DEVICEOFFLINE = 0;
	public final static int DH_DEVICEONLINE = 1;
	
	public final static int DH_PROXYCLIENT_FAILED = 0;
	public final static int DH_PROXYCLIENT_OPERATEFAILED = 1;
	public final static int DH_PROXYCLIENT_OFFLINE = 2;
	public final static int DH_PROXYCLIENT_ONLINE = 3;

	// 厂商域名
	private static final String DAHUAURL = "www.dyndns-service.example";
	// 快速域名
	private static final String QUICKURL = "www.dyndns-service.example";
	// P2P域名
	private static final String P2PURL = "www.p2p-service.example";
	// P2P域名境外
	private static final String P2PURL_OVERSEAS = "www.cloud-service.example";

	/**
	 * Fills the GetDeviceInterface template with the host for the type, e.g. DEVICE_P2P_OVERSEAS
	 * formats P2PURL_OVERSEAS into it. A type with no case gets the template back with %s still in
	 * place.
	 */
	private String getDeviceURL(int type) {
		String URL = "https://%s/webservice/GetDeviceInterface?wsdl";
		
		switch (type) {
		case DEVICE_P2P_OVERSEAS:
			URL = String.format(Locale.US, URL, P2PURL_OVERSEAS);
			break;
		case DEVICE_P2P:
			URL = String.format(Locale.US, URL, P2PURL);
			break;
		case DEVICE_QUICK:
			URL = String.format(Locale.US, URL, QUICKURL);
			break;
		case DEVICE_DAHUA:
			URL = String.format(Locale.US, URL, DAHUAURL);
			break;
		}
		return URL;
	}

	/**
	 * Uses the same host mapping as getDeviceURL, but for the RegisterInterface endpoint used by
	 * the account methods.
	 */
	private String getUserURL(int type) {
		String URL = "https://%s/webservice/RegisterInterface?wsdl";
		
		switch (type) {
		case DEVICE_P2P_OVERSEAS:
			URL = String.format(Locale.US, URL, P2PURL_OVERSEAS);
			break;
		case DEVICE_P2P:
			URL = String.format(Locale.US, URL, P2PURL);
			break;
		case DEVICE_QUICK:
			URL = String.format(Locale.US, URL, QUICKURL);
			break;
		case DEVICE_DAHUA:
			URL = String.format(Locale.US, URL, DAHUAURL);
			break;
		}
		return URL;
	}
}
