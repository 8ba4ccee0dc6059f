/*
 * Holds a contact's name, photo and numbers, filled by ContactsRepository from its table or by
 * AndroidContentHelper from the phone book; it has no logic beyond getters and setters.
 */
package com.velvalin.persistence;

import android.graphics.Bitmap;

/**
 * A contact of the app's own phone book (id >= 0), or a phone-book match for a number (id -1,
 * name and photo only).
 */
public class Contact {

	/**
	 * -1 marks a contact with no row yet; ContactsRepository.save inserts when the id is negative,
	 * stores the new row id here, and updates otherwise.
	 */
	private long id = -1;
	private String name, sipLogin, sipNumber, mobileNumber, homeNumber, workNumber, otherNumber;
	/**
	 * Set only from the phone book; the repository neither reads nor writes it.
	 */
	private Bitmap image;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSipLogin() { return sipLogin; }
	public void setSipLogin(String sipLogin) { this.sipLogin = sipLogin; }
	public String getSipNumber() { return sipNumber; }
	public void setSipNumber(String sipNumber) { this.sipNumber = sipNumber; }
	public String getMobileNumber() { return mobileNumber; }
	public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }
	public String getHomeNumber() { return homeNumber; }
	public void setHomeNumber(String homeNumber) { this.homeNumber = homeNumber; }
	public String getWorkNumber() { return workNumber; }
	public void setWorkNumber(String workNumber) { this.workNumber = workNumber; }
	public String getOtherNumber() { return otherNumber; }
	public void setOtherNumber(String otherNumber) { this.otherNumber = otherNumber; }
	public Bitmap getImage() { return image; }
	public void setImage(Bitmap image) { this.image = image; }

	/**
	 * Returns the name, null when none was set.
	 */
	@Override
	public String toString() { return name; }
}
