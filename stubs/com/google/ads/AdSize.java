// Stand-in for the AdMob SDK's AdSize: only the banner size the app asks for.
package com.google.ads;

public enum AdSize {
	BANNER
}
