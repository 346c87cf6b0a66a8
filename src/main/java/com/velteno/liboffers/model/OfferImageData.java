package com.velteno.liboffers.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

/**
 * One image of an offer: where it is downloaded from, its name, its weight for the asset list
 * provider and, once downloaded, its bitmap data.
 */
public class OfferImageData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String imageUrl;
	private String imageName;
	private Double weight;

	private byte[] bitmapData;

	@Override
	public String toString() {
		return "OfferImageData{imageUrl='" + imageUrl + "', imageName='" + imageName + "', weight=" + weight
				+ ", loaded=" + (bitmapData != null) + "}";
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public Double getWeight() {
		return weight;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}

	public void setBitmapData(byte[] bitmapData) {
		this.bitmapData = bitmapData;
	}

	/**
	 * Decodes the downloaded data, or null while there is none.
	 */
	public Bitmap getBitmap() {
		if (bitmapData == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
	}
}
