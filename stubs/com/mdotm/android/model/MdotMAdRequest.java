// Stand-in for the MdotM ad request, whose SDK no registry serves.
package com.mdotm.android.model;

import com.mdotm.android.utils.MdotMAdSize;

public class MdotMAdRequest {

	public void setAppKey(String appKey) {
	}

	public void setAdSize(MdotMAdSize size) {
	}

	public void setEnableCaching(boolean enableCaching) {
	}

	public void setAdRefreshInterval(int seconds) {
	}
}
