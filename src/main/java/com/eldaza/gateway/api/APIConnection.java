/*
 * Sends a form-encoded POST in the GBK charset and returns the GBK-decoded response body, or null
 * when the status is not 200 or anything fails. The body is built as key=value pairs joined by
 * "&". For HTTPS URLs the "checkSSL" and "checkHost" config values pick a socket factory and
 * hostname verifier. Both are built on first use and cached in static fields, so the values seen
 * on the first HTTPS call apply to every later call. Errors are logged through Trace and never
 * thrown from the request stage.
 */
package com.eldaza.gateway.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * @描述 接口连接工类
 */
public class APIConnection {
	/**
	 * Stays null until an HTTPS request sees checkSSL set to yes or no; after that it is reused
	 * without rereading the config.
	 */
	private static volatile SSLContext sslContext;
	/**
	 * Cached the same way as sslContext, keyed only on the first checkHost value seen.
	 */
	private static HostnameVerifier hostnameVerifier;
	
	/**
	 * 开启连接
	 * @param reqURL 请求地址
	 * @param reqParams 请求参数
	 * @return 响应报文
	 */
	public static String execute(String reqURL, HashMap<String, String> reqParams) {
		// Puts "&" only between pairs, so {a=1, b=2} gives "a=1&b=2"; pair order follows HashMap
		// iteration, not insertion.
		boolean firstParam = true;
		
		StringBuffer reqDataBuf = new StringBuffer();
		try {
			for (Map.Entry<String, String> param : reqParams.entrySet()) {
				if (firstParam) {
					firstParam = false;
				} else {
					reqDataBuf.append("&");
				}
				// Keys are appended raw and values are encoded twice, so a space becomes "+" and
				// then "%2B".
				reqDataBuf.append(param.getKey()).append("=")
						.append(URLEncoder.encode(URLEncoder.encode(param.getValue(), "GBK"), "GBK"));
			}
		} catch (UnsupportedEncodingException ex) {
			// If encoding fails partway, the pairs already appended are still sent.
			Trace.error(ex);
		}
		String reqData = reqDataBuf.toString();
		
		Trace.info("请求地址:" + reqURL);
		Trace.info("请求报文:" + reqData);
		
		// 发送请求
		String respData = null;
		HttpURLConnection urlCon = null;
		try {
			URL url = new URL(reqURL);
			urlCon = (HttpURLConnection) url.openConnection();
			// 设置SSLSocketFactory
			if (urlCon instanceof HttpsURLConnection) {
				// Any value other than yes or no leaves the connection's default socket factory in
				// place.
				String checkSSL = APIConstance.getConfig("checkSSL");
				if ("yes".equalsIgnoreCase(checkSSL) || "no".equalsIgnoreCase(checkSSL)) {
					if (sslContext == null) {
						// If this throws, the outer catch logs it and null is returned; sslContext
						// stays null, so the next call tries again.
						initSSLContext(checkSSL);
					}
					((HttpsURLConnection) urlCon).setSSLSocketFactory(sslContext.getSocketFactory());
				}
				// 设置HostnameVerifier
				String checkHost = APIConstance.getConfig("checkHost");
				if ("yes".equalsIgnoreCase(checkHost) || "no".equalsIgnoreCase(checkHost)) {
					if (hostnameVerifier == null) {
						initHostnameVerifier(checkHost);
					}
					((HttpsURLConnection) urlCon).setHostnameVerifier(hostnameVerifier);
				}
			}
			urlCon.setUseCaches(false);
			urlCon.setRequestMethod("POST");
			urlCon.setDoInput(true);
			urlCon.setDoOutput(true);
			urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=gbk");
			urlCon.setRequestProperty("User-Agent", "AppClient");
			
			OutputStream out = urlCon.getOutputStream();
			out.write(reqData.getBytes("GBK"));
			out.flush();
			out.close();
			
			// Only a 200 response is read; any other status leaves respData null without reading
			// the body.
			if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = urlCon.getInputStream();
				ByteArrayOutputStream respStream = new ByteArrayOutputStream();
				// The whole body is buffered before decoding, so a GBK character split across two
				// 1024-byte reads still decodes correctly.
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = in.read(buffer)) != -1) {
					respStream.write(buffer, 0, len);
				}
				in.close();
				respStream.flush();
				respData = respStream.toString("GBK");
				respStream.close();
			}
		} catch (Exception ex) {
			// Network, TLS and I/O failures all end here, so callers see null in every failure
			// case and cannot tell them apart.
			Trace.error(ex);
		} finally {
			if (urlCon != null) {
				// Runs on success and on failure, so the connection is released on both paths.
				urlCon.disconnect();
			}
		}
		Trace.info("响应报文:" + respData);
		return respData;
	}
	
	/**
	 * 创建SSLContext对象
	 * @param checkSSL 验证服务器证书 yes--本地 no--不验证
	 * @throws Exception 
	 */
	private static void initSSLContext(String checkSSL) throws Exception {
		// 提供管理服务器证书的方式
		TrustManager[] tm = null;
		// SSL客户端使用本地证书验证服务器证书
		if ("yes".equalsIgnoreCase(checkSSL)) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Trust anchors come from the JKS store loaded by KeyStoreUtil, not from the JVM's
			// default trust store.
			tmf.init(KeyStoreUtil.getKeyStore());
			tm = tmf.getTrustManagers();
		}
		// SSL客户端不验证服务器证书
		else if ("no".equalsIgnoreCase(checkSSL)) {
			tm = new TrustManager[] {
				new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}
					
					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					}
					
					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					}
				}
			};
		}
		// If tm is still null, SSLContext.init falls back to the installed default trust managers.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tm, new SecureRandom());
		// The field is set only after init succeeds, so a failure leaves it null and the next
		// request retries.
		sslContext = context;
	}
	
	/**
	 * 初始化HostnameVerifier对象
	 * @param checkHost 是否验证主机
	 */
	private static void initHostnameVerifier(String checkHost) {
		if ("yes".equalsIgnoreCase(checkHost)) {
			hostnameVerifier = new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					if (!hostname.equals(session.getPeerHost())) {
						Trace.warn("URL host：" + hostname + "与SSLSession host：" + session.getPeerHost() + "不一致");
					}
					// The warning is logging only; the accept or reject decision comes from the
					// JVM's default verifier.
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			};
		}
		// 忽略URL与实际连接主机不一致
		else if ("no".equalsIgnoreCase(checkHost)) {
			hostnameVerifier = new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};
		}
	}
}
