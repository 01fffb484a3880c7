/*
 * Signs outgoing text as PKCS#7 with the merchant certificate and checks incoming PKCS#7
 * signatures, using a JKS store loaded once from the configured file and cached. verifySignData
 * runs its checks in order: embedded content, trust chain, expiry, match against the locally
 * stored server certificate, then the signature itself. It stops at the first failure and returns
 * a distinct negative code. getSignSourceValue builds the escaped XML text that is meant to be
 * signed.
 */
package com.eldaza.gateway.api;

import com.koalii.svs.SvsHelper;
import com.koalii.svs.SvsSign;
import com.koalii.svs.SvsVerify;
import com.koalii.svs.X509CertChecker;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * @描述 密钥工类
 * 验证服务器签名和发送请求时用到
 */
public class KeyStoreUtil {
	/**
	 * Loaded on the first getKeyStore call and reused afterwards; later config changes are not
	 * picked up.
	 */
	private static volatile KeyStore keyStore;
	
	/**
	 * 取得系统秘钥库
	 * @return 系统秘钥库
	 * @throws Exception 
	 */
	public static KeyStore getKeyStore() throws Exception {
		if (keyStore == null) {
			KeyStore ks = KeyStore.getInstance("JKS");
			// The path is rootPath plus the configured file name; try-with-resources closes the
			// stream even if load throws, and in that case keyStore stays null.
			try (FileInputStream is = new FileInputStream(APIConstance.rootPath + APIConstance.getConfig("serverPubKeyFile"))) {
				ks.load(is, APIConstance.getConfig("serverPubKeyPwd").toCharArray());
			}
			keyStore = ks;
		}
		return keyStore;
	}
	
	/**
	 * 根据字串从keystore文件中得到交易中心的证书
	 */
	public static Certificate getCertificate(String alias) throws Exception {
		// KeyStore.getCertificate returns null for an unknown alias, which makes the comparison in
		// verifySignData throw and return -6.
		return getKeyStore().getCertificate(alias);
	}
	
	/**
	 * 对数据进行签名
	 * @param oriData 签名前原文
	 * @return 签名后密文
	 */
	public static String signData(String oriData) {
		Trace.info("签名前原文：" + oriData);
		
		String signData = null;
		try {
			SvsSign svsSign = new SvsSign();
			svsSign.initSignCertAndKey(APIConstance.rootPath + APIConstance.getConfig("merCertFile"),
					APIConstance.getConfig("merCertPwd"));
			// The text is signed as GBK bytes, matching the GBK decoding used when verifying at
			// the embedded-content step.
			signData = svsSign.pkcs7SignData(oriData.getBytes("GBK"));
		} catch (Exception ex) {
			Trace.error("签名过程发生异常", ex);
			// A null return means signing failed, so callers must check for it before sending.
			return null;
		}
		Trace.info("签名后密文：" + signData);
		return signData;
	}
	
	/**
	 * 对接收到的响应密文进行数据的验签
	 * @param origData 签名前原文
	 * @param signData 签名后密文
	 * @return 验签结果
	 */
	public static int verifySignData(String origData, String signData) {
		// Returns 0 on success; -1 content mismatch, -2 chain failure, -3 expired, -4 signer not
		// the local certificate, -5 signature check failed, -6 any exception.
		try {
			byte[] oriDataByte = SvsHelper.getOriData(signData);
			String oriString = new String(oriDataByte, "GBK");
			// A null origData throws here and ends as -6.
			if (!origData.equals(oriString)) {
				Trace.error("1验签不正确，数据被篡改");
				return -1;
			}
			Trace.info("1签名数据正确");
			
			// 取签发者证书
			X509Certificate[] certs = SvsHelper.getCerts(signData);
			// 取CA证书
			X509Certificate CACert = X509CertChecker.parseX509Cert(APIConstance.rootPath + APIConstance.getConfig("signCACert"));
			// 验证签发者证书
			int vet = X509CertChecker.checkCertNotCheckTime(CACert, certs[0]);
			if (vet == -1) {
				Trace.error("2验签失败，参数错误");
				return -2;
			}
			// 验证成功
			if (vet == 0) {
				Trace.info("2证书信任链验证通过");
				
				// 获取当前时间
				Calendar calendar = Calendar.getInstance();
				Date date = calendar.getTime();
				try {
					// Only expiry is caught here; a not-yet-valid certificate throws a different
					// exception and ends as -6.
					certs[0].checkValidity(date);
				} catch (CertificateExpiredException ex) {
					// 签名证书已经过期
					Trace.error("3证书过期", ex);
					return -3;
				}
				Trace.info("3证书在有效期内");
				
				// 验证证书，与本地证书比对，确认签名数据中所用证书的正确性
				Certificate certificate = getCertificate(APIConstance.getConfig("serverSignKeyAlias"));
				boolean verifyPass = false;
				// Passes if any certificate carried in the signature equals the stored one, not
				// only certs[0].
				for (int i = 0; i < certs.length; i++) {
					Certificate cert = certs[i];
					if (certificate.equals(cert)) {
						// 证书验证通过
						verifyPass = true;
						break;
					}
				}
				if (!verifyPass) {
					Trace.error("4签名证书不正确");
					return -4;
				}
				Trace.info("4签名证书正确");
				
				// 验签
				SvsVerify svsVerify = new SvsVerify();
				int code = svsVerify.verifyPkcs7Sign(null, signData);
				// Only code 0 counts as success; -1, 1 and every other code all map to -5.
				switch (code) {
					case -1:
						Trace.error("5验签参数错误");
						return -5;
					case 0:
						Trace.info("5验签成功");
						return 0;
					case 1:
						Trace.error("5验签参数失败");
						return -5;
					default:
						Trace.error("5验签失败，其他错误");
						return -5;
				}
			} else if (vet == 600) {
				Trace.error("2无效的证书链(无法匹配上级证书)");
				return -2;
			} else if (vet == 900) {
				Trace.error("2无效的证书链(用户证书的签名错误)");
				return -2;
			} else if (vet == 1000) {
				Trace.error("2签发者证书的签名错误");
				return -2;
			} else {
				Trace.error("2证书信任链验证错误");
				return -2;
			}
		} catch (Exception ex) {
			Trace.error("6验签过程发生异常", ex);
			return -6;
		}
	}
	
	/**
	 * 取得要签名的数据源
	 * @param sourceFieldDisplay 可见域签名信息
	 * @param sourceFieldHidden 隐藏域签名信息
	 * @return 数据源签名xml
	 */
	public static String getSignSourceValue(ArrayList<String[]> sourceFieldDisplay, ArrayList<String[]> sourceFieldHidden) {
		// For example, display [["stkCode","SMOW6964"]] with an empty hidden list gives the XML
		// header, then <T><D><M><k>stkCode:</k><v>SMOW6964</v></M></D><E></E></T>. Each array
		// needs at least two entries: index 0 is the key and index 1 is the value.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<T>");
		
		// 可见域开始
		buffer.append("<D>");
		// 样例
		// <M>
		// <k>stkCode:</k>
		// <v>SMOW6964</v>
		// </M>
		for (int i = 0; i < sourceFieldDisplay.size(); i++) {
			buffer.append("<M>");
			// The colon is added after escaping, so it follows the key inside <k>.
			buffer.append("<k>").append(changeSpecialChsForGetOriginData(sourceFieldDisplay.get(i)[0])).append(":").append("</k>");
			buffer.append("<v>").append(changeSpecialChsForGetOriginData(sourceFieldDisplay.get(i)[1])).append("</v>");
			buffer.append("</M>");
		}
		buffer.append("</D>");
		// 可见域结束
		
		// 隐藏域开始
		buffer.append("<E>");
		// 样例
		// <M>
		// <k>stkCode:</k>
		// <v>SMOW6964</v>
		// </M>
		for (int i = 0; i < sourceFieldHidden.size(); i++) {
			buffer.append("<M>");
			buffer.append("<k>").append(changeSpecialChsForGetOriginData(sourceFieldHidden.get(i)[0])).append(":").append("</k>");
			buffer.append("<v>").append(changeSpecialChsForGetOriginData(sourceFieldHidden.get(i)[1])).append("</v>");
			buffer.append("</M>");
		}
		buffer.append("</E>");
		// 隐藏域结束
		
		buffer.append("</T>");
		
		return buffer.toString();
	}
	
	/**
	 * 对数据中特殊字符进行转义
	 * @param sourceValue 字符串
	 * @return 转义后的字符串
	 */
	private static String changeSpecialChsForGetOriginData(String sourceValue) {
		if (sourceValue == null) {
			// A null value is passed back as-is, so append writes the text "null" into the XML.
			return sourceValue;
		}
		// "&" must be replaced first; otherwise the entities added by the later lines would be
		// escaped again, turning "<" into "&amp;lt;" instead of "&lt;".
		sourceValue = sourceValue.replaceAll("&", "&amp;");
		sourceValue = sourceValue.replaceAll("<", "&lt;");
		sourceValue = sourceValue.replaceAll(">", "&gt;");
		sourceValue = sourceValue.replaceAll("'", "&apos;");
		sourceValue = sourceValue.replaceAll("\"", "&quot;");
		return sourceValue;
	}
}
