// Stand-in for the Renren SDK's friend-list request.
package com.renren.mobile.rmsdk.friends;

public class GetFriendsRequest {

    private int userId;
    private int hasGender;
    private int hasGroup;
    private int hasNetwork;
    private int page;
    private int pageSize;

    public void setHasGender(int hasGender) {
        this.hasGender = hasGender;
    }

    public void setHasGroup(int hasGroup) {
        this.hasGroup = hasGroup;
    }

    public void setHasNetwork(int hasNetwork) {
        this.hasNetwork = hasNetwork;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public static class Builder {

        private int userId;

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public GetFriendsRequest create() {
            GetFriendsRequest request = new GetFriendsRequest();
            request.userId = userId;
            return request;
        }
    }
}
