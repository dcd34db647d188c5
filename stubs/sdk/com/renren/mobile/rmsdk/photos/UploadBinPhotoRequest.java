// Stand-in for the Renren SDK's photo upload request.
package com.renren.mobile.rmsdk.photos;

import java.io.File;

public class UploadBinPhotoRequest {

    private File file;
    private String caption;

    public File getFile() {
        return file;
    }

    public String getCaption() {
        return caption;
    }

    public static class Builder {

        private File file;
        private String caption;

        public Builder(File file) {
            this.file = file;
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public UploadBinPhotoRequest create() {
            UploadBinPhotoRequest request = new UploadBinPhotoRequest();
            request.file = file;
            request.caption = caption;
            return request;
        }
    }
}
