/*
 * Shows the locally stored magazines as a list sectioned by group, with a "recently downloaded"
 * block first, and lets the user filter by group, reorder groups and delete issues in an edit
 * mode. onCreate loads the unread issues, initView builds the full list from the group table and
 * one cursor per group, and initPopupWindow builds the filter popup from the same groups; onResume
 * reapplies the current filter and rebuilds the popup. The list field is refilled in place and
 * handed to the adapter through changeData, and each non-empty section with an odd count gets one
 * empty placeholder entry. Edit-mode state sits in static fields that the static startEdit
 * toggles, and a content observer refreshes the list on provider changes while edit mode is off.
 */
package com.calnelor.magazine.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelor.magazine.R;
import com.calnelor.magazine.adapter.MyMagazineAdapterNews;
import com.calnelor.magazine.adapter.StringAdapter;
import com.calnelor.magazine.application.MagazineApplication;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.DatabaseHelper;
import com.calnelor.magazine.database.DownloadManagerDBUtil;
import com.calnelor.magazine.database.GroupDBUtil;
import com.calnelor.magazine.database.LoadMagazineStoreData;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.download.DownloadContentProvider;
import com.calnelor.magazine.entities.DataHolder;
import com.calnelor.magazine.entities.MagazineGroup;
import com.calnelor.magazine.entities.MyMagazineInfo;
import com.calnelor.magazine.utils.FileUtil;
import com.calnelor.magazine.utils.Tracer;
import com.calnelor.magazine.widget.DeleteDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The edit-mode fields (editMode, delCount, editBar, editText, animation, mContext) are static so
 * startEdit can run without an instance; they point at the views of the last instance that ran
 * initView, so startEdit must not be called before that.
 */
@SuppressLint("CommitPrefEdits")
@SuppressWarnings({"deprecation"})
public class MyMagazineActivityNews extends BaseActivity implements View.OnClickListener {

    // The message code handleMessage matches to call exitAllActivities; it is posted one second
    // after the exit dialog is confirmed.
    private static final int EXIT_APPLICATION = -1;

    /**
     * 记录当前所点击的是第几个 GroupId
     */
    private int currentIndex;
    // Customer ids in current group order, rebuilt on each searchSelectGroupId call; popup
    // position p maps to entry p-1 because position 0 is the "全部" row.
    private List<String> groupIdList;
    // Container whose layout params showNoDataView replaces with a fixed top margin on short
    // screens.
    private LinearLayout layout;
    /**
     * 无数据View
     */
    private View noDataLayout;
    // Looked up only when the help marker file is absent; otherwise it stays null.
    private LinearLayout helpImage;
    /**
     * 编辑
     */
    private Button edit_button;
    /**
     * 筛选
     */
    private Button screen_button;
    // Opens MagazineSortActivity with the current groups; the reordered result comes back in
    // onActivityResult.
    private Button sort_button;
    /**
     * 标签成为编辑状态时弹出
     */
    private static RelativeLayout editBar;

    private Button editDelBotton;
    private Button editCancelButton;
    /**
     * 被删除的图片的数量
     */
    public static int delCount = 0;

    // True while the delete bar is shown; the content observer skips refreshes while it is set,
    // and the back key leaves edit mode instead of asking to exit.
    public static boolean editMode = false;
    // True between onResume and onPause.
    public static boolean isActLive = false;

    private static Animation animation;

    // Issues chosen for deletion. This class clears it when entering edit mode, resets each
    // entry's delete flag on cancel, and copies it into an array when delete is pressed.
    public static ArrayList<MyMagazineInfo> magaInfoList = new ArrayList<MyMagazineInfo>();

    private static TextView editText;
    private ListView listView;
    // Rows given to the adapter: in the "all" view, unread issues first and then every group's
    // issues; with a group filter, only that group's issues; odd sections padded with a
    // placeholder.
    private ArrayList<MyMagazineInfo> list;
    private ArrayList<MyMagazineInfo> noReadList;
    // Scratch reference reused by each loop that builds entries.
    private MyMagazineInfo info;

    // Groups in display order; loaded from the group table when empty, possibly replaced by the
    // stored order in getSort, and replaced by the sort screen's result.
    private ArrayList<MagazineGroup> groups = null;
    private ArrayList<MagazineGroup> newGroups = null;
    /**
     * 用于全局放置上下文
     */
    private static Context mContext;

    // Keys in the "groups" preferences file holding comma-joined ids and names; saveSort writes
    // them and getSort reads them.
    public final String sortIdKey = "sortId";
    public final String sortNameKey = "sortName";

    private String ISFIRSTUSE = "my_mage_isfirstuse";

    // Shared by initView and searchGroup; each closes it after reading all rows.
    private Cursor cursor;

    // Set to each group's id while initView loops, so after the loop it holds the last group's id;
    // getNoReadMag copies its current value into each unread entry.
    private String customerId;
    private MyMagazineAdapterNews adapter;

    // Display height minus 38 px and 98 dp; it caps the popup height and decides whether
    // showNoDataView adds a top margin.
    private int screenHeight;
    private MagazineApplication magazineApplication;
    private PopupWindow popupWindow;
    private ListView popupList;
    private Tracer tracer;
    // Registered in onCreate and unregistered in onDestroy.
    private DownloadContentObserver mObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_my_magazine_news);
        // Order matters: initView copies noReadList into list, so getNoReadMag must run first;
        // initPopupWindow reads groups, which initView loads.
        getNoReadMag();
        initView();
        initPopupWindow();
        
        tracer = new Tracer(MyMagazineActivityNews.this);
        
        // Observes the provider's my-magazine path with notifyForDescendants true, so changes to
        // URIs below that path also reach onChange.
        Uri custUri = Uri.withAppendedPath(DownloadContentProvider.MAGAZINE_CONTENT_URI, DownloadContentProvider.MY_MAGAZINE_ACT);
        mObserver = new DownloadContentObserver();
        getContentResolver().registerContentObserver(custUri, true, mObserver);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super stops onChange from refreshing views of an activity that is
        // being destroyed.
        getContentResolver().unregisterContentObserver(mObserver);
        super.onDestroy();
    }

    /**
     * 初始化控件
     */
    private void initView() {
    	
    	magazineApplication = (MagazineApplication) getApplication();
    	// Example: an 800 px tall display at density 1.5 gives 800 - 38 - (int)147.5 = 615 px.
    	screenHeight = getWindowManager().getDefaultDisplay().getHeight() - 38 - (int)dip2px(98);
    	
        // Stored statically so startEdit and DeletePicTask can load strings, animations and
        // database helpers.
        mContext = MyMagazineActivityNews.this;
        tracer=new Tracer(mContext);
        edit_button = (Button) this.findViewById(R.id.my_magaizne_edit_button);
        screen_button = (Button) findViewById(R.id.my_magazine_screen_button);
        sort_button = (Button) findViewById(R.id.my_magazine_sort_button);

        edit_button.setOnClickListener(this);
        screen_button.setOnClickListener(this);
        sort_button.setOnClickListener(this);
        // 获取ListView
        listView = (ListView) findViewById(R.id.my_magazine_listView);
        listView.setVisibility(View.VISIBLE);
        list = new ArrayList<MyMagazineInfo>();
        // Unread issues go in first so they sit above all group sections.
        list.addAll(noReadList);
        editBar = (RelativeLayout) findViewById(R.id.edit_bar);
        editDelBotton = (Button) findViewById(R.id.edit_del_botton);
        editCancelButton = (Button) findViewById(R.id.edit_cancel_botton);
        editDelBotton.setOnClickListener(this);
        editCancelButton.setOnClickListener(this);
        editText = (TextView) findViewById(R.id.edit_text);
        // Resets the selection count and renders the edit-bar text from the format string with
        // that count, parsed as HTML.
        delCount = 0;
        String format = getString(R.string.edit_text);
        String simpleResult = String.format(format, delCount);
        editText.setText(Html.fromHtml(simpleResult));

        // 创建一个帮助引导图
        if (!FileUtil.isFileExist(Directory.HELP_LAYOUT)) {
            // The overlay stays visible until tapped; onClick then creates the marker file at
            // Directory.HELP_LAYOUT whose existence this check tests, and hides the overlay.
            helpImage = (LinearLayout) findViewById(R.id.help_image);
            helpImage.setVisibility(View.VISIBLE);
            helpImage.setOnClickListener(this);
        }

        noDataLayout = findViewById(R.id.no_data_layout);
        layout = (LinearLayout) findViewById(R.id.linearLayout);
        ImageButton imageButton1 = (ImageButton) findViewById(R.id.go_magazine_store1);
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.go_magazine_store2);
        imageButton1.setOnClickListener(this);
        imageButton2.setOnClickListener(this);
        // The database is read only when no groups are loaded; after the sort screen returns,
        // groups is already filled, so the returned order is kept. getSort may then swap in the
        // stored order.
        if (groups == null || groups.size() == 0) {
            groups = (ArrayList<MagazineGroup>) GroupDBUtil
                    .getInstance(mContext)
                    .queryAllUsefulGroup();
            getSort();
        }

        // One query per group, appending that group's issues in group order after the unread
        // block.
        int size = groups.size();
        for (int i = 0; i < size; i++) {
            customerId = groups.get(i).getCustomerId();
            cursor = MagazineDBUtil.getInstance(MyMagazineActivityNews.this)
                    .selectLocalRead(customerId);
            // On an empty cursor moveToFirst leaves it after the last row, so the while loop is
            // skipped and the group adds nothing.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String magId = cursor.getString(cursor.getColumnIndex("MAG_ID"));
                String magTitle = cursor.getString(cursor.getColumnIndex("MAG_TITLE"));
                // Keeps only the part of the stored title after "##".
                magTitle = segmentTitle(magTitle);
                String magVersion = cursor.getString(cursor.getColumnIndex("MAG_VERSION"));
                String magCategory = cursor.getString(cursor.getColumnIndex("MAG_CATEGORY"));
                String magCoverImgId = cursor.getString(cursor.getColumnIndex("MAG_COVER_IMG_ID"));
                String magContent = cursor.getString(cursor.getColumnIndex("MAG_CONTENT"));
                String magContentsImgId = cursor.getString(cursor.getColumnIndex("MAG_CONTENTS_IMG_ID"));
                // Every entry in this section is labelled with its group's name and tagged with
                // its id below, so the adapter can tell sections apart.
                String groupName = groups.get(i).getName();
                int pagesCount = cursor.getInt(cursor.getColumnIndex("MAG_PAGES_COUNT"));
                int size_ = cursor.getInt(cursor.getColumnIndex("MAG_NUM_PAGES"));
                int magClickState = cursor.getInt(cursor
                        .getColumnIndex("MAG_CLICK_STATE"));
                info = new MyMagazineInfo(magId, magTitle, magVersion, magCategory,
                        magCoverImgId, magContent, size_, magContentsImgId,
                        pagesCount);
                info.setGroupName(groupName);
                info.setMagClickState(magClickState);// -1表示已删除
                info.setGroupId(customerId);
                list.add(info);
                cursor.moveToNext();

            }
            // An odd count gets one empty MyMagazineInfo so every non-empty section has an even
            // number of entries: 3 issues become 4 rows, 2 stay 2, 0 adds nothing.
            int count = cursor.getCount();
            if (count != 0) {
                if (count % 2 != 0) {
                    info = new MyMagazineInfo();
                    list.add(info);
                }
            }
            cursor.close();
        }
        // The first call creates and attaches the adapter; later calls reuse it and only swap the
        // data through changeData.
        if (adapter == null) {
            adapter = new MyMagazineAdapterNews(getApplicationContext(), list, editText);
            listView.setAdapter(adapter);
            listView.setDivider(null);
        } else {
            adapter.changeData(list);
        }

        // Unread entries and placeholders count too, so the empty view appears only when both the
        // unread block and all groups are empty.
        if (list.size() == 0) {
            showNoDataView(1);
        } else {
            showNoDataView(0);
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }
    
    // 截取标题中 "##" 之后的部分作为期刊名
    private String segmentTitle(String magTitle){
    	// Example: "A##B" gives "B", "A##B##C" also gives "B", and a title without "##" gives an
    	// empty string.
    	String[] ary = magTitle.split("##");
    	if(ary.length >=2){
    		return ary[1];
    	}else{
    		return "";
    	}
    }
    
    private void initPopupWindow(){
    	
    	// Inflated without a parent because the view becomes the popup's content.
    	View select_view = this.getLayoutInflater().inflate(R.layout.mymagazine_select_win, null, false);
    	popupList = (ListView) select_view.findViewById(R.id.select_List);
    	popupList.setDivider(null);
    	
    	String[] groupsArray = new String[groups.size()];
    	ArrayList<String> popList = new ArrayList<String>();
    	// Row 0 is the "全部" (all) entry, so the item at position p is groups index p-1.
    	popList.add("全部");
    	for(int i=0;i<groups.size();i++){
    		groupsArray[i] = groups.get(i).getName();
    		popList.add(groups.get(i).getName());
    	}
    	
        StringAdapter strAdapter = new StringAdapter(mContext, popList);
        popupList.setAdapter(strAdapter);
        
        // One row per group plus the "all" row.
        int size = popList.size();
        
        // Example at density 1.5 with 5 groups (6 rows): dip2px(6*46+20) is 444.5; if screenHeight
        // is 615 the popup is (int)(32.0 + 414.5) = 446 px tall, otherwise it is capped at
        // screenHeight and the list scrolls.
        if(screenHeight < dip2px(size * 46 + 20)){
        	
        	popupWindow = new PopupWindow(select_view, (int)dip2px(164), screenHeight, true);
        }else{
        	
        	popupWindow = new PopupWindow(select_view, (int)dip2px(164), (int)(dip2px(21)+dip2px(size * 46)), true);
        }
        
        // A non-null background lets outside taps and the back key dismiss this focusable popup on
        // older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        
        popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// Dismissed before filtering so the list refresh happens with the popup closed.
				popupWindow.dismiss();
				searchSelectGroupId(position);	
				// Stored after filtering so onResume, the content observer and the delete task
				// reapply the same filter.
				currentIndex = position;
			}
        	
		});
    }
    
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	// Reapplying the filter rebuilds list from the database, so changes made on other screens
    	// appear on return; the popup is rebuilt afterwards because groups may have changed.
    	searchSelectGroupId(currentIndex);
    	initPopupWindow();
    	isActLive = true;
    	// Coming back in edit mode drops it and hides the bar; item delete flags and magaInfoList
    	// are left as they are.
    	if(editMode){
    		
    		editMode = false;
    		editBar.setVisibility(View.INVISIBLE);
    	}
    }

    @Override
    protected void onPause() {

        super.onPause();
        isActLive = false;
    }
    
    private void searchSelectGroupId(int index){
    	
    	// Rebuilt from the current groups each time so ids follow any new order.
    	groupIdList = new ArrayList<String>();
    	for (int i = 0; i < groups.size(); i++) {
            String id = groups.get(i).getCustomerId();
            groupIdList.add(id);
        }
        
        // Index 0 means all groups; index k of 1 or more selects groupIdList[k-1]. With 3 groups,
        // indexes 0 to 3 pass and 4 fails (3 < 3 is false), leaving the list unchanged.
        if(index-1 < groupIdList.size()){    	
        	
        	if(index == 0){
        		
        		// The "all" view reloads unread issues into list, then initView appends every
        		// group after them.
        		if(list == null){
            		
            		list = new ArrayList<MyMagazineInfo>();
            	}else{
            		
            		list.clear();
                	getNoReadMag();
            		list.addAll(noReadList);
            	}
        		initView();
        	}else{
        		
        		String id = groupIdList.get(index-1);
        		// Passes index-1 so searchGroup can read the group name from groups at the same
        		// position as the id.
        		searchGroup(id, index-1);
        	}
        }
    }
    
    /**
     * 查询要筛选期刊组的期刊
     */
    private void searchGroup(String id, int index){
        
    	// Fills list with one group's issues only; the unread block is not included in a filtered
    	// view.
    	if(list == null){
    		
    		list = new ArrayList<MyMagazineInfo>();
    	}else{
    		
    		list.clear();
    	}
    	// Same row-to-entry mapping as in initView, but for a single group id.
    	cursor = MagazineDBUtil.getInstance(this).selectLocalRead(id);
    	cursor.moveToFirst();
    	while (!cursor.isAfterLast()) {
			
            String magId = cursor.getString(cursor.getColumnIndex("MAG_ID"));
            String magTitle = cursor.getString(cursor.getColumnIndex("MAG_TITLE"));
            magTitle = segmentTitle(magTitle);
            String magVersion = cursor.getString(cursor.getColumnIndex("MAG_VERSION"));
            String magCategory = cursor.getString(cursor.getColumnIndex("MAG_CATEGORY"));
            String magCoverImgId = cursor.getString(cursor.getColumnIndex("MAG_COVER_IMG_ID"));
            String magContent = cursor.getString(cursor.getColumnIndex("MAG_CONTENT"));
            String magContentsImgId = cursor.getString(cursor.getColumnIndex("MAG_CONTENTS_IMG_ID"));
            String groupName = groups.get(index).getName();
            int pagesCount = cursor.getInt(cursor.getColumnIndex("MAG_PAGES_COUNT"));
            int size_ = cursor.getInt(cursor.getColumnIndex("MAG_NUM_PAGES"));
            int magClickState = cursor.getInt(cursor
                    .getColumnIndex("MAG_CLICK_STATE"));
            info = new MyMagazineInfo(magId, magTitle, magVersion, magCategory,
                    magCoverImgId, magContent, size_, magContentsImgId,
                    pagesCount);
            info.setGroupName(groupName);
            info.setMagClickState(magClickState);// -1表示已删除
            info.setGroupId(id);
            list.add(info);
            cursor.moveToNext();
		}
    	
    	int count = cursor.getCount();
    	
    	// The empty check runs before padding; padding is added only for a non-zero count, so it
    	// cannot turn an empty list into a non-empty one.
    	if(list.size()==0){
    		
    		showNoDataView(1);
    	}else{
    		
    		showNoDataView(0);
    	}
    	
    	if (count != 0) {
    		
            if (count % 2 != 0) {
            	
                info = new MyMagazineInfo();
                list.add(info);
            }
        }
        
        // Only the adapter's data is swapped here; attaching the adapter to listView happens in
        // initView.
        if (adapter == null) {
        	
            adapter = new MyMagazineAdapterNews(getApplicationContext(), list, editText);
        } else {
        	
            adapter.changeData(list);
        }
        cursor.close();
    }

    @Override
    public void onClick(View v) {
    	
        switch (v.getId()) {
            case R.id.my_magazine_screen_button:
            	
            	// Each button records its own event code with the tracer before acting.
            	tracer.trace("1103005");
            	
                // Filter and sort act only when the store data check passes and TABLE_GROUP has at
                // least one row; otherwise the tap does nothing beyond tracing.
                if (new LoadMagazineStoreData(mContext)
                .isHasData() && isHasData()) {
                
                	// Drops the popup below the button, pulled up by 8 dp.
                	popupWindow.showAsDropDown(v,0,-(int)dip2px(8));
                }
                break;
            case R.id.my_magazine_sort_button:
            	
                if (new LoadMagazineStoreData(mContext)
                .isHasData() && isHasData()) {
                	
                	tracer.trace("1103001");
                    Intent intent = new Intent(this, MagazineSortActivity.class);
                    // Groups travel as a Serializable extra; request code 1 is what
                    // onActivityResult matches.
                    intent.putExtra("groups", groups);
                    startActivityForResult(intent, 1);
                }
                
                break;
            case R.id.my_magaizne_edit_button:
            	
            	tracer.trace("1103002");
                // Passes the current flag, so a tap while editing clears editMode and a tap while
                // not editing enters edit mode.
                startEdit(editMode);
                break;
            case R.id.edit_del_botton:// 删除
            	
            	tracer.trace("1103003");
            	
            	// Copies the selection into an array for the task's varargs, so later changes to
            	// magaInfoList do not alter a running deletion.
            	MyMagazineInfo[] delMagIdArray = new MyMagazineInfo[magaInfoList.size()];
            	
            	for(int i=0;i < delMagIdArray.length;i++){
                		
                	delMagIdArray[i] = magaInfoList.get(i);
            	}
            	
                // With nothing selected a toast is shown and no task starts.
                if (delMagIdArray.length == 0) {
                	
                	Toast.makeText(mContext, getString(R.string.delete_null),
                			Toast.LENGTH_SHORT).show();
                	
                } else {
                	
                	new DeletePicTask().execute(delMagIdArray);
                }
                
                break;
            case R.id.edit_cancel_botton:
            	
            	tracer.trace("1103004");
                // Cancel slides the bar out, clears each selected item's delete flag and redraws
                // the list; magaInfoList itself is cleared on the next startEdit.
                editMode = false;
                animation = AnimationUtils.loadAnimation(mContext,
                        R.anim.top_bar_translate_out);
                editBar.startAnimation(animation);

                editBar.setVisibility(View.INVISIBLE);
                if (adapter != null) {
                    for (MyMagazineInfo i : magaInfoList) {
                        i.setDelOnclick(false);
                    }
                    adapter.changeData(list);
                }
                break;
            case R.id.help_image:
                // Writes the marker file whose existence initView checks before showing the
                // overlay.
                FileUtil.createFile(Directory.HELP_LAYOUT, "hello");
                v.setVisibility(View.GONE);
                break;
            case R.id.go_magazine_store1:
            case R.id.go_magazine_store2:
                // Switches the shared tab host to tab 0 and updates the three tab icons kept in
                // the application's DataHolder.
                magazineApplication.getDataHolder().getTabHost().setCurrentTab(0);
                DataHolder dataHolder = magazineApplication.getDataHolder();
                dataHolder.getMagazineStore().setImageResource(R.drawable.magazines_store_onclick_130);
                dataHolder.getMyMagazines().setImageResource(R.drawable.my_magazines_unclick_130);
                dataHolder.getSettings().setImageResource(R.drawable.more_settings_unclick_130);
                // Calls onResume directly to reapply the filter and rebuild the popup; an empty
                // result resets the filter to "all".
                onResume();
                if (list.size() == 0) {
                    currentIndex = 0;
                }
                break;
            default:
                break;
        }
    }
    
    // Converts dp to px as dip*density + 0.5; the 0.5 makes later int casts round to nearest. At
    // density 1.5, 10 dp gives 15.5 (cast 15) and 11 dp gives 17.0 (cast 17).
    private float dip2px(float dip){
    	
    	float density = getResources().getDisplayMetrics().density;
    	return dip * density + 0.5f;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the sort screen; null data means no result and nothing changes.
        switch (requestCode) {
            case 1:
                if (data != null) {
                    groups.clear();
                    // groups is replaced before initView so initView skips the database load and
                    // builds list in the returned order; the popup is rebuilt and the order stored
                    // afterwards.
                    groups = (ArrayList<MagazineGroup>) data.getSerializableExtra("groups");
                    if (list != null) {
                        list.clear();
                    }
                    initView();
                    initPopupWindow();
                    saveSort(groups);
                }
            default:
                break;
        }
    }

    /**
     * 保存排序
     */
    private void saveSort(ArrayList<MagazineGroup> groups) {

        // Writes ids and names as comma-joined strings with a trailing comma, e.g. ids a and b
        // become "a,b,". The editor is cleared first so the file holds only these two keys, and
        // commit writes synchronously.
        SharedPreferences sp = getSharedPreferences("groups", Context.MODE_APPEND);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        StringBuffer buffer_id = new StringBuffer();
        StringBuffer buffer_name = new StringBuffer();
        for (int i = 0; i < groups.size(); i++) {
            String groupId = groups.get(i).getCustomerId();
            String groupName = groups.get(i).getName();

            buffer_id.append(groupId + ",");
            buffer_name.append(groupName + ",");

        }
        edit.putString(sortIdKey, buffer_id.toString());
        edit.putString(sortNameKey, buffer_name.toString());
        edit.commit();
    }

    /**
     * 获取排序
     */
    @SuppressWarnings("deprecation")
	private void getSort() {

        newGroups = new ArrayList<MagazineGroup>();
        MagazineGroup magzineGroup;
        // The file name "groups" must match the one saveSort writes.
        SharedPreferences sp = getSharedPreferences("groups", Context.MODE_PRIVATE);
        String sortId = sp.getString(sortIdKey, null);
        String sortName = sp.getString(sortNameKey, null);
        if (sortId == null || sortName == null) {
            return;
        } else {
            // String.split drops trailing empty strings, so "a,b," gives two entries.
            String[] sortIds = sortId.split(",");
            String[] sortNames = sortName.split(",");
            // Example: 7 stored ids keep the database order; 8 or more replace it.
            if (sortIds.length < 8) {// 如果长度不够，不进行替换

            } else {
                groups.clear();
                groups.addAll(newGroups);

                // Rebuilt groups carry only an id and a name; names are read at the same index as
                // ids, so the stored name list must have at least as many entries as the id list.
                for (int i = 0; i < sortIds.length; i++) {
                    magzineGroup = new MagazineGroup();
                    magzineGroup.setCustomerId(sortIds[i]);
                    magzineGroup.setName(sortNames[i]);
                    groups.add(magzineGroup);
                }
            }
        }
    }

    // State 0 shows the list, 1 shows the empty view; other values change neither and only the
    // margin step below runs.
    private void showNoDataView(int state) {

        if (state == 0) {
            noDataLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else if (state == 1) {
            noDataLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // When half the available height is under 195 dp, the container gets a fixed 195 dp top
        // margin; e.g. screenHeight 300 px at density 1 gives 150 < 195.5, so the margin is
        // applied.
        if(screenHeight / 2 < dip2px(195)){
        	
 	         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
 	    	         RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
 	         params.addRule(RelativeLayout.CENTER_HORIZONTAL);
 	         params.topMargin = (int)dip2px(195);
 	         layout.setLayoutParams(params);
        }
    }

    /**
     * 获取最近下载的期刊
     */
    private void getNoReadMag() {

        // Builds a fresh list on each call from the unread-magazine query, using the same column
        // mapping as the group sections.
        noReadList = new ArrayList<MyMagazineInfo>();
        Cursor cursor = MagazineDBUtil.getInstance(this).getNoReadMagazine();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String magId = cursor.getString(cursor.getColumnIndex("MAG_ID"));
            String magTitle = cursor.getString(cursor.getColumnIndex("MAG_TITLE"));
            magTitle = segmentTitle(magTitle);
            String magVersion = cursor.getString(cursor.getColumnIndex("MAG_VERSION"));
            String magCategory = cursor.getString(cursor.getColumnIndex("MAG_CATEGORY"));
            String magCoverImgId = cursor.getString(cursor.getColumnIndex("MAG_COVER_IMG_ID"));
            String magContent = cursor.getString(cursor.getColumnIndex("MAG_CONTENT"));
            String magContentsImgId = cursor.getString(cursor.getColumnIndex("MAG_CONTENTS_IMG_ID"));
            int pagesCount = cursor.getInt(cursor.getColumnIndex("MAG_PAGES_COUNT"));
            int size_ = cursor.getInt(cursor.getColumnIndex("MAG_NUM_PAGES"));
            int magClickState = cursor.getInt(cursor.getColumnIndex("MAG_CLICK_STATE"));
            info = new MyMagazineInfo(magId, magTitle, magVersion, magCategory,
                    magCoverImgId, magContent, size_, magContentsImgId,
                    pagesCount);
            // Every unread entry is labelled "最近下载" (recently downloaded) instead of its group
            // name.
            info.setGroupName("最近下载");
            info.setMagClickState(magClickState);// -1表示已删除
            // Takes the customerId field's current value, which is whatever the last initView loop
            // left there.
            info.setGroupId(customerId);
            noReadList.add(info);
            cursor.moveToNext();

        }
        int count = cursor.getCount();
        // Padded to an even count like the group sections: 5 unread issues become 6 entries.
        if (count != 0) {
            if (count % 2 != 0) {
                info = new MyMagazineInfo();
                noReadList.add(info);
            }
        }
        cursor.close();
    }

    // Created during activity construction on the main thread, so messages run there and
    // exitAllActivities can touch the UI.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EXIT_APPLICATION:
                    exitAllActivities();
                    break;
            }
        }
    };

    private DeleteDialog exitDialog;
    private Dialog loadExitDialog;

    /**
     * 删除所选期刊的任务
     */
    private class DeletePicTask extends AsyncTask<MyMagazineInfo, Void, Void> {

        /**
         * Created in onPreExecute and cancelled at the end of onPostExecute, both on the UI
         * thread.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            // Indeterminate and not cancelable, so the user cannot leave the dialog while files
            // are being removed.
            progressDialog = ProgressDialog.show(MyMagazineActivityNews.this, null, getString(R.string.mag_delete_dialog), true, false);
        }

        @Override
        protected Void doInBackground(MyMagazineInfo... params) {

            // For each issue, in order: remove its download record, mark it deleted through the
            // provider, delete its files except the cover snapshot, then call fakeDelete.
            for (int i = 0; i < params.length; i++) {

                // 把数据库信息从下载表中删除
                DownloadManagerDBUtil downloadUtil = DownloadManagerDBUtil.getInstance(getApplicationContext());
                downloadUtil.delete(params[i].getMagId());

                ContentResolver mContentResolver = getApplicationContext().getContentResolver();
                Uri uri = DownloadContentProvider.MAGAZINE_CONTENT_URI;

                int customeId = MagazineDBUtil.getInstance(mContext).getMagCustomeId(params[i].getMagId());
                // Issues already at -1 skip the provider update; others get click state -1 and
                // page count 0 for their MAG_ID.
                if (params[i].getMagClickState() != -1) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("MAG_ID", params[i].getMagId());
                    contentValues.put("MAG_CLICK_STATE", -1);
                    contentValues.put("MAG_CUSTOME_ID", customeId);
                    contentValues.put("MAG_PAGES_COUNT", 0);
                    mContentResolver.update(uri, contentValues, "MAG_ID=?", new String[]{params[i].getMagId()});
                }

                String path = Directory.MAGAZINES + "/" + params[i].getMagId();
                File file = new File(path);
                // Only files directly inside the issue folder are deleted; the file named
                // cover_snapshot.jpg is kept.
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    for (File f : files) {
                        if (!f.getName().equals("cover_snapshot.jpg")) {
                            f.delete();
                        }
                    }
                }
                MagazineDBUtil.getInstance(mContext).fakeDelete(params[i].getMagId());

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            // Runs on the UI thread: resets the counter and edit mode, slides the bar out, reloads
            // the current filter, then closes the progress dialog.
            delCount = 0;
            editMode = false;
            animation = AnimationUtils.loadAnimation(mContext, R.anim.top_bar_translate_out);
            editBar.startAnimation(animation);
            editBar.setVisibility(View.INVISIBLE);
            String format = getString(R.string.edit_text);
            String simpleResult = String.format(format, delCount);
            editText.setText(Html.fromHtml(simpleResult));
            searchSelectGroupId(currentIndex);
            progressDialog.cancel();
        }
    }

    /**
     * 数据库观察者
     */
    private class DownloadContentObserver extends ContentObserver {

        /**
         * The Handler is created on the thread that builds the observer, the main thread in
         * onCreate, so onChange runs there and can update views.
         */
        public DownloadContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // Skipping the refresh in edit mode keeps the list and its delete marks from being
            // rebuilt under the user's selection.
            if (!editMode) {
                searchSelectGroupId(currentIndex);
            }

        }
    }

    /**
     * 重写后退键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        // Only a first back press (repeat count 0) is consumed; in edit mode it leaves edit mode,
        // otherwise it asks whether to exit. Any other key returns false.
        boolean falg = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	
            if (editMode) {
            	
            	editMode = false;
                animation = AnimationUtils.loadAnimation(mContext, R.anim.top_bar_translate_out);
                editBar.startAnimation(animation);
                editBar.setVisibility(View.INVISIBLE);
                
            if (adapter != null) {
            		
                // Clears every selected item's delete flag and redraws so the marks disappear.
                for (MyMagazineInfo i : magaInfoList) {
                    i.setDelOnclick(false);
                    }
                    adapter.changeData(MyMagazineActivityNews.this.list);
                }
            } else {
                exitDialog = new DeleteDialog();
                exitDialog.DeleteDialogBuilder(mContext);
                exitDialog.setContentText(getString(R.string.exit_dialog_title));
                exitDialog.setOkText(getString(R.string.exit_dialog_confirm));
                exitDialog.setCancelButtonText(getString(R.string.exit_dialog_cancel));
                exitDialog.setOkButtonListener(new DeleteDialog.OkButtonListener() {

                    @Override
                    public void okOnClick() {
                        // After confirmation a loading dialog with a custom layout is shown, and
                        // EXIT_APPLICATION is posted one second later so the dialog is visible
                        // before all activities close.
                        loadExitDialog = new AlertDialog.Builder(mContext).create();

                        loadExitDialog.show();
                        loadExitDialog.setContentView(R.layout.layout_exit_dialog);
                        handler.sendEmptyMessageDelayed(EXIT_APPLICATION, 1000);
                    }
                });
            }

            falg = true;
        }
        return falg;
    }
    
    /**
     * 判断SqLite是否有数据 true表示有数据 false表示没有数据
     */
    private boolean isHasData(){
    	
    	// True when TABLE_GROUP has at least one row; the cursor is closed on both branches.
    	boolean flag = false;
    	DatabaseHelper dbHelper = DatabaseHelper.newInstance(mContext);
    	dbHelper.getReadableDatabase();
    	// The query runs on the static DatabaseHelper.db field after getReadableDatabase has been
    	// called on the new helper.
    	Cursor cur = DatabaseHelper.db.query("TABLE_GROUP", null, null, null, null, null, null);
    	if (cur.moveToFirst()) {
    		
    		flag = true;
    		cur.close();
    	} else {
    		
    		cur.close();
    	}
    	
    	return flag;
    }
    
    /**
     * 进入编辑模式的方法，已在编辑模式时只清除标记
     */
    public static void startEdit(boolean isEditMode){
    	
    	// While already editing only the flag is cleared. Entering edit mode resets the count
    	// text, slides the bar in and empties the selection; this reads the static views, so
    	// initView must have run first.
    	if (isEditMode) {
            editMode = false;
        } else {
            editMode = true;
            delCount = 0;
            String format = mContext.getString(R.string.edit_text);
            String simpleResult = String.format(format, delCount);
            editText.setText(Html.fromHtml(simpleResult));
            animation = AnimationUtils.loadAnimation(mContext, R.anim.top_bar_translate_in);
            editBar.startAnimation(animation);
            editBar.setVisibility(View.VISIBLE);
            magaInfoList.clear();
            
        }
    }
}
