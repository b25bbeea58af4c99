/*
 * Holds the fields of one parsed content entry as plain mutable properties that the loaders fill
 * and the screens read. It is Serializable so a whole item can travel in an Intent extra; the
 * tests read one back under the key "tlc.travelitem". Only distance is turned into display text
 * here, through LocationHelper.formatMeters. No field has a default other than Java's own, so any
 * string or position may be null until a setter runs.
 */
package com.wellatix.android.guide.tlc;

import com.wellatix.android.guide.helper.LocationHelper;

import java.io.Serializable;

/**
 * One entry of a .tlc file: a screen, a place or a guide.
 */
public class TravelItem implements Serializable {

	private String headline;
	private String cat;
	private String code;
	private String type;
	private String screentype;
	private String content;
	private String description;
	private String image;
	private String icon;
	private String author;
	private String contentAuthor;
	private String eventdate;
	private String phone;
	private String email;
	private String contactData;
	private String website;
	private String bookingWebsite;
	/**
	 * Boxed so that an item without a position can hold null; unboxing a null here throws a
	 * NullPointerException.
	 */
	private Double latitude;
	private Double longitude;
	/**
	 * The array the setter gets is kept as it is, so a caller that changes its elements afterwards
	 * changes this item too.
	 */
	private String[] contentcodes;
	/**
	 * A primitive that starts at 0, so an item whose distance was never set formats as zero
	 * metres.
	 */
	private float distance;

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String pHeadline) {
		this.headline = pHeadline;
	}

	public String getCat() {
		return cat;
	}

	public void setCat(String pCat) {
		this.cat = pCat;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String pCode) {
		this.code = pCode;
	}

	public String getType() {
		return type;
	}

	public void setType(String pType) {
		this.type = pType;
	}

	public String getScreentype() {
		return screentype;
	}

	public void setScreentype(String pScreentype) {
		this.screentype = pScreentype;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String pContent) {
		this.content = pContent;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String pDescription) {
		this.description = pDescription;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String pImage) {
		this.image = pImage;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String pIcon) {
		this.icon = pIcon;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String pAuthor) {
		this.author = pAuthor;
	}

	public String getContentAuthor() {
		return contentAuthor;
	}

	public void setContentAuthor(String pContentAuthor) {
		this.contentAuthor = pContentAuthor;
	}

	public String getEventdate() {
		return eventdate;
	}

	public void setEventdate(String pEventdate) {
		this.eventdate = pEventdate;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String pPhone) {
		this.phone = pPhone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String pEmail) {
		this.email = pEmail;
	}

	public String getContactData() {
		return contactData;
	}

	public void setContactData(String pContactData) {
		this.contactData = pContactData;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String pWebsite) {
		this.website = pWebsite;
	}

	public String getBookingWebsite() {
		return bookingWebsite;
	}

	public void setBookingWebsite(String pBookingWebsite) {
		this.bookingWebsite = pBookingWebsite;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double pLatitude) {
		this.latitude = pLatitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double pLongitude) {
		this.longitude = pLongitude;
	}

	public String[] getContentcodes() {
		return contentcodes;
	}

	/**
	 * Stores the caller's array reference without a copy, and accepts null.
	 */
	public void setContentcodes(String[] pContentcodes) {
		this.contentcodes = pContentcodes;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float pDistance) {
		// Nothing here checks the value, so a negative or NaN distance is stored as given.
		this.distance = pDistance;
	}

	/**
	 * The distance in metres that the location adapter last set.
	 */
	public String getDistanceFormatted() {
		// The tests show the two forms: 850.4 gives "850 m" and 1234 gives "1.2 km".
		return LocationHelper.formatMeters(distance);
	}
}
