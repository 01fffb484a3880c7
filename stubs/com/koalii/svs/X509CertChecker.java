/*
 * Reads X.509 certificate files; checks cert's issuer name and signature against ca, ignoring
 * dates.
 */
package com.koalii.svs;

import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * @描述 替身（stand-in）：商用签名库 com.koalii.svs 的证书链检查，仅含本库调用的方法
 */
public class X509CertChecker {
	
	/**
	 * 读取证书文件（DER 或 PEM）
	 */
	public static X509Certificate parseX509Cert(String path) throws Exception {
		try (FileInputStream is = new FileInputStream(path)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
		}
	}
	
	/**
	 * 验证 cert 由 ca 签发，不检查有效期
	 * @return 0--通过 -1--参数错误 600--无法匹配上级证书 900--用户证书的签名错误
	 */
	public static int checkCertNotCheckTime(X509Certificate ca, X509Certificate cert) {
		if (ca == null || cert == null) {
			return -1;
		}
		if (!cert.getIssuerX500Principal().equals(ca.getSubjectX500Principal())) {
			return 600;
		}
		try {
			cert.verify(ca.getPublicKey());
			return 0;
		} catch (Exception ex) {
			return 900;
		}
	}
}
