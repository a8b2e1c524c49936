/*
 * Holds the revocation state for one CA: its certificate, the in-memory CRL first loaded from a
 * local file, and the download URLs and retry policy taken from CRLContextConfInfo. Callers read
 * the CRL through getX509CRL under the read side of a Semaphore. When the CRL is missing, outside
 * its validity period, or timed download is on, that call also starts a CRLDownloadThread, but
 * only while the status is idle. The thread installs each good CRL through setX509CRL under the
 * write side and sets the status back to idle when it ends, so the status field is shared between
 * callers and that thread.
 */
package com.obrenor.cvm;

import com.obrenor.cert.Names;
import com.obrenor.cert.X509CRL;
import com.obrenor.cert.X509Certificate;
import com.obrenor.util.Semaphore;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 与CRL管理相关的上下文信息。
 */
public class CRLContext {
	/**
     * 日志句柄
     */
    private static Log log = LogFactory.getLog("OBRENOR-CVM");
    /**
     * CVM配置中的OU值
     */
    private String m_ou =null;
	
    /**
     * CA证书别名
     */
	private String m_CaAlias;

	/**
	 * 证书废销列表
	 */
    private X509CRL    m_X509CRL = null;
    
    /**
     * CA证书
     */
    private X509Certificate m_CaCert  = null;
    
    /**
     * CA证书文件路径
     */
    private String m_CAFilePath = null;
    
    /**
     * CRL下载地址
     */
    private String     m_CrlUrl   = null;
    
    /**
     * 用户证书里下载CRL的地址（可以更改，所以在这里单独记录一份。
     * 如果没有在配置文件里指定CRL下载路径，那用这个地址。否则，用配置文件指定的路。
     */
    private String     m_UserCrlUrl   = null;
    
    /**
     * 本地CRL存放路径
     */
    private String     m_CrlFilePath = null;
    
    /**
     * CRL更新时使用的账号Hash
     */
    private String m_AccountHash = null;
    
    /**
     * 发生故障时的重传策略
     */
    private int[]      m_RetryPolicy = null;
    
    /**
     * 是否不检查CRL
     */
    private boolean m_isNotCheckCRL = false;
    
    
    /**
     * 信号灯，实现CRL文件的读写同步。
     */
    private Semaphore  m_semaphore   = new Semaphore();

    /**
     * CRL下载线程所处状态
     */
     private int m_status = 0;
     
     /**
      * 定时更新CRL
      **/
     private boolean  m_TimingDownload = false;
     
     /**
      * Checked by the download thread before each round, so it decides whether the thread keeps
      * downloading on a schedule.
      */
     public boolean isTimingDownload() {
		return m_TimingDownload;
	}
     
     /**
      * A running download thread sees the cleared flag only after its current round, including any
      * sleep until the next update, and then does one final retry round before ending.
      */
     public void cancelTimingDownload() {
		m_TimingDownload =false;
	}
	/**
	 * 构造函数。
	 * @param confInfo CRL上下文的配置信息。
	 */
    public CRLContext(CRLContextConfInfo confInfo) throws IOException, CertificateException, NoSuchProviderException {
        m_ou           = confInfo.getOu();
        // A CA certificate that cannot be read makes the constructor throw, so a context never
        // exists without one.
        this.m_CaCert   =  X509Certificate.getInstanceFromFile(confInfo.getCAFilePath());
        this.m_CAFilePath = confInfo.getCAFilePath();
        this.m_CrlFilePath = confInfo.getCRLFilePath();
        this.m_CrlUrl = confInfo.getCRLUrl();
        this.m_RetryPolicy = confInfo.getRetryPolicy();
        Names names=m_CaCert.getSubjectNames();
        // The alias is the subject CN when present; otherwise it is the first value of whichever
        // key the subject names enumerate first. It is used only to tag log lines.
        this.m_CaAlias =  names.getItem("CN")!=null?names.getItem("CN"):(String) names.getItems((String) names.keys().nextElement()).elementAt(0);
        this.m_isNotCheckCRL = confInfo.isNotCheckCRL();
        this.m_AccountHash = confInfo.getAccountHash();
        this.m_TimingDownload = confInfo.isTimingDownload();
        // Failures while loading the local CRL are only logged; m_X509CRL then stays null and the
        // call at the end of the constructor tries a download.
        try {
            m_X509CRL = X509CRL.getInstanceFromFile(this.m_CrlFilePath);
            // A CRL whose signature does not match the CA key is discarded, unless CRL checking is
            // turned off in the configuration.
            if((this.m_isNotCheckCRL == false)&&
                  (isCRLIssuedByLegalCA(m_X509CRL, m_CaCert) == false)) {
            	log.warn("(" + this.m_CaAlias
                        + ")下载到的CRL不是由指定CA颁发的。");
            
                m_X509CRL = null;
            }
            log.debug("加载CRL成功("+this.m_CaAlias+"),(CrlFilePath:" + this.m_CrlFilePath + ")。");
        } catch(Exception e) {
            log.warn( "("+this.m_CaAlias+")读取CRL文件错误：[" + e.getMessage() + "]" + this.m_CrlFilePath);
        }
        // m_UserCrlUrl is still null here, so a download can start from the constructor only when
        // a CRL URL is configured.
        getX509CRL();
    }
    
    /**
     * 验证一个CRL是否是由指定的CA所颁发的。
     * @param x509CRL 待验证的证书废销列表。
     * @param caCert CA证书。
     * @return
     */
    public boolean isCRLIssuedByLegalCA(X509CRL x509CRL, X509Certificate caCert) {
        // Any exception, whether from a bad signature or from a null CRL, is turned into false.
        try {
            x509CRL.verify(caCert.getPublicKey());
            return true;
        } catch (Exception x) {
            log.debug(x.getMessage());
            return false;
        }
    }

    /**
     * 取得CA证书。
     * @return CA证书
     */
    public X509Certificate getCaCert() {
        return m_CaCert;
    }

    /**
     * 取得此CRL上下文相关的证书废销列表。
     * @param userCrlUrl 如果在配置文件中指定了CRL地址，这儿不起作用；否则，下载CRL的地址从这儿获取。
     * @return 证书废销列表。
     */
    public X509CRL getX509CRL(String userCrlUrl) {
        // The user URL is kept for later downloads, where downloadCRL uses it only if no
        // configured URL exists.
        m_UserCrlUrl = userCrlUrl;
        return getX509CRL();
    }
    
    /**
     * 获取内存中保存的CRL数据，在其过期后，尝试从网络上下载最新的CRL文件，如果网络不可用，返回内存中的旧数据。
     * @return
     */
    public X509CRL getX509CRL() {
    	try{
			m_semaphore.waitReadSemaphore();
			// With timed download on, the check starts a thread even for a valid CRL, but the
			// status check below still allows only one thread to start at a time.
			if (m_X509CRL == null || !m_X509CRL.isOnValidPeriod()||this.m_TimingDownload) {
			    // With no URL at all, no download is tried and the current CRL, possibly null or
			    // expired, is returned.
			    if (m_CrlUrl == null && m_UserCrlUrl == null) {
			        log.error("(" + this.m_CaAlias + ")" + "无法从配置文件或用户证书中取得CRL下载地址。");
			    } else if (m_status == 0) {
			        // A new thread is only created while the status is 0 (idle). The status
			        // becomes 1 before the thread starts and stays 1 until the thread ends.
			        synchronized(m_semaphore) {
			            if (m_status == 0) {
			                setDownloading();
			                CRLDownloadThread th = new CRLDownloadThread(this);
			                th.start();
			            }
			        }
			    } else {
			        log.debug("(" + this.m_CaAlias + ")" + "已经启动了下载线程，退出……");
			    }
			}
		}catch (InterruptedException e){
			e.printStackTrace();
		}finally{
			m_semaphore.releaseReadSemaphore();
		}
        // The call does not wait for the download, so it returns the old CRL or null, and a newly
        // fetched CRL is seen only by later calls.
        return this.m_X509CRL;
    }

    /**
     * 设置新的CRL
     * @param newX509CRL 证书废销列表
     */
    public void setX509CRL(X509CRL newX509CRL) {
    	try{
        // Takes the write side of the semaphore so that readers in getX509CRL never see the CRL
        // swapped during their check.
        m_semaphore.lock();
        m_X509CRL = newX509CRL;
    	}catch (InterruptedException e){
    		// If interrupted while waiting for the lock, the old CRL stays in place.
    		return;
		}finally{
			m_semaphore.unlock();
		}
    }
    
    /**
     * 获取尝试下载CRL时的重试间隔策略。
     * @return
     */
    public int[] getRetryPolicy() {
    	return this.m_RetryPolicy;
    }
    
    /**
     * 获取当前状态
     */
    public int getStatus() {
        return this.m_status;
    }
    
    /**
     * 设置当前状态。
     */
    public void setDownloaded() {
        // Status 0 means idle, the only state in which getX509CRL starts a new download thread.
        this.m_status = 0;
    }
    
    /**
     * 设置当前状态。
     */
    public void setDownloading() {
        // Status 1 means a download thread is running.
        this.m_status = 1;
    }

    /**
     * 取得CRL的下载地址。
     */
    public String getCrlUrl() {
        return m_CrlUrl;
    }
    
    /**
     * 修改CRL的下载地址。
     * 注意：当前修改地址，马上就会生效。
     */
    public void setCrlUrl(String crlUrl) {
        // downloadCRL reads this URL on each attempt, so a running thread uses the new value on
        // its next attempt.
        this.m_CrlUrl = crlUrl;
    }
    
    /**
     * 取得从用户证书中取得的CRL下载地址。
     */
    public String getUserCrlUrl() {
        return m_UserCrlUrl;
    }
    
    /**
     * 返回CRL文件路径。
     */
    public String getCrlFilePath() {
        return m_CrlFilePath;
    }

	public String getCaAlias() {
		return m_CaAlias;
	}
	
	/**
	 * 是否不检查CRL
	 * @return
	 */
	public boolean isNotCheckCRL() {
		return this.m_isNotCheckCRL;
	}
	
	public String getCAFilePath() {
		return this.m_CAFilePath;
	}

	public String getAccountHash() {
		return this.m_AccountHash;
	}

	public String getM_ou() {
		return m_ou;
	}
}
