/*
 * Plain holder of one CRL context's settings: the OU value it serves, the CA certificate and local
 * CRL paths, the download address, the retry policy, the account hash and two switches. Values are
 * only stored and returned, with no checks. Until set, the strings are null, retryPolicy is an
 * empty array and both switches are false.
 */
package com.obrenor.cvm;

/**
 * CRL上下文的配置信息。
 */
public class CRLContextConfInfo {
    /**
     * CVM配置中的OU值
     */
    private String ou;

    /**
     * CA证书文件路径
     */
    private String cAFilePath;

    /**
     * 本地CRL存放路径
     */
    private String cRLFilePath;

    /**
     * CRL下载地址
     */
    private String cRLUrl;

    /**
     * 发生故障时的重传策略（秒）
     */
    private int[] retryPolicy = new int[0];

    /**
     * 是否不检查CRL
     */
    private boolean notCheckCRL = false;

    /**
     * CRL更新时使用的账号Hash
     */
    private String accountHash;

    /**
     * 定时更新CRL
     */
    private boolean timingDownload = false;

    public String getOu() {
        return ou;
    }

    public void setOu(String ou) {
        this.ou = ou;
    }

    public String getCAFilePath() {
        return cAFilePath;
    }

    public void setCAFilePath(String cAFilePath) {
        this.cAFilePath = cAFilePath;
    }

    public String getCRLFilePath() {
        return cRLFilePath;
    }

    public void setCRLFilePath(String cRLFilePath) {
        this.cRLFilePath = cRLFilePath;
    }

    public String getCRLUrl() {
        return cRLUrl;
    }

    public void setCRLUrl(String cRLUrl) {
        this.cRLUrl = cRLUrl;
    }

    /**
     * Returns the stored array itself, not a copy, so callers that change its elements change this
     * configuration.
     */
    public int[] getRetryPolicy() {
        return retryPolicy;
    }

    /**
     * Keeps the caller's array reference; passing null replaces the empty default with null.
     */
    public void setRetryPolicy(int[] retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public boolean isNotCheckCRL() {
        return notCheckCRL;
    }

    public void setNotCheckCRL(boolean notCheckCRL) {
        this.notCheckCRL = notCheckCRL;
    }

    public String getAccountHash() {
        return accountHash;
    }

    public void setAccountHash(String accountHash) {
        this.accountHash = accountHash;
    }

    public boolean isTimingDownload() {
        return timingDownload;
    }

    public void setTimingDownload(boolean timingDownload) {
        this.timingDownload = timingDownload;
    }
}
