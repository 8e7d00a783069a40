/*
 * Holds the fields of one update-check reply for one package. The package name is fixed at
 * construction, and every other field starts null and is filled by its setter as the reply is
 * read. Only the result code, version code and download URI have getters, so those are the only
 * values other code can read back.
 */
package com.samsung.android.alive.service.autoupdate.stub;

/**
 * One reply of the update server, as StubRequestTask parses it, for one package.
 */
public class StubData {
    /**
     * Final and set only by the constructor, so the object names its package even before any reply
     * field has been set.
     */
    private final String packageName;
    private String resultCode;
    private String resultMsg;
    private String productId;
    private String productName;
    private String appId;
    /**
     * Stored as a String and null until setVersionCode runs, so a caller that compares it with an
     * installed version must check for null and parse it first.
     */
    private String versionCode;
    private String versionName;
    private String contentSize;
    private String signature;
    private String downloadURI;
    private String deltaDownloadURI;
    private String deltaContentSize;
    private String gSignatureDownloadURL;

    public StubData(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setContentSize(String contentSize) {
        this.contentSize = contentSize;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getDownloadURI() {
        return downloadURI;
    }

    public void setDownloadURI(String downloadURI) {
        this.downloadURI = downloadURI;
    }

    public void setDeltaDownloadURI(String deltaDownloadURI) {
        this.deltaDownloadURI = deltaDownloadURI;
    }

    public void setDeltaContentSize(String deltaContentSize) {
        this.deltaContentSize = deltaContentSize;
    }

    public void setgSignatureDownloadURL(String gSignatureDownloadURL) {
        this.gSignatureDownloadURL = gSignatureDownloadURL;
    }
}
