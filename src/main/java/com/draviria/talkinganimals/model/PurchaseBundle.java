/*
 * Holds one purchasable bundle read from JSON, with display data and an active flag that can be
 * changed later. Instances sort by display order.
 */
package com.draviria.talkinganimals.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseBundle implements Comparable<PurchaseBundle> {

	private static String TAG = "Talking Animals";
	private String name;
	private String market_id;
	private double cost;
	private int value;
	private String value_text;
	private int displayOrder;
	private boolean isBestDeal;
	private boolean active;
	
	/**
	 * Every key is read with a strict getter, so a missing or mistyped field throws JSONException
	 * and no bundle is made.
	 */
	public PurchaseBundle(JSONObject json) throws JSONException {
		this.name = json.getString("name");
		this.market_id = json.getString("market_id");		
		this.value_text = json.getString("description");
		this.cost = json.getDouble("cost");
		this.value = json.getInt("value");		
		this.displayOrder = json.getInt("display_order");
		this.isBestDeal = json.getBoolean("is_best_deal");
		this.active = json.getBoolean("active");
    }
	
	public String getName () {
		return this.name;
	}

	public String getID () {
		return this.market_id;
	}

	public double getCost() {
		return this.cost;
	}

	public int getValue() {
		return this.value;
	}

	public String getValueText() {
		return this.value_text;
	}

	public int getDisplayOrder() {
		return this.displayOrder;
	}

	public boolean isBestDeal() {
		return this.isBestDeal;
	}

	@Override
	public int compareTo(PurchaseBundle another) {
		// Sorts ascending by display order. For example, orders 2 and 5 give -3, so the bundle
		// with order 2 comes first.
		return this.displayOrder - another.getDisplayOrder();
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return this.active;
	}
}
