/*
 * Starts the local HTTPS gateway server and builds a sign source from shown and hidden name/value
 * pairs. It signs and verifies that source, then posts source and sign as form fields and prints
 * the echoed answer.
 */
package com.eldaza.gateway.api;

import java.util.ArrayList;
import java.util.HashMap;

import com.eldaza.gateway.stub.GatewayServer;
import com.sun.net.httpserver.HttpsServer;

/**
 * @描述 样例：启动网关替身，生成签名原文、签名、验签，再把原文和签名提交给网关
 */
public class Example {
	public static void main(String[] args) throws Exception {
		HttpsServer server = GatewayServer.start(0, APIConstance.rootPath + "gateway.p12", "123456");
		
		ArrayList<String[]> display = new ArrayList<String[]>();
		display.add(new String[] {"商户号", "M0001"});
		display.add(new String[] {"金额", "100.00"});
		ArrayList<String[]> hidden = new ArrayList<String[]>();
		hidden.add(new String[] {"订单号", "A&B 1"});
		// Display pairs become the D element and hidden pairs the E element of the XML source,
		// each key XML-escaped with ':' appended, as KeyStoreUtilTest asserts.
		String source = KeyStoreUtil.getSignSourceValue(display, hidden);
		String sign = KeyStoreUtil.signData(source);
		System.out.println("签名原文：" + source);
		System.out.println("签名：" + sign);
		// 0 means the signature verified.
		System.out.println("验签结果：" + KeyStoreUtil.verifySignData(source, sign));
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("source", source);
		params.put("sign", sign);
		System.out.println("网关应答：\n" + APIConnection.execute("https://127.0.0.1:" + server.getAddress().getPort() + "/", params));
		server.stop(0);
	}
}
