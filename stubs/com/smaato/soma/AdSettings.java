// Stand-in for the Smaato banner settings, whose SDK no registry serves.
package com.smaato.soma;

public class AdSettings {

	public void setPublisherId(long publisherId) {
	}

	public void setAdspaceId(long adspaceId) {
	}

	public void setAdDimension(AdDimension dimension) {
	}
}
