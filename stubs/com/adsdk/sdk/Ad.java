// Stand-in for the MobFox SDK's Ad: the type the listener callbacks name.
package com.adsdk.sdk;

public interface Ad {
}
