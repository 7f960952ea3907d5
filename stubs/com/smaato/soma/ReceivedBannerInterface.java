// Stand-in for a received Smaato banner, whose SDK no registry serves.
package com.smaato.soma;

import com.smaato.soma.bannerutilities.constant.BannerStatus;

public interface ReceivedBannerInterface {
	BannerStatus getStatus();

	int getErrorCode();

	String getErrorMessage();
}
