package com.obrenor.cvm;

import com.obrenor.cert.X509CRL;
import com.obrenor.util.LdapUtils;
import com.obrenor.util.RegexUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 本线程完成下载CRL的工作。
 */
class CRLDownloadThread extends Thread {
	/**
     * 日志句柄
     */
    private static Log log = LogFactory.getLog("OBRENOR-CVM");
    /**
     * CRL上下文。
     */
    private CRLContext m_CRLContext = null;
    
    /**
     * 构造函数。
     * @param crlContext CRL上下文。
     */
    public CRLDownloadThread(CRLContext crlContext) {
        m_CRLContext = crlContext;
    }
    
    /**
     * 按照设置的间隔时间进行重试，直到重试完毕或者成功下载为止。
     * @return 下载到的有效CRL
     */
    private X509CRL downloadCRLInPolicy() {
        String alias = m_CRLContext.getCaAlias();
    	int[] policy = m_CRLContext.getRetryPolicy();
        int policyLength = policy.length;
        // Makes one more attempt than there are policy entries; for policy {5, 30} it tries, waits
        // 5 s, tries, waits 30 s, tries once more, then returns null.
        for (int ii = 0; ii <= policyLength; ii++) {
            log.debug("(" + alias + ")一共尝试" + (policyLength + 1) + "次，这是第" + (ii + 1) + "次下载。");
			
            X509CRL ret = downloadCRL();
            if (ret != null) {
                log.debug("(" + alias + ")下载CRL成功。");
                m_CRLContext.setX509CRL(ret);
                return ret;
            } else if (ii < policyLength) {
            	//挂起线程，指定时间后再尝试
                try {
                    log.debug("(" + alias + ")" + policy[ii] + "秒后会重新尝试下载。");
                    int time= policy[ii] * 1000;
                	Thread.currentThread().sleep(time);
                } catch (InterruptedException e) {
                    // An interrupted wait is only logged, so the next attempt runs earlier than
                    // the policy asks.
                    log.warn("(" + alias + ")CRL重试更新线程被中断，间隔时间为" + policy[ii] + "秒。异常:" + e.getMessage());
                }
            }    
        }
        return null;
    }

    /**
     * 定时挂起线程后继续尝试下载
     */
    @Override
    public void run() {
        String alias = m_CRLContext.getCaAlias();
        try{
        //如果设置了定时下载，则循环下载直到取消定时下载为止；之后再按重试策略下载一次。
        while(m_CRLContext.isTimingDownload()){
        	X509CRL crl = downloadCRLInPolicy();
            // A failed round has no extra pause, so the next round starts as soon as the last
            // retry fails.
            if (crl != null) {
            	//挂起线程，直到CRL的下次更新时间
            	Date date= new Date();
            	// Milliseconds until the CRL's next update; a next update one hour away gives
            	// 3,600,000.
            	long time = crl.getNextUpdate().getTime()-date.getTime();
                try {
                	log.debug("(" + alias + ")将于["+crl.getNextUpdate().toString()+"]再进行下载。");
                	Thread.currentThread().sleep(time);
                } catch (InterruptedException e) {
                	log.error("(" + alias + ")CRL更新线程被中断，间隔时间为" + time / 1000 + "秒。异常:" + e.getMessage());
                }
            }
            log.debug("本轮重试下载失败，进入下一轮重试下载。");
        }
        
        // Without timed download this is the only round; with it, this round runs once after
        // cancelTimingDownload.
        if(null==downloadCRLInPolicy()){
        	log.warn("(" + alias + ")经过多次尝试，均没能下载到有效的CRL！下载线程终止，等待下次激活。");     	
        }
        }finally{
        	// Resetting the status in finally lets getX509CRL start a new thread even if this run
        	// ends with an exception.
        	m_CRLContext.setDownloaded();
        }
    }

    /**
     * 从指定的Url中下载CRL。
     * @return 得到的有效CRL。
     */
    private X509CRL downloadCRL() {
        X509CRL x509CRL = null;
        String strCrlUrl = null;
        String alias=m_CRLContext.getCaAlias();
        //通过LDAP下载CRL
        if ((m_CRLContext.getCrlUrl() != null)&&(m_CRLContext.getCrlUrl().startsWith("ldap://"))) {
        	
         	strCrlUrl = m_CRLContext.getCrlUrl();
         	// The default attribute applies when the URL carries no @attribute suffix.
         	String crlAttrName = "certificateRevocationList;binary";
         	//地址形如 ldap://.../...@属性名 时，从中分离出属性名
         	if (RegexUtils.matches(m_CRLContext.getCrlUrl(), "^ldap://.*/.*@.+")) {
         		crlAttrName = RegexUtils.exceptMatches(strCrlUrl,"^ldap://.*/.*@");
         		strCrlUrl = RegexUtils.exceptMatches(strCrlUrl,"@"+crlAttrName);
         	}
             try {
                 byte[] crlBuf = LdapUtils.getEntryBinaryAttr(strCrlUrl, crlAttrName);
                 x509CRL = X509CRL.getInstance(crlBuf);
             } catch (Exception e) {
                	log.warn("(" + alias + ")从[" + strCrlUrl + "]下载CRL时发生异常：" + e.getMessage());
             }
         } else {
        	//常规的HTTP方式下载 CRL
         	strCrlUrl = m_CRLContext.getCrlUrl();
         	// A configured URL takes precedence; the URL from the user certificate is used only
         	// when none is configured.
         	if (strCrlUrl != null) {
             	log.debug("(" + alias + ")从指定的URL下载CRL。");
         	} else {
         		strCrlUrl   = m_CRLContext.getUserCrlUrl();
             	log.debug("(" + alias + ")从用户证书的URL地址。");
         	}
                try {
                    x509CRL = X509CRL.getInstanceFromURL(strCrlUrl);
                } catch (Exception e) {
                	log.warn("(" + alias + ")从[" + strCrlUrl + "]下载CRL时发生异常：" + e.getMessage());
                }
         }
         // A fetch or parse error was only logged above, so a null CRL here ends the attempt as a
         // failure.
         if(x509CRL == null) {
            return null;
         }
         
         //验证CRL - 是否由指定的CA颁发
         if((m_CRLContext.isNotCheckCRL() == false)&&(m_CRLContext.isCRLIssuedByLegalCA(x509CRL, m_CRLContext.getCaCert()) == false)) {
        	 	log.warn("(" + alias + ")从" + strCrlUrl + "下载到的CRL不是由指定的CA所颁发！");
            return null;
         }
         
         //验证CRL - 是否过期
         if(x509CRL.isOnValidPeriod() == false) {
        	 	log.warn("(" + alias + ")从" + strCrlUrl + "下载到的CRL已过期！ThisUpdate:" +
                    x509CRL.getThisUpdate() + ", NextUpdate:" + x509CRL.getNextUpdate());
            return null;
         }
    	 	log.debug("(" + alias + ")从" + strCrlUrl + "下载到了有效的CRL文件！");

         //保存文件
         try {
            // A failed write is only logged; the CRL is still returned and installed in memory.
            saveCRLToFile(x509CRL, m_CRLContext.getCrlFilePath());
            log.debug("(" + alias + ")CRL文件写入成功！" + m_CRLContext.getCrlFilePath());
         } catch (Exception e) {
            log.warn(e,e);
         }
         return x509CRL;
    }

    /**
     * 保存证书废销列表至文件。
     * @param x509CRL 证书废销列表。
     * @param crlFileName 文件路径名称。
     * @throws IOException
     * @throws CRLException
     * @throws InterruptedException
     */
    private void saveCRLToFile(X509CRL x509CRL, String crlFileName)
    throws IOException, CRLException, InterruptedException {
        byte[] bytesCRL = x509CRL.getEncoded();
        // Replaces the whole file with the encoded CRL, and the stream is closed even when the
        // write fails.
        FileOutputStream fos = new FileOutputStream(crlFileName);
        try {
            fos.write(bytesCRL);
        } finally {
            fos.close();
        }
    }
}
