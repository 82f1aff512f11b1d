/*
 * Serializable purchase record with id, identifier and timestamp but no accessors or constructors.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class PurchaseItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String purchaseIdentifier;
	private Integer timestamp;
}
