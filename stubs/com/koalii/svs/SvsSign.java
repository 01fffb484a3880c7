/*
 * Loads the key and certificate under the key store's first alias, then makes attached
 * SHA256withRSA PKCS#7 SignedData carrying that certificate, Base64-encoded.
 */
package com.koalii.svs;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;

/**
 * @描述 替身（stand-in）：商用签名库 com.koalii.svs 的签名类，仅含本库调用的方法，PKCS#7 由 BouncyCastle 完成
 */
public class SvsSign {
	private PrivateKey key;
	private X509Certificate cert;
	
	/**
	 * 从 PKCS#12 文件加载签名私钥和证书
	 */
	public void initSignCertAndKey(String pfxPath, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream is = new FileInputStream(pfxPath)) {
			ks.load(is, password.toCharArray());
		}
		String alias = ks.aliases().nextElement();
		key = (PrivateKey) ks.getKey(alias, password.toCharArray());
		cert = (X509Certificate) ks.getCertificate(alias);
	}
	
	/**
	 * @return 携带原文和签名证书的 PKCS#7 SignedData 的 base64
	 */
	public String pkcs7SignData(byte[] data) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert));
		gen.addCertificate(new JcaX509CertificateHolder(cert));
		return Base64.getEncoder().encodeToString(gen.generate(new CMSProcessableByteArray(data), true).getEncoded());
	}
}
