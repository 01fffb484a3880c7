/*
 * Serves HTTPS on loopback using the key store's key. Each POST body is read as GBK and split at
 * '&', each value is URL-decoded twice, and the pairs are echoed as GBK name=value lines.
 */
package com.eldaza.gateway.stub;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * @描述 替身（stand-in）：支付网关，无法在本地获得真实网关，用于测试和样例
 * 本地回环 HTTPS 服务，按 GBK 读取 POST 表单，每个值 URL 解码两次，以 GBK 逐行返回 key=value
 * 命令行：java com.eldaza.gateway.stub.GatewayServer 端口 PKCS12秘钥库 密码
 */
public class GatewayServer {
	
	/**
	 * 启动网关替身
	 * @param port 端口，0 为任选空闲端口
	 * @param keyStorePath 服务器私钥和证书（PKCS#12）
	 * @param password 秘钥库密码
	 */
	public static HttpsServer start(int port, String keyStorePath, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream is = new FileInputStream(keyStorePath)) {
			ks.load(is, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);
		
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", exchange -> {
			StringBuilder answer = new StringBuilder();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), "GBK").split("&")) {
				int eq = pair.indexOf('=');
				answer.append(pair, 0, eq + 1)
						.append(URLDecoder.decode(URLDecoder.decode(pair.substring(eq + 1), "GBK"), "GBK")).append("\n");
			}
			byte[] body = answer.toString().getBytes("GBK");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
	
	public static void main(String[] args) throws Exception {
		HttpsServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("网关替身已启动：https://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
