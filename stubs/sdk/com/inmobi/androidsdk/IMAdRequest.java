// Stand-in for the InMobi SDK's ad request.
package com.inmobi.androidsdk;

public class IMAdRequest {

    public enum ErrorCode {
        NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
    }
}
