/*
 * Calls remote SOAP 1.1 web services through ksoap2 to register accounts, change or recover
 * passwords, list an account's devices, and look up one device by domain name or serial number.
 * Each public method builds a SoapObject under NAMESPACE and wraps it in an envelope. It picks a
 * host from a device-type constant through getUserURL or getDeviceURL, then makes a blocking HTTP
 * call limited by TIME_OUT. Account calls return integer codes. Lookups either walk nested
 * SoapObjects or parse a JSON string from the "return" property through jsonToDDNSDevice, which
 * also appends the domain suffix for the two DDNS types. The lazily created singleton is the only
 * shared state.
 */
package com.mm.android.avnewnetsdk.ddns;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import com.mm.android.ddns.DDNSDevice;
import com.mm.android.ddns.DDNSUser;

/**
 * No instance field is ever written, so one object can serve every caller; each call builds its
 * own request, envelope and transport.
 */
public class DDNSHelper {

	/**
	 * Null until the first getInstance call creates the shared object.
	 */
	private static DDNSHelper mInstance;

	/**
	 * 网络超时时间
	 */
	private static final int TIME_OUT = 5000;
	/**
	 * Sent as "superName" with every userRegister request.
	 */
	private static final String SUPERUSER = "admin@vendor.example";
	/**
	 * Namespace given to every SoapObject request built here.
	 */
	private static final String NAMESPACE = "http://webservice.vendor.example/";

	/**
	 * 越海外域名
	 */
	private static final String P2PURL_OVERSEAS = "www.cloud-service.example";
	/**
	 * P2P域名。
	 */
	private static final String P2PURL = "www.p2p-service.example";
	/**
	 * 自动设置域名。
	 */
	private static final String DAHUAURL = "www.ddns-service.example";
	/**
	 * 快易联域名。
	 */
	private static final String QUICKURL = "www.ddns-service.example";

	// ////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 越海外站点
	 */
	public static final int DEVICE_P2P_OVERSEAS = 0;

	/**
	 * 设备类型1.快易联
	 */
	public static final int DEVICE_QUICK = 1;
	/**
	 * 设备类型2.自动设置
	 */
	public static final int DEVICE_DAHUA = 2;
	/**
	 * 设备类型3.P2P IP
	 */
	private static final int DEVICE_P2P_IP = 3;
	/**
	 * 设备类型4.P2P
	 */
	public static final int DEVICE_P2P = 4;
	/************* 云升级设备状况 *************/
	/**
	 * 设备在线
	 */
	public static final int DH_DEVICEONLINE = 1;
	/**
	 * 设备离线
	 */
	public static final int DH_DEVICEOFFLINE = 0;

	/************* 客户端服务器连接 *************/
	/**
	 * 失败
	 */
	public static final int DH_PROXYCLIENT_FAILED = 0;
	/**
	 * 服务器端操作失败
	 */
	public static final int DH_PROXYCLIENT_OPERATEFAILED = 1;
	/**
	 * 设备不在线，服务器无法操作
	 */
	public static final int DH_PROXYCLIENT_OFFLINE = 2;
	/**
	 * 在线
	 */
	public static final int DH_PROXYCLIENT_ONLINE = 3;

	/************* 连接状态 *************/
	/**
	 *  最初未分发
	 */
	public static final int DH_CONNECTSTATE_CREATE = 0;
	/**
	 *  分发失败
	 */
	public static final int DH_CONNECTSTATE_FAILED = 2;
	/**
	 *  分发成功 
	 */
	public static final int DH_CONNECTSTATE_SUCCESS = 1;
	
	// END //////////////////////////////////////////////////////////////////////////////////////
	public static final String QUICKSTR = ".ddns-service.example";
	/**
	 * QUICKSTR and DAHUASTR hold the same text, so in getDeviceByDomainName the DAHUA branch is
	 * tested first and is the one taken for any name carrying the suffix.
	 */
	public static final String DAHUASTR = ".ddns-service.example";

	private static final String[] COUNTRYS = { "China",
		"US",
		"Spain",
		"UK",
		"Russia",
		"Canada",
		"Afghanistan",
		"Bangladesh",
		"Bhutan",
		"Burma",
		"Cambodia",
		"India",
		"Indonesia",
		"Japan",
		"Laos",
		"Malaysia",
		"Maldives",
		"Mongolia",
		"Nepal",
		"NorthKorea",
		"Pakistan",
		"Philippines",
		"Singapore",
		"SouthKorea",
		"SriLanka",
		"Thailand",
		"Turkey",
		"Vietnam",
		"Brunei",
		"Palestine",
		"Sikkim",
		"Albania",
		"Austria",
		"Belgium",
		"Bulgaria",
		"Croatia",
		"Cyprus",
		"Denmark",
		"Finland",
		"France",
		"Germany",
		"Greece",
		"Hungary",
		"Iceland",
		"Ireland",
		"Italy",
		"Liechtenstein",
		"Luxembourg",
		"Macedonia",
		"Malta",
		"Monaco",
		"Netherlands",
		"Norway",
		"Poland",
		"Portugal",
		"Romania",
		"SanMarino",
		"Slovenia",
		"Sweden",
		"Switzerland",
		"Yugoslavia",
		"Australien",
		"Fidschi",
		"Kiribati",
		"Nauru",
		"Neuseeland",
		"PapuaNeuguinea",
		"Salomonen",
		"Tonga",
		"Vanuatu",
		"Westsamoa",
		"Anguilla",
		"Argentina",
		"TheBahamas",
		"Barbados",
		"Belize",
		"Bermuda",
		"Bolivia",
		"Brazil",
		"BritishVirginIslands",
		"Canada",
		"Chile",
		"Colombia",
		"CostaRica",
		"Cuba",
		"DominicanRepublic",
		"Ecuador",
		"ElSalvador",
		"GreenlandNuuk",
		"Grenada",
		"Guadeloupe",
		"Guatemala",
		"Guyana",
		"Haiti",
		"Honduras",
		"Jamaica",
		"Martinique",
		"Mexico",
		"Montserrat",
		"Nicaragua",
		"Panama",
		"Paraguay",
		"Peru",
		"PuertoRico",
		"StLucia",
		"StVincentandtheGrenadines",
		"Suriname",
		"TrinidadandTobago",
		"Uruguay",
		"Venezuela",
		"VirginIslands",
		"Algeria",
		"Angola",
		"Benin",
		"Botswana",
		"Burundi",
		"Cameroon",
		"CentralAfricanRepublic",
		"Chad",
		"CongoRep",
		"Djibouti",
		"Egypt",
		"EquatorialGuinea",
		"Eritrea",
		"Ethiopia",
		"Gabon",
		"TheGambia",
		"Ghana",
		"Guinea",
		"GuineaBissau",
		"Kenya",
		"Lesotho",
		"Liberia",
		"Libya",
		"Madagasca",
		"Malawi",
		"Mali",
		"Mauritius",
		"Mauritania",
		"Morocco",
		"Mozambique",
		"Namibia",
		"Niger",
		"Nigeria",
		"Reunion",
		"RepublicoftheCongo",
		"Rwanda",
		"SaoTomeandPrincipe",
		"Senegal",
		"Seychelles",
		"SierraLeone",
		"Somalia",
		"SouthAfrica",
		"Sudan",
		"Swaziland",
		"Tanzania",
		"Togo",
		"Tunisia",
		"Uganda",
		"WesternSahara",
		"Zambia",
		"Zimbabwe"};

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DDNSHelper getInstance() {
		if (mInstance == null) {
			mInstance = new DDNSHelper();
		}
		return mInstance;
	}

	/**
	 * Protected rather than private, so subclasses and classes in this package can still construct
	 * their own instances.
	 */
	protected DDNSHelper() {
	}

	/**
	 * 获取国家列表
	 * @return
	 */
	public String[] getCountrys() {
		// Returns the shared static array itself, so an element a caller assigns is seen by every
		// later caller.
		return COUNTRYS;
	}

	/** 用户注册 */
	public int userRegister(DDNSUser ddnsUser, String language, int flag,
			int type) {
		// Stays 0 when the call succeeds but the response body is null.
		int re = 0;
		String method = "userRegister";

		SoapObject soapObject = new SoapObject(NAMESPACE, method);
		// The user is sent as the text produced by DDNSUser.toString, under the property name
		// "gsonStr".
		soapObject.addProperty("gsonStr", ddnsUser.toString());
		soapObject.addProperty("superName", SUPERUSER);
		soapObject.addProperty("language", language);
		soapObject.addProperty("flag", flag);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = soapObject;

		// The type constant chooses the host; a type with no case in getUserURL leaves the "%s"
		// placeholder in the URL.
		String serviceUrl = getUserURL(type);
		HttpTransportSE transportSE = new HttpTransportSE(serviceUrl, TIME_OUT);
		try {
			// A null SOAPAction is passed, so only the URL and the envelope body identify the
			// operation.
			transportSE.call(null, envelope);
			SoapObject object = (SoapObject) envelope.bodyIn;
			if (object != null) {
				String result = object.getPropertyAsString("return");
				// A non-numeric "return" throws NumberFormatException, which the catch below turns
				// into -1.
				re = Integer.parseInt(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// -1 stands for a network error, a timeout and an unparsable reply alike; callers
			// cannot tell these apart.
			re  = -1;
		}
		return re;
	}

	/** 修改密码 */
	public int updatePassword(String oldPassword, String userName,
			String newPassword, int type) {
		int re = 0;
		String method = "updatePassword";

		SoapObject soapObject = new SoapObject(NAMESPACE, method);
		soapObject.addProperty("oldPassword", oldPassword);
		soapObject.addProperty("userName", userName);
		soapObject.addProperty("newPassword", newPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = soapObject;

		// Uses the same RegisterInterface endpoint as userRegister, chosen by type.
		String serviceUrl = getUserURL(type);
		HttpTransportSE transportSE = new HttpTransportSE(serviceUrl, TIME_OUT);

		try {
			transportSE.call(null, envelope);
			SoapObject object = (SoapObject) envelope.bodyIn;
			if (object != null) {
				String result = object.getPropertyAsString("return");
				re = Integer.parseInt(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			re = -1;
		}
		return re;
	}

	/** 忘记密码 */
	public int forgetPassword(String userName, String language, int type) {
		int re = 0;
		String method = "forgetPassword";

		SoapObject soapObject = new SoapObject(NAMESPACE, method);
		soapObject.addProperty("userName", userName);
		soapObject.addProperty("language", language);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = soapObject;

		String serviceUrl = getUserURL(type);
		HttpTransportSE transportSE = new HttpTransportSE(serviceUrl, TIME_OUT);

		try {
			transportSE.call(null, envelope);
			SoapObject object = (SoapObject) envelope.bodyIn;
			if (object != null) {
				String result = object.getPropertyAsString("return");
				re = Integer.parseInt(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			re = -1;
		}

		// Returns the server's numeric code, 0 for a null body, or -1 on any exception.
		return re;
	}

	/** 获取设备列表 */
	public int getDDNSDeviceList(String email, String password, List<DDNSDevice> outDeviceList, int type) {
		// A null output list is rejected with -1 before any network traffic.
		if (outDeviceList == null) {
			return -1;
		}
		
		int ret = 0;
		String method = "getDeviceList";
		SoapObject soapObject = new SoapObject(NAMESPACE, method);
		soapObject.addProperty("email", email);
		soapObject.addProperty("password", password);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = soapObject;

		String serviceUrl = getDeviceURL(type);
		HttpTransportSE transportSE = new HttpTransportSE(serviceUrl, TIME_OUT);
		try {
			transportSE.call(null, envelope);
			SoapObject object = (SoapObject) envelope.bodyIn;
			if (object != null) {
				// The first child of the response is a record whose errorCode property sets the
				// outcome; its remaining children are device records.
				SoapObject result = (SoapObject) object.getProperty(0);
				if (result != null) {
					int errorCode = Integer.parseInt(result.getPropertyAsString("errorCode"));
					switch (errorCode) {
					case 0:
						ret = 0;
						int count = result.getPropertyCount();
						// Index 0 is skipped as the error code, so with a count of 4, children 1
						// to 3 become three devices appended to outDeviceList.
						for (int i = 1; i < count; i++) {
							SoapObject ddnsItem = (SoapObject) result.getProperty(i);
							String devName = ddnsItem.getPropertyAsString("devname");
							String url = ddnsItem.getPropertyAsString("domainName");
							// A missing or non-numeric port throws and aborts the whole loop with
							// -1, but devices already added stay in the caller's list.
							int port = Integer.parseInt(ddnsItem.getPropertyAsString("port"));
							String loginUserName = "";
							String loginUserPassword = "";
							// Read with the safe accessor, so a record lacking devSequence does
							// not abort the loop the way a missing devname, domainName or port
							// would.
							String devSequence = ddnsItem.getPropertySafelyAsString("devSequence");
							DDNSDevice device = new DDNSDevice();
							device.url = url;
							switch (type) {
							case DEVICE_QUICK:
								//快易联：补上后缀
								if (!url.endsWith(QUICKSTR)) {
									device.url += QUICKSTR;
								}
								break;
							case DEVICE_DAHUA:
								//自动设置：补上后缀
								if (!url.endsWith(DAHUASTR)) {
									device.url += DAHUASTR;
								}
								break;
							case DEVICE_P2P:
							case DEVICE_P2P_OVERSEAS:
								// For the P2P types, credentials are optional and default to empty
								// strings.
								if (ddnsItem.hasProperty("loginUserName")) {
									loginUserName = ddnsItem
											.getPropertyAsString("loginUserName");
								}
								if (ddnsItem
										.hasProperty("loginUserPassword")) {
									loginUserPassword = ddnsItem
											.getPropertyAsString("loginUserPassword");
								}
								break;
							case DEVICE_P2P_IP:
								// Read without a presence check, so a record missing either field
								// throws and ends the listing with -1.
								loginUserName = ddnsItem.getPropertyAsString("loginUserName");
								loginUserPassword = ddnsItem.getPropertyAsString("loginUserPassword");
								break;
							default:
								break;
							}
							
							// "anyType{}" is the string ksoap2 gives for an empty element; the
							// device is then named after its URL, suffix included.
							if (devName.equals("anyType{}")) {
								devName = device.url;
							}
							device.devSequence = devSequence;
							device.devname = devName;
							device.port = port;
							device.loginUserName = loginUserName;
							device.loginUserPassword = loginUserPassword;
							outDeviceList.add(device);
						}
						break;
					// Codes 1 and 2 are returned unchanged with no devices added. Any other code
					// leaves ret at 0 and the list unchanged, the same result as an empty success.
					case 1:
						ret = 1;
						break;
					case 2:
						ret = 2;
						break;
					default:
						break;
					}
				}
			} else {
				// A null response body is reported as -1, unlike the account methods, which return
				// 0 in that case.
				ret = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = - 1;
		}

		return ret;
	}

	/** 获取设备信息 */
	public DDNSDevice getDeviceByDomainName(String domainName) {
		// Lower-casing with Locale.US makes the suffix match case-insensitive. A null domainName
		// throws here, outside the try block.
		String tempDomainName = domainName.toLowerCase(Locale.US);

		// Names without a known suffix are queried as DEVICE_QUICK. Example:
		// "Cam1.ddns-service.example" becomes "cam1" and is sent with type DEVICE_DAHUA.
		int type = DEVICE_QUICK;
		if (tempDomainName.contains(DAHUASTR)) {
			tempDomainName = tempDomainName.replace(DAHUASTR, "");
			type = DEVICE_DAHUA;
		} else if (tempDomainName.contains(QUICKSTR)) {
			tempDomainName = tempDomainName.replace(QUICKSTR, "");
			type = DEVICE_QUICK;
		}
		
		DDNSDevice ddnsDevice = null;
		String method = "getDeviceByDomainName";

		SoapObject soapObject = new SoapObject(NAMESPACE, method);
		soapObject.addProperty("domainName", tempDomainName);
		// userName is sent as a null property.
		soapObject.addProperty("userName", null);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = soapObject;

		String serviceUrl = getDeviceURL(type);
		try {
			HttpTransportSE transportSE = new HttpTransportSE(serviceUrl, TIME_OUT);
			transportSE.call(null, envelope);
			SoapObject object = (SoapObject) envelope.bodyIn;
			if (object != null) {
				String result = object.getPropertyAsString("return");
				// The server's empty element means no such device, so null is returned.
				if (result.equals("anyType{}")) {
					ddnsDevice = null;
				} else {
					// Malformed JSON or a missing required key throws JSONException, which the
					// catch below turns into a null result.
					JSONObject jsonObj = new JSONObject(result);
					ddnsDevice = jsonToDDNSDevice(jsonObj, type);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		return ddnsDevice;
	}

	/**
	 * 根据序列号查询设备
	 * @param deviceType P2P域名设备
	 * @param devSequence
	 * @return
	 */
	public DDNSDevice getDeviceBySequence(int deviceType, String devSequence) {
		DDNSDevice ddnsDevice = null;
		String method = "getDeviceByDevSequence";

		SoapObject soapObject = new SoapObject(NAMESPACE, method);
		soapObject.addProperty("devSequence", devSequence);
		soapObject.addProperty("userName", null);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = soapObject;

		// Slot 0 holds the primary endpoint and slot 1 the fallback. For any deviceType other than
		// the two P2P constants, both URL slots are left null.
		String[] urls = new String[2];
		int[] types = new int[2];
		/**
		 * 关于P2P
		 */
		switch (deviceType) {
		//查询P2P域名
		case DEVICE_P2P_OVERSEAS:
			// Overseas is queried first and the domestic P2P host second; the DEVICE_P2P case
			// reverses this order.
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
		
		// Stops at the first endpoint that yields a device, so the fallback is contacted only when
		// the primary gives null or fails.
		for (int i = 0; i < urls.length; i++) {
			// The same envelope is sent to both hosts; the second call replaces the bodyIn left by
			// the first.
			ddnsDevice = getDeviceBySequence(types[i], envelope, urls[i]);
			if (ddnsDevice != null) {
				break;
			}
		}

		return ddnsDevice;
	}

	/**
	 * Performs one lookup against one URL. deviceType is used only to interpret the reply in
	 * jsonToDDNSDevice, and any exception becomes null.
	 */
	private DDNSDevice getDeviceBySequence(int deviceType,
			SoapSerializationEnvelope envelope, String serviceUrl) {
		DDNSDevice ddnsDevice = null;
		
		try {
			HttpTransportSE transportSE = new HttpTransportSE(serviceUrl, TIME_OUT);
			transportSE.call(null, envelope);
			SoapObject object = (SoapObject) envelope.bodyIn;
			if (object != null) {
				String result = object.getPropertyAsString("return");
				if (result.equals("anyType{}")) {
					ddnsDevice = null;
				} else {
					JSONObject jsonObj = new JSONObject(result);
					ddnsDevice = jsonToDDNSDevice(jsonObj, deviceType);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return ddnsDevice;
	}

	private DDNSDevice jsonToDDNSDevice(JSONObject jsonObj, int type) throws JSONException {
		DDNSDevice ddnsDevice = new DDNSDevice();
		// getString and getLong throw when devname, ipAddress, domainName or validdays is missing,
		// while the optInt ports default to 0.
		ddnsDevice.devname = jsonObj.getString("devname");

		ddnsDevice.httpport = jsonObj.optInt("httpport");
		ddnsDevice.ip = jsonObj.getString("ipAddress");
		ddnsDevice.port = jsonObj.optInt("port");
		ddnsDevice.rtspport = jsonObj.optInt("rtspport");
		ddnsDevice.url = jsonObj.getString("domainName");
		ddnsDevice.validdays = jsonObj.getLong("validdays");
		ddnsDevice.devSequence = jsonObj.optString("devSequence"); 

		String p2pType = jsonObj.optString("p2ptype");
		// "VVP2P" maps to 0. "DHP2P" maps to 1 for overseas and 2 for domestic P2P. Any other
		// value, including a missing key, leaves p2pType as DDNSDevice initialised it.
		if ("VVP2P".compareToIgnoreCase(p2pType) == 0) {
			ddnsDevice.p2pType = 0;
		} else if ("DHP2P".compareToIgnoreCase(p2pType) == 0) {
			if (type == DEVICE_P2P_OVERSEAS) {
				ddnsDevice.p2pType = 1;
			} else if (type == DEVICE_P2P) {
				ddnsDevice.p2pType = 2;
			}
		}
		switch (type) {
		// The suffix is appended only when absent, so a reply that already carries it is not
		// doubled.
		case DEVICE_QUICK:
			//快易联：保证sn后面有后缀
			if (!ddnsDevice.url.endsWith(QUICKSTR)) {
				ddnsDevice.url += QUICKSTR;
			}
			break;
		case DEVICE_DAHUA:
			//自动设置：保证sn后面有后缀
			if (!ddnsDevice.url.endsWith(DAHUASTR)) {
				ddnsDevice.url += DAHUASTR;
			}
			break;
		case DEVICE_P2P:
		case DEVICE_P2P_IP:
		case DEVICE_P2P_OVERSEAS:
		default:
			break;
		}
		return ddnsDevice;
	}

	private String getDeviceURL(int type) {
		// The host is filled into "%s". A type without a case, such as DEVICE_P2P_IP, returns the
		// template unformatted.
		String url = "https://%s/webservice/GetDeviceInterface?wsdl";
		switch (type) {
		case DEVICE_DAHUA:
			url = String.format(url, DAHUAURL);
			break;
		case DEVICE_QUICK:
			url = String.format(url, QUICKURL);
			break;
		case DEVICE_P2P_OVERSEAS:
			url = String.format(url, P2PURL_OVERSEAS);
			break;
		case DEVICE_P2P:
			url = String.format(url, P2PURL);
			break;
		default:
			break;
		}
		return url;
	}

	private String getUserURL(int type) {
		// Mirrors getDeviceURL with the same host per type, but targets RegisterInterface for
		// account operations.
		String url = "https://%s/webservice/RegisterInterface?wsdl";
		switch (type) {
		case DEVICE_DAHUA:
			url = String.format(url, DAHUAURL);
			break;
		case DEVICE_QUICK:
			url = String.format(url, QUICKURL);
			break;
		case DEVICE_P2P_OVERSEAS:
			url = String.format(url, P2PURL_OVERSEAS);
			break;
		case DEVICE_P2P:
			url = String.format(url, P2PURL);
			break;
		default:
			break;
		}
		return url;
	}
}
