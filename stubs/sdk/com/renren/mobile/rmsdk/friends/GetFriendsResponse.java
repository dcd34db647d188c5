// Stand-in for the Renren SDK's friend-list response.
package com.renren.mobile.rmsdk.friends;

import java.util.List;

public class GetFriendsResponse {

    private FriendItem[] friends;

    public GetFriendsResponse(List<String> names) {
        friends = new FriendItem[names.size()];
        for (int i = 0; i < friends.length; i++) {
            friends[i] = new FriendItem();
            friends[i].userName = names.get(i);
        }
    }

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
