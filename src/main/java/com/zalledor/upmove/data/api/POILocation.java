/*
 * Read-only serializable postal address of street, postal code and city, used as the location of
 * Event and OnTour.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class POILocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String street;
	private String postalCode;
	private String city;

	public String getStreet() { return street; }
	public String getPostalCode() { return postalCode; }
	public String getCity() { return city; }
}
