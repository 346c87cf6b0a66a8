package com.velteno.liboffers.model;

import java.io.Serializable;

/**
 * The offers feed as the server sends it: {"data": {...}}.
 */
public class OfferDataContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	private OfferData data;

	public OfferData getData() {
		return data;
	}

	public void setData(OfferData data) {
		this.data = data;
	}
}
