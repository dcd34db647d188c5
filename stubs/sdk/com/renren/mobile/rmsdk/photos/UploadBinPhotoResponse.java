// Stand-in for the Renren SDK's photo upload response.
package com.renren.mobile.rmsdk.photos;

public class UploadBinPhotoResponse {
}
