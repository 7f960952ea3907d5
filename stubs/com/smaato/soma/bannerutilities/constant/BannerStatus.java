// Stand-in for the Smaato banner status, whose SDK no registry serves.
package com.smaato.soma.bannerutilities.constant;

public enum BannerStatus {
	SUCCESS, ERROR
}
