/*
 * Base for items that carry several id and value text resources. getDownloadResult returns null
 * here, so callers read getResourcesValues, which Builder forwards to the strings manager.
 */
package com.velbetec.speechtrainer.unit.builders;

import java.util.List;

/**
 * An item that represents downloadable text resources
 */
public abstract class ResourceItemToDownload extends ItemToDownload {

	protected ResourceItemToDownload(String url) {
		super(url);
	}

	public static class Resource {
		public final int Id;
		public final String Value;
		public Resource(int id, String value){
			Id = id;
			Value = value;
		}
	}
	
	@Override
	public String getDownloadResult() {
		return null;
	}
	
	public abstract List<Resource> getResourcesValues();
}
