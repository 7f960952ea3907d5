// Stand-in for the Smaato banner sizes, whose SDK no registry serves.
package com.smaato.soma;

public enum AdDimension {
	DEFAULT
}
