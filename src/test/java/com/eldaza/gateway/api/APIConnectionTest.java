/*
 * For each call, starts a local HTTPS echo server on a free port with a PKCS#12 key store under
 * rootPath, posts a form through APIConnection.execute, and stops the server even if the call
 * throws.
 */
package com.eldaza.gateway.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

import com.eldaza.gateway.stub.GatewayServer;
import com.sun.net.httpserver.HttpsServer;

public class APIConnectionTest {
	
	/** 启动网关替身，用 execute 提交表单 */
	private static String postTo(String serverKey, HashMap<String, String> params) throws Exception {
		HttpsServer server = GatewayServer.start(0, APIConstance.rootPath + serverKey, "123456");
		try {
			return APIConnection.execute("https://127.0.0.1:" + server.getAddress().getPort() + "/", params);
		} finally {
			server.stop(0);
		}
	}
	
	@Test
	public void postsFormToGateway() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		// The server URL-decodes each value twice before echoing name=value, so '&', '=', '%' and
		// '+' must come through the client's form encoding intact.
		params.put("name", "张三 & 李四=好 100%+1");
		String answer = postTo("gateway.p12", params);
		assertEquals("name=张三 & 李四=好 100%+1\n", answer);
	}
	
	@Test
	public void refusesUntrustedGateway() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", "张三");
		// execute must give null, not throw, when the server presents the self-signed key store.
		assertNull(postTo("selfsigned.p12", params));
	}
}
