// Stand-in for the PhotoSelector library's PhotoModel, written from its callers: one picked photo,
// handed back in a Serializable list.
package com.photoselector.model;

import java.io.Serializable;

public class PhotoModel implements Serializable {
	private final String originalPath;

	public PhotoModel(String originalPath) {
		this.originalPath = originalPath;
	}

	public String getOriginalPath() {
		return originalPath;
	}
}
