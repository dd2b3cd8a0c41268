/*
 * Holds the fields of one offer, and OfferWall fills each instance through the no-argument
 * constructor and setters while parsing. OfferWall never reads isFeatured, and it uses neither of
 * the two field constructors.
 */
package com.caldaza.ads;

class OfferWallModel {
	private String appIcon;
	private String name;
	/**
	 * Set only for the featured offer and compared, ignoring case, with the MD5 of the downloaded
	 * banner.
	 */
	private String checkSum;
	private String packageName;
	/**
	 * Kept as the raw String from the JSON and passed to Utils.fomartNumber for display.
	 */
	private String downloaded;
	private boolean isFeatured;
	/**
	 * The URL that receives the installed flag when the offer is clicked.
	 */
	private String postBackUrl;

	public OfferWallModel() {

	}

	public OfferWallModel(String appIcon, String name, String checkSum, String packageName, String downloaded,
			boolean isFeatured, String postBackUrl) {
		super();
		this.appIcon = appIcon;
		this.name = name;
		this.checkSum = checkSum;
		this.packageName = packageName;
		this.downloaded = downloaded;
		this.isFeatured = isFeatured;
		this.postBackUrl = postBackUrl;
	}

	/**
	 * This overload leaves checkSum null.
	 */
	public OfferWallModel(String appIcon, String name, String downloaded, String packageName, boolean isFeatured,
			String postBackUrl) {
		super();
		this.appIcon = appIcon;
		this.name = name;
		this.downloaded = downloaded;
		this.packageName = packageName;
		this.isFeatured = isFeatured;
		this.postBackUrl = postBackUrl;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getNumberDownloaded() {
		return downloaded;
	}

	public void setNumberDownloaded(String downloaded) {
		this.downloaded = downloaded;
	}

	public String getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(String appIcon) {
		this.appIcon = appIcon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFeatured() {
		return this.isFeatured;
	}

	public void setIsFeatured(boolean isFeatured) {
		this.isFeatured = isFeatured;
	}

	public String getPostBackUrl() {
		return postBackUrl;
	}

	public void setPostBackUrl(String postBackUrl) {
		this.postBackUrl = postBackUrl;
	}
}
