package com.tencent.ysdk.module.user;

/** Stand-in for YSDK's login record. */
public class UserLoginRet {
	public int ret;
	public int flag;
	public int platform;
	public String open_id = "";
	public String pf = "";
	public String pf_key = "";
	public String msg = "";
	public String pay_token = "";
	public String access_token = "";

	public String getPayToken() {
		return pay_token;
	}

	public String getAccessToken() {
		return access_token;
	}
}
