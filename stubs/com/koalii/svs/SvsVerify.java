/*
 * Checks the first signer against its embedded certificate, ignoring oriData; unparsable input
 * gives -1.
 */
package com.koalii.svs;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * @描述 替身（stand-in）：商用签名库 com.koalii.svs 的验签类，仅含本库调用的方法，由 BouncyCastle 完成
 */
public class SvsVerify {
	
	/**
	 * 用签名中携带的证书验证 PKCS#7 签名
	 * @param oriData 原文，本替身只用签名中携带的原文（库中总传 null）
	 * @return 0--验签成功 1--验签失败 -1--参数错误
	 */
	public int verifyPkcs7Sign(byte[] oriData, String sign) {
		SignerInformation signer;
		X509CertificateHolder cert;
		try {
			CMSSignedData signedData = SvsHelper.parse(sign);
			signer = signedData.getSignerInfos().getSigners().iterator().next();
			cert = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
		} catch (Exception ex) {
			return -1;
		}
		try {
			return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)) ? 0 : 1;
		} catch (Exception ex) {
			return 1;
		}
	}
}
