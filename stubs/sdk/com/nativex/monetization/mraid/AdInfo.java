// Stand-in for the NativeX ad SDK's ad description.
package com.nativex.monetization.mraid;

public class AdInfo {

    private String placement;

    public String getPlacement() {
        return placement;
    }
}
