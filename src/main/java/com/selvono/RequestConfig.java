/*
 * Defines the server endpoints the app calls, one nested PubURL subclass per endpoint. Each
 * constructor fills the inherited url, type, header and param fields. The url is AppContext's
 * current host plus a fixed path, type selects GET or POST for Http, and param receives keys with
 * fixed values, device data or null. The host is read at construction time, so a host saved or
 * cleared later affects only objects built afterwards. Every constructor calls
 * AppContext.getInstance(), so none of these can be built before the Application's onCreate has
 * run.
 */
package com.selvono;

import android.os.Build;

import com.selvono.msgsync.Http;
import com.selvono.network.entity.PubURL;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;

/**
 * Holds only static nested classes and keeps no state of its own.
 */
public class RequestConfig {
	@SuppressWarnings("serial")
	public static class GetServerInfo extends PubURL {
		public GetServerInfo() {
			url = AppContext.getInstance().getAppHost() + "/server/info";
			type = Http.HTTP_TYPE.get;
			header.put("X-xSimple-IMEI", Util.getDevId(AppContext.getInstance()));
			header.put("X-xSimple-AppKey", AppContext.getInstance().getAppKey());
			header.put("X-xSimple-AppTopEM", "['AEM']");
		}
	}

	@SuppressWarnings("serial")
	public static class GetCookie extends PubURL {
		/**
		 * POST to the login path. user and password are added as keys with null values, and
		 * remember is the string "true", not a boolean.
		 */
		public GetCookie() {
			url = AppContext.getInstance().getAppHost() + "/api/login";
			type = Http.HTTP_TYPE.post;
			param.put("user", null);
			param.put("password", null);
			param.put("remember", "true");
		}
	}

	@SuppressWarnings("serial")
	public static class LoadEmpInfo extends PubURL {
		public LoadEmpInfo() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/org/employee/";
			type = Http.HTTP_TYPE.get;
		}
	}

	@SuppressWarnings("serial")
	public static class LoadDepartment extends PubURL {
		public LoadDepartment() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/org/org/org-emp/";
			type = Http.HTTP_TYPE.get;
		}
	}

	@SuppressWarnings("serial")
	public static class LoadCommandContacts extends PubURL {
		public LoadCommandContacts() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/contact/queryContactList";
			type = Http.HTTP_TYPE.get;
		}
	}

	@SuppressWarnings("serial")
	public static class SubscribeInfo extends PubURL {
		public SubscribeInfo() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/myself/subscribe";
			type = Http.HTTP_TYPE.post;
		}
	}

	@SuppressWarnings("serial")
	public static class WithdrawMessage extends PubURL {
		public WithdrawMessage() {
			// The only endpoint here built on getMchlHost instead of getAppHost, so it follows the
			// mchl_host_key setting.
			url = AppContext.getInstance().getMchlHost() + "/api/msgWithdraw";
			type = Http.HTTP_TYPE.post;
		}
	}

	@SuppressWarnings("serial")
	public static class LoadContacts extends PubURL {
		/**
		 * lastTime is concatenated without encoding, and a null argument turns into the text null,
		 * giving ...?lastTime=null.
		 */
		public LoadContacts(String lastTime) {
			url = AppContext.getInstance().getAppHost() + "/api/v1/org/alterantEmployeeList?lastTime=" + lastTime;
			type = Http.HTTP_TYPE.get;
		}
		/**
		 * The no-argument form sends the fixed query p=0&s=10000 and no time filter.
		 */
		public LoadContacts() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/org/employee-on-list/?p=0&s=10000";
			type = Http.HTTP_TYPE.get;
		}
	}

	@SuppressWarnings("serial")
	public static class GetUserInfo extends PubURL {
		public GetUserInfo() {
			// The token here is the same Util.getDevId value that CheckDeviceStatus and LogOut
			// send. from and key come from preference-backed getters, so after clearHost a newly
			// built instance carries their defaults. login and modules start as null.
			url = AppContext.getInstance().getAppHost() + "/api/v1/device/register";
			type = Http.HTTP_TYPE.post;
			param.put("from", AppContext.getInstance().getFromSys());
			param.put("key", AppContext.getInstance().getAppKey());
			param.put("login", null);
			param.put("phone", Util.getPhone(AppContext.getInstance()));
			param.put("plat", "android");
			param.put("tname", Build.MODEL);
			param.put("token", Util.getDevId(AppContext.getInstance()));
			param.put("ver", Util.getSoftVersion());
			param.put("vtype", PubConstant.BUILD_VERSION_TYPE);
			param.put("modules", null);
		}
	}

	@SuppressWarnings("serial")
	public static class CheckDeviceStatus extends PubURL {
		public CheckDeviceStatus() {
			// Sends the same key and token pair that GetUserInfo registers, and nothing else.
			url = AppContext.getInstance().getAppHost() + "/api/v1/device/check-device";
			type = Http.HTTP_TYPE.post;
			param.put("key", AppContext.getInstance().getAppKey());
			param.put("token", Util.getDevId(AppContext.getInstance()));
		}
	}

	@SuppressWarnings("serial")
	public static class CheckUpdate extends PubURL {
		public CheckUpdate() {
			// Sends the same plat, ver and vtype values as GetUserInfo, but no device id.
			url = AppContext.getInstance().getAppHost() + "/api/v1/device/check-version";
			type = Http.HTTP_TYPE.post;
			param.put("key", AppContext.getInstance().getAppKey());
			param.put("plat", "android");
			param.put("ver", Util.getSoftVersion());
			param.put("vtype", PubConstant.BUILD_VERSION_TYPE);
		}
	}

	@SuppressWarnings("serial")
	public static class LogOut extends PubURL {
		public LogOut() {
			// Identifies the device by its token alone; no app key is sent.
			url = AppContext.getInstance().getAppHost() + "/api/v1/device/logout";
			type = Http.HTTP_TYPE.post;
			param.put("token", Util.getDevId(AppContext.getInstance()));
			param.put("plat", "android");
		}
	}

	@SuppressWarnings("serial")
	public static class UpdatePwd extends PubURL {
		public UpdatePwd() {
			// Both old and new are keys with null values when the object is constructed.
			url = AppContext.getInstance().getAppHost() + "/api/v1/emp/update-pwd";
			type = Http.HTTP_TYPE.post;
			param.put("old", null);
			param.put("new", null);
		}
	}

	@SuppressWarnings("serial")
	public static class GetServiceType extends PubURL {
		public GetServiceType() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/serviceRecord/list";
			type = Http.HTTP_TYPE.get;
		}
	}

	@SuppressWarnings("serial")
	public static class SaveServiceRecord extends PubURL {
		public SaveServiceRecord() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/serviceRecord/save";
			type = Http.HTTP_TYPE.post;
		}
	}

	@SuppressWarnings("serial")
	public static class AssessService extends PubURL {
		public AssessService() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/serviceRecord/update";
			type = Http.HTTP_TYPE.post;
		}
	}

	@SuppressWarnings("serial")
	public static class RepairMachineService extends PubURL {
		public RepairMachineService() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/hcCommon/getRepairUrl";
			type = Http.HTTP_TYPE.get;
		}
	}

	@SuppressWarnings("serial")
	public static class GetUserType extends PubURL {
		public GetUserType() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/doctionary/dic";
			type = Http.HTTP_TYPE.post;
			param.put("key", null);
			param.put("prefix", null);
		}
	}

	@SuppressWarnings("serial")
	public static class RegisterUser extends PubURL {
		public RegisterUser() {
			// All eight keys are null when the object is constructed.
			url = AppContext.getInstance().getAppHost() + "/api/v1/phone/user/register";
			type = Http.HTTP_TYPE.post;
			param.put("phoneNo", null);
			param.put("code", null);
			param.put("password", null);
			param.put("cardId", null);
			param.put("email", null);
			param.put("userType", null);
			param.put("userName", null);
			param.put("companyName", null);
		}
	}

	@SuppressWarnings("serial")
	public static class CheckToken extends PubURL {
		public CheckToken() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/crm/tokenLockInfo";
			type = Http.HTTP_TYPE.post;
			// loginName and token are null keys; the token is not filled from the device id here.
			param.put("loginName", null);
			param.put("token", null);
		}
	}


	@SuppressWarnings("serial")
	public static class GetTopDepartment extends PubURL {
		public GetTopDepartment() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/org/org/0";
			type = Http.HTTP_TYPE.get;
		}
	}

	@SuppressWarnings("serial")
	public static class CollectCommContact extends PubURL {
		public CollectCommContact() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/contact/setfrequentlyContact";
			type = Http.HTTP_TYPE.post;
		}
	}

	@SuppressWarnings("serial")
	public static class OpinionSys extends PubURL {
		public OpinionSys() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/opinion/sys";
			type = Http.HTTP_TYPE.get;
		}
	}

	@SuppressWarnings("serial")
	public static class LoadSoftInfo extends PubURL {
		public LoadSoftInfo() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/app/info";
			type = Http.HTTP_TYPE.post;
			param.put("key", AppContext.getInstance().getAppKey());
		}
	}

	@SuppressWarnings("serial")
	public static class ChangeUsers extends PubURL {
		public ChangeUsers() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/phone/user/pc/update";
			type = Http.HTTP_TYPE.post;
			param.put("cardId", null);
			param.put("email", null);
			param.put("userType", null);
		}
	}

	@SuppressWarnings("serial")
	public static class SendMessageCode extends PubURL {
		public SendMessageCode() {
			// The URL ends with ?, so any query text appended after construction begins directly
			// with key=value pairs. ResetCode and ChangeNumber use the same form.
			url = AppContext.getInstance().getAppHost() + "/api/v1/phone/user/checkPhoneCode?";
			type = Http.HTTP_TYPE.get;
		}
	}

	@SuppressWarnings("serial")
	public static class ResetPassWord extends PubURL {
		public ResetPassWord() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/phone/user/reset/password";
			type = Http.HTTP_TYPE.post;
			param.put("phoneNo", null);
			param.put("code", null);
			param.put("password", null);
		}
	}

	@SuppressWarnings("serial")
	public static class ResetCode extends PubURL {
		public ResetCode() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/phone/user/reset/code?";
			type = Http.HTTP_TYPE.get;
		}
	}

	@SuppressWarnings("serial")
	public static class ChangeNumber extends PubURL {
		public ChangeNumber() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/phone/user/reset/phoneNo?";
			type = Http.HTTP_TYPE.get;
		}
	}

	@SuppressWarnings("serial")
	public static class UpdateEmpInfo extends PubURL {
		public UpdateEmpInfo() {
			url = AppContext.getInstance().getAppHost() + "/api/v1/phone/user/update";
			type = Http.HTTP_TYPE.post;
			param.put("cardId", null);
			param.put("email", null);
			param.put("userType", null);
			param.put("userName", null);
			param.put("companyName", null);
			param.put("imageAddress", null);
		}
	}

	@SuppressWarnings("serial")
	public static class GetWorkFuncsInfo extends PubURL {
		public GetWorkFuncsInfo() {
			// plat is the only parameter and is always android.
			url = AppContext.getInstance().getAppHost() + "/api/v1/workspace/function";
			type = Http.HTTP_TYPE.post;
			param.put("plat", "android");
		}
	}


	@SuppressWarnings("serial")
	public static class SearchEmp extends PubURL {
		public SearchEmp() {
			// POST whose only key is name, null when the object is constructed.
			url = AppContext.getInstance().getAppHost() + "/api/v1/org/employee-on/like";
			type = Http.HTTP_TYPE.post;
			param.put("name", null);
		}
	}
}
