/*
 * Parses Base64 PKCS#7 SignedData with BouncyCastle, returning its embedded content, or its
 * certificates with the first signer's placed first.
 */
package com.koalii.svs;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;

/**
 * @描述 替身（stand-in）：商用签名库 com.koalii.svs 的 PKCS#7 解析工具，仅含本库调用的方法，由 BouncyCastle 完成
 */
public class SvsHelper {
	
	static CMSSignedData parse(String sign) throws Exception {
		return new CMSSignedData(Base64.getDecoder().decode(sign));
	}
	
	/**
	 * @return 签名中携带的原文
	 */
	public static byte[] getOriData(String sign) throws Exception {
		return (byte[]) parse(sign).getSignedContent().getContent();
	}
	
	/**
	 * @return 签名中携带的证书，签名者的证书在首位
	 */
	public static X509Certificate[] getCerts(String sign) throws Exception {
		CMSSignedData signedData = parse(sign);
		SignerId signer = signedData.getSignerInfos().getSigners().iterator().next().getSID();
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
			certs.add(signer.match(holder) ? 0 : certs.size(), new JcaX509CertificateConverter().getCertificate(holder));
		}
		return certs.toArray(new X509Certificate[0]);
	}
}
