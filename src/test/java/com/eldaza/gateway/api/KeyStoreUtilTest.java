/*
 * Checks KeyStoreUtil's XML sign source and its sign-and-verify round trip. It also checks the
 * negative code verifySignData gives for each kind of bad input, and reading the gateway
 * certificate by the alias named in gateway.properties.
 */
package com.eldaza.gateway.api;

import static org.junit.Assert.assertEquals;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.Test;

import com.koalii.svs.SvsSign;

public class KeyStoreUtilTest {
	
	/** 用样例文件中另一个私钥签名 */
	private static String signWith(String p12, String text) throws Exception {
		SvsSign svsSign = new SvsSign();
		svsSign.initSignCertAndKey(APIConstance.rootPath + p12, "123456");
		return svsSign.pkcs7SignData(text.getBytes("GBK"));
	}
	
	@Test
	public void signsAndVerifiesSignSource() {
		ArrayList<String[]> display = new ArrayList<String[]>();
		display.add(new String[] {"金额&<>", "100'\""});
		ArrayList<String[]> hidden = new ArrayList<String[]>();
		hidden.add(new String[] {"订单'\"", "A<1>&2"});
		String source = KeyStoreUtil.getSignSourceValue(display, hidden);
		// Each of & < > ' " becomes an entity in both keys and values, keys gain ':', display
		// pairs sit under D and hidden pairs under E.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><T><D><M><k>金额&amp;&lt;&gt;:</k><v>100&apos;&quot;</v></M></D>"
				+ "<E><M><k>订单&apos;&quot;:</k><v>A&lt;1&gt;&amp;2</v></M></E></T>", source);
		assertEquals(0, KeyStoreUtil.verifySignData(source, KeyStoreUtil.signData(source)));
	}
	
	@Test
	public void verifyErrorCodes() throws Exception {
		String text = "<T>订单</T>";
		String sign = KeyStoreUtil.signData(text);
		// -1: the text passed differs from the text the signature carries.
		assertEquals(-1, KeyStoreUtil.verifySignData("<T>退单</T>", sign));
		// -2 to -4 come from signatures made with the self-signed, expired and merchant key
		// stores.
		assertEquals(-2, KeyStoreUtil.verifySignData(text, signWith("selfsigned.p12", text)));
		assertEquals(-3, KeyStoreUtil.verifySignData(text, signWith("expired.p12", text)));
		assertEquals(-4, KeyStoreUtil.verifySignData(text, signWith("merchant.p12", text)));
		// 原地改写签名中携带的原文，长度不变
		String der = new String(Base64.getDecoder().decode(sign), "ISO-8859-1");
		String changed = der.replace(new String(text.getBytes("GBK"), "ISO-8859-1"),
				new String("<T>退单</T>".getBytes("GBK"), "ISO-8859-1"));
		assertEquals(-5, KeyStoreUtil.verifySignData("<T>退单</T>",
				Base64.getEncoder().encodeToString(changed.getBytes("ISO-8859-1"))));
		// A string that is not Base64 gives -6.
		assertEquals(-6, KeyStoreUtil.verifySignData(text, "不是签名"));
	}
	
	@Test
	public void readsGatewayCertificateFromKeyStore() throws Exception {
		X509Certificate cert = (X509Certificate) KeyStoreUtil.getCertificate(APIConstance.getConfig("serverSignKeyAlias"));
		// getName returns the RFC 2253 form, which has no space after the comma.
		assertEquals("CN=localhost,O=Sample Gateway", cert.getSubjectX500Principal().getName());
	}
}
