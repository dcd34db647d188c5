// Stand-in for the Renren SDK's friend-list response.
package com.renren.mobile.rmsdk.friends;

public class GetFriendsResponse {

    private FriendItem[] friends;

    public FriendItem[] getFriends() {
        return friends;
    }

    public static class FriendItem {

        private String userName;

        public String getUserName() {
            return userName;
        }
    }
}
