// Stand-in for the MdotM banner sizes, whose SDK no registry serves.
package com.mdotm.android.utils;

public enum MdotMAdSize {
	BANNER_300_50
}
