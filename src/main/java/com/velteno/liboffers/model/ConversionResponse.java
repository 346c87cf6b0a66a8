package com.velteno.liboffers.model;

import java.io.Serializable;

/**
 * The conversion tracker's answer to a start event: whether this start converts a store event,
 * and which offer's store event it converts.
 */
public class ConversionResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private Boolean conversion;
	private String sourceBundleId;
	private String targetBundleId;
	private String imageName;
	private String splitGroup;

	public Boolean getConversion() {
		return conversion;
	}

	public String getSourceBundleId() {
		return sourceBundleId;
	}

	public String getTargetBundleId() {
		return targetBundleId;
	}

	public String getImageName() {
		return imageName;
	}

	public String getSplitGroup() {
		return splitGroup;
	}
}
