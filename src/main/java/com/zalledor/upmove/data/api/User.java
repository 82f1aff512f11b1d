/*
 * Read-only serializable user profile with boxed fields, so any of them may be null, rating
 * included.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String nickName;
	private String firstName;
	private String lastName;
	private String email;
	private String imageUrl;
	private Float rating;

	public Integer getId() { return id; }
	public String getNickName() { return nickName; }
	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }
	public String getEmail() { return email; }
	public String getImageUrl() { return imageUrl; }
	public Float getRating() { return rating; }

	/**
	 * Lists every field, the e-mail included, so logging a User writes that value too; a null
	 * field prints as null.
	 */
	@Override
	public String toString() {
		return "User [id=" + id + ", nickName=" + nickName + ", firstName=" + firstName + ", lastName=" + lastName
				+ ", email=" + email + ", imageUrl=" + imageUrl + ", rating=" + rating + "]";
	}
}
