// Stand-in for the AdMob ad request, whose SDK no registry serves.
package com.google.ads;

public class AdRequest {
}
