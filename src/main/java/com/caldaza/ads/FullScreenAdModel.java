/*
 * Plain holder for the popup ad's fields as strings. The fields start as null, and every field has
 * a matching getter and setter with no checks or conversion.
 */
package com.caldaza.ads;

/**
 * The popup ad as the ad server describes it.
 */
class FullScreenAdModel {
	private String bannerUrl;
	private String postBackUrl;
	private String packageName;
	private String checkSum;
	private String status;
	private String externalUrl;

	public String getBannerUrl() {
		return bannerUrl;
	}

	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}

	public String getPostBackUrl() {
		return postBackUrl;
	}

	public void setPostBackUrl(String postBackUrl) {
		this.postBackUrl = postBackUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}
}
