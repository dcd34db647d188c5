/*
 * Shows a list of friend names, hands the tapped one back to the caller through setResult, then
 * closes. Whether the "FriendNames" extra is present decides both the source list and the result
 * format, so sinaNames is kept for onItemClick.
 */
package com.calnelor.magazine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.application.MagazineApplication;

import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick a friend to mention in a share. Sina friends come as the extra "FriendNames"
 * and the pick goes back with result 200 and "name"; without it the Renren friends are read from
 * MagazineApplication and the pick goes back with result 601 and "user_name" (as it is inserted).
 */
public class FriendListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private String[] sinaNames;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_friend_listview);
        sinaNames = getIntent().getStringArrayExtra("FriendNames");
        // Arrays.asList wraps the array without copying it, so the adapter shows the names in the
        // array's order.
        List<String> names = sinaNames != null ? Arrays.asList(sinaNames)
                : ((MagazineApplication) getApplication()).getFriends();
        adapter = new ArrayAdapter<String>(this, R.layout.layout_friend_item_text, R.id.list_item, names);
        ListView listView = (ListView) findViewById(R.id.weibo_friends_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exitCurrentActivity(FriendListActivity.this);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item at the tapped position is the name shown in that row.
        String name = adapter.getItem(position);
        Intent data = new Intent();
        if (sinaNames != null) {
            data.putExtra("name", name);
            setResult(200, data);
        } else {
            // The name is wrapped ready to insert: "X" becomes "@X " with a trailing space.
            data.putExtra("user_name", "@" + name + " ");
            setResult(601, data);
        }
        // setResult comes before closing, so the caller receives the data when this screen
        // finishes.
        exitCurrentActivity(this);
    }
}
