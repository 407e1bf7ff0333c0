/*
 * Shows a paged list of room appointments fetched from the server, filtered by six tab buttons,
 * and lets the user agree to or refuse pending ones. A tab click or a pull-up calls getData, which
 * opens a progress dialog and runs the request on a worker queue. The parsed rows come back to
 * mHandler on the main thread, which appends them to data, moves the offset on and redraws through
 * MyAdapter. The paging fields zpn, zrn, page and pageend, the tab in btnType and the request
 * counter are shared by these steps, so a tab change resets them together. A pending row's button
 * opens a popup that sends an approval PUT and drops the row on success; tapping the row opens a
 * detail screen whose result can also drop it.
 */
package com.cn.selnerix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.listview.XListView;
import cn.com.rmi.Constants;
import cn.com.util.ApiClass;
import cn.com.util.CustomDialog;
import cn.com.util.CustomProgressDialog;
import cn.com.util.StringUtil;
import cn.com.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the list screen and the XListView listener, so pull-to-refresh and
 * pull-up-to-load-more arrive as onRefresh and onLoadMore here.
 */
public class RoomYYLBListActivity extends Fragment implements XListView.IXListViewListener {
    protected static Context mContext = null;
    private XListView mListView;
    //自定义适配器
    MyAdapter adapter = null;
    /**
     * Reused by the worker loop in getData, which assigns a new HashMap to it for each row, so no
     * two rows in a page share one map.
     */
    Map<String, Object> map;
    private Handler mHandler;
    private Handler mHandler1;
    private LayoutInflater inflater;

    private static int refreshCnt = 0;
    //数据包
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    private ArrayList<String> items = new ArrayList<String>();

    private Handler zHandler;
    /**
     * Offset sent to the server. It starts at 0 and is set to page times zrn after each full page.
     */
    private int zpn = 0;
    /**
     * Page size sent as limit. A reply shorter than this marks the end of the list.
     */
    private int zrn = 20;
    /**
     * Number of the next page to fetch, counted from 1; used only to work out the next offset.
     */
    private int page = 1;
    /**
     * Becomes "end" once a short page arrives, after which load-more shows a toast instead of
     * fetching. Every tab click clears it.
     */
    private String pageend = "";
    /** Number of the latest page request; a page that an earlier request brings back is dropped. */
    private int request = 0;
    private String tokenId = "";
    /**
     * Selected tab, "1" to "6". Tab "5" asks the /mine endpoint with no state filter; every other
     * tab is sent as the state parameter.
     */
    private String  btnType = "1";
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    private RelativeLayout btn1, btn2, btn3, btn4, btn5, btn6;
    private TextView btn1tx, btn2tx, btn3tx, btn4tx, btn5tx, btn6tx;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_room_yylblist, container, false);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // Read once per view creation and appended to every request URL; an empty string is used
        // when nothing is stored.
        tokenId = prefs.getString("tokenId", "");

        btn1 = (RelativeLayout) view.findViewById(R.id.btn1);
        btn2 = (RelativeLayout) view.findViewById(R.id.btn2);
        btn3 = (RelativeLayout) view.findViewById(R.id.btn3);
        btn4 = (RelativeLayout) view.findViewById(R.id.btn4);
        btn5 = (RelativeLayout) view.findViewById(R.id.btn5);
        btn6 = (RelativeLayout) view.findViewById(R.id.btn6);
        btn1tx = (TextView) view.findViewById(R.id.btn1tx);
        btn2tx = (TextView) view.findViewById(R.id.btn2tx);
        btn3tx = (TextView) view.findViewById(R.id.btn3tx);
        btn4tx = (TextView) view.findViewById(R.id.btn4tx);
        btn5tx = (TextView) view.findViewById(R.id.btn5tx);
        btn6tx = (TextView) view.findViewById(R.id.btn6tx);
        // The highlight follows btnType, which lives on the fragment rather than the view, so a
        // recreated view marks the tab chosen last.
        if("1".equals(btnType)){
            btn1tx.setTextColor(Color.parseColor("#FF0000"));
        }else if("2".equals(btnType)){
            btn2tx.setTextColor(Color.parseColor("#FF0000"));
        }else if("3".equals(btnType)){
            btn3tx.setTextColor(Color.parseColor("#FF0000"));
        }else if("4".equals(btnType)){
            btn4tx.setTextColor(Color.parseColor("#FF0000"));
        }else if("5".equals(btnType)){
            btn5tx.setTextColor(Color.parseColor("#FF0000"));
        }else if("6".equals(btnType)){
            btn6tx.setTextColor(Color.parseColor("#FF0000"));
        }
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab handler clears the shown rows first and redraws, so the old tab's rows
                // vanish before the new request starts.
                data.clear();
                adapter.notifyDataSetChanged();

                btnType = "1";
                // The paging state must go back to its start values here; otherwise the new tab
                // would be asked for from the old offset, or stay stuck at "end".
                zpn = 0;
                page = 1;
                zrn = 20;
                pageend = "";
                btn1tx.setTextColor(Color.parseColor("#FF0000"));
                btn2tx.setTextColor(Color.parseColor("#555555"));
                btn3tx.setTextColor(Color.parseColor("#555555"));
                btn4tx.setTextColor(Color.parseColor("#555555"));
                btn5tx.setTextColor(Color.parseColor("#555555"));
                btn6tx.setTextColor(Color.parseColor("#555555"));

                // getData raises the request number, so any page still on its way for the tab left
                // behind is dropped by mHandler.
                getData();
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.clear();
                adapter.notifyDataSetChanged();

                btnType = "2";
                zpn = 0;
                page = 1;
                zrn = 20;
                pageend = "";
                btn1tx.setTextColor(Color.parseColor("#555555"));
                btn2tx.setTextColor(Color.parseColor("#FF0000"));
                btn3tx.setTextColor(Color.parseColor("#555555"));
                btn4tx.setTextColor(Color.parseColor("#555555"));
                btn5tx.setTextColor(Color.parseColor("#555555"));
                btn6tx.setTextColor(Color.parseColor("#555555"));
                getData();
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.clear();
                adapter.notifyDataSetChanged();
                btnType = "3";
                zpn = 0;
                page = 1;
                zrn = 20;
                pageend = "";
                btn1tx.setTextColor(Color.parseColor("#555555"));
                btn2tx.setTextColor(Color.parseColor("#555555"));
                btn3tx.setTextColor(Color.parseColor("#FF0000"));
                btn4tx.setTextColor(Color.parseColor("#555555"));
                btn5tx.setTextColor(Color.parseColor("#555555"));
                btn6tx.setTextColor(Color.parseColor("#555555"));
                getData();
            }
        });
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.clear();
                adapter.notifyDataSetChanged();

                btnType = "4";
                zpn = 0;
                page = 1;
                zrn = 20;
                pageend = "";
                btn1tx.setTextColor(Color.parseColor("#555555"));
                btn2tx.setTextColor(Color.parseColor("#555555"));
                btn3tx.setTextColor(Color.parseColor("#555555"));
                btn4tx.setTextColor(Color.parseColor("#FF0000"));
                btn5tx.setTextColor(Color.parseColor("#555555"));
                btn6tx.setTextColor(Color.parseColor("#555555"));
                getData();
            }
        });
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.clear();
                adapter.notifyDataSetChanged();

                btnType = "5";
                zpn = 0;
                page = 1;
                zrn = 20;
                pageend = "";
                btn1tx.setTextColor(Color.parseColor("#555555"));
                btn2tx.setTextColor(Color.parseColor("#555555"));
                btn3tx.setTextColor(Color.parseColor("#555555"));
                btn4tx.setTextColor(Color.parseColor("#555555"));
                btn5tx.setTextColor(Color.parseColor("#FF0000"));
                btn6tx.setTextColor(Color.parseColor("#555555"));
                getData();
            }
        });
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.clear();
                adapter.notifyDataSetChanged();

                btnType = "6";
                zpn = 0;
                page = 1;
                zrn = 20;
                pageend = "";
                btn1tx.setTextColor(Color.parseColor("#555555"));
                btn2tx.setTextColor(Color.parseColor("#555555"));
                btn3tx.setTextColor(Color.parseColor("#555555"));
                btn4tx.setTextColor(Color.parseColor("#555555"));
                btn5tx.setTextColor(Color.parseColor("#555555"));
                btn6tx.setTextColor(Color.parseColor("#FF0000"));

                getData();
            }
        });

        // Created in onCreateView on the main thread, before getData runs, because the worker
        // posts to it. what 1 appends a page of rows. what 3 redraws after an approval and toasts
        // the reply text. what 0 closes the dialog after a failed read. It also runs the delayed
        // refresh and load-more work.
        mHandler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // A page of an earlier request (another tab, say) does not belong to this list.
                    if (msg.arg1 != request) {
                        return;
                    }
                    List<Map<String, Object>> tempData = (List<Map<String, Object>>) msg.obj;
                    // Example with zrn 20: a full page of 20 rows at page 1 sets zpn to 20 and
                    // page to 2; the next full page sets zpn 40 and page 3; a page of 7 rows sets
                    // pageend to "end" and leaves the offset unchanged.
                    if (tempData.size() < zrn) {
                        pageend = "end";
                    } else {
                        zpn = page * zrn;
                        page++;
                    }
                    // Rows are appended, not replaced, because load-more asks for the next offset
                    // and the list keeps the earlier pages.
                    data.addAll(tempData);
                    adapter.notifyDataSetChanged();

                    dialog.dismiss();
                } else if (msg.what == 3) {
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                    // The reply text of an approval, built by the worker in showPop, is shown here
                    // on the main thread.
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                } else if (msg.what == 0) {
                    // A page could not be read; its toast is already on the way.
                    dialog.dismiss();
                }
            }
        };

        // The adapter must exist before getData runs, because the handler redraws through it when
        // the first page arrives.
        adapter = new MyAdapter(getActivity());
        //读取数据
        mListView = (XListView) view.findViewById(R.id.ConListView);
        mListView.setAdapter(adapter);
        // Pull-up leads to onLoadMore and pull-down to onRefresh, both through this fragment as
        // listener.
        mListView.setPullLoadEnable(true);//允许加载数据
        mListView.setPullRefreshEnable(true);//允许刷新
        mListView.setXListViewListener(this);//加入事件监听
        // The first page is asked for as soon as the view is built, with whatever tab and paging
        // state the fields hold.
        getData();
        // The popup menu is built once here and shared by every row; showPop rebinds its two
        // entries each time it opens.
        initPopWindow();
        return view;
    }

    /**
     * Replaced by every getData call; the handler dismisses whichever dialog the field holds when
     * its message arrives.
     */
    CustomProgressDialog dialog;

    private void getData() {
        // The dialog is created and shown on the calling thread, which is the main thread for tab
        // clicks, onCreateView and the delayed load-more runnable.
        dialog = new CustomProgressDialog(getActivity(), "", R.anim.loading);
        dialog.show();
        // Pre-increment, so the first request is 1; the captured copy travels in arg1 and lets
        // mHandler tell a current page from a stale one.
        final int sent = ++request;
        Utility.queueExecute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The paging fields are read on the worker thread when the task runs, not when
                // getData was called.
                String zpns = String.valueOf(zpn);
                String zrns = String.valueOf(zrn);
                String keywordStr = "";
                String statestr = "";
                String mine = "";
                // Example: tab "2" at offset 20 gives
                // /api/appointments?tokenId=…&state=2&offset=20&limit=20, while tab "5" gives
                // /api/appointments/mine?tokenId=…&offset=20&limit=20.
                if(!"5".equals(btnType)){
                    statestr = "&state="+btnType;
                }else {
                    mine =  "/mine";
                }

                String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/appointments"+mine+"?tokenId="+tokenId+statestr+"&offset=" + zpns + "&limit=" + zrns+keywordStr;
                String rtn = ApiClass.HttpGet(apiurl);

                try {
                    JSONObject json = new JSONObject(rtn);
                    String mesgstr = json.getString("message");
                    // When message is "ok", what 1 carries this page's rows to be appended. Any
                    // other message, no reply or an unreadable one ends in the catch below.
                    if ("ok".equals(mesgstr)) {
                        // The data field is read as a string and parsed again as an object, whose
                        // results array holds the rows.
                        JSONObject rtndata = new JSONObject(json.getString("data"));
                        JSONArray objList = rtndata.getJSONArray("results");//加载字符数组
                        List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
                        Integer total = Integer.valueOf(rtndata.getString("total"));

                        for (int i = 0; i < objList.length(); i++) {
                            JSONObject obj = objList.getJSONObject(i);
                            String solution = "";
                            String assessment = "";
                            String customProjectName = "";
                            String createdTime = "";
                            String state = "";
                            String  roomnametx = "";
                            String startDate = "";
                            String endDate = "";
                            String id = "";
                            String projectType = "";

                            String roomid = "";
                            String roomname = "";
                            String floor = "";
                            String code = "";

                            String userid = "";
                            String fullName = "";
                            // Each field is read only when present, so a missing field leaves an
                            // empty string and getView never meets a null for these keys.
                            if (obj.has("createdTime"))
                                createdTime = obj.getString("createdTime");
                            if (obj.has("startDate"))
                                startDate = obj.getString("startDate");
                            if (obj.has("endDate"))
                                endDate = obj.getString("endDate");
                            // Numeric state codes 1 to 5 are replaced by display labels (under
                            // approval, approved, rejected, revoked, deleted); any other code
                            // stays as the raw string. getView later compares against the label
                            // for code 1.
                            if (obj.has("state")){
                                state = obj.getString("state");
                                if("1".equals(state)){
                                    state = "审批中";
                                }else if("2".equals(state)){
                                    state = "审批通过";
                                }else if("3".equals(state)){
                                    state = "审批驳回";
                                }else if("4".equals(state)){
                                    state = "已撤销";
                                }else if("5".equals(state)){
                                    state = "已删除";
                                }
                            }
                            if (obj.has("id"))
                                id = obj.getString("id");
                            if (obj.has("projectType"))
                                projectType = obj.getString("projectType");
                            if (obj.has("customProjectName"))
                                customProjectName = obj.getString("customProjectName");
                            if (obj.has("solution"))
                                solution = obj.getString("solution");
                            if (obj.has("assessment"))
                                assessment = obj.getString("assessment");

                            // The room and createdUser values are read as strings and parsed again
                            // as nested objects; their missing fields also default to empty
                            // strings.
                            if (obj.has("room")) {
                                JSONObject roomjson =  new JSONObject(obj.getString("room"));
                                if (roomjson.has("id"))
                                    roomid = roomjson.getString("id");
                                if (roomjson.has("name"))
                                    roomname = roomjson.getString("name");
                                if (roomjson.has("floor"))
                                    floor = roomjson.getString("floor");
                                if (roomjson.has("code"))
                                    code = roomjson.getString("code");
                            }

                            if (obj.has("createdUser")) {
                                JSONObject userjson = new JSONObject(obj.getString("createdUser"));
                                if (userjson.has("id"))
                                    userid = userjson.getString("id");
                                if (userjson.has("fullName"))
                                    fullName = userjson.getString("fullName");
                            }

                            map = new HashMap<String, Object>();
                            map.put("solution", solution);
                            map.put("assessment", assessment);
                            map.put("customProjectName", customProjectName);
                            map.put("createdTime", createdTime);
                            map.put("state", state);
                            map.put("roomnametx", roomnametx);
                            map.put("startDate", startDate);
                            map.put("endDate", endDate);
                            map.put("id", id);
                            map.put("projectType", projectType);
                            map.put("roomid", roomid);
                            map.put("roomname", roomname);
                            map.put("floor", floor);
                            map.put("code", code);
                            map.put("userid", userid);
                            map.put("fullName", fullName);
                            tempData.add(map);
                        }
                        // The page goes back to the main thread with the request number, because
                        // data and the adapter are only touched there.
                        Message message = new Message();
                        message.obj = tempData;
                        message.what = 1;
                        message.arg1 = sent;
                        mHandler.sendMessage(message);
                    } else {
                        // Raised so that a reply whose message is not "ok" takes the same failure
                        // path as an unreadable one.
                        throw new JSONException(mesgstr);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Toasts cannot be shown directly from the worker thread, so the text goes
                    // through toastHandler; the what 0 message then closes the progress dialog.
                    showToastInHandler("读取数据失败！");
                    Message message = new Message();
                    message.obj = "";
                    message.what = 0;
                    mHandler.sendMessage(message);

                }
                return false;

            }
        });
    }

    /**
     * Called from the delayed load-more runnable. Fetches the next page unless the last one came
     * back short, in which case it only tells the user everything is loaded.
     */
    private void geneItems() {
        if (!"end".equals(pageend)) {
            getData();
        } else {
            Toast.makeText(getActivity(), "数据已全部加载完", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops both the pull-down and pull-up indicators and sets the shown refresh time from a
     * string resource.
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(getString(R.string.ganggang));
    }

    @Override
    public void onRefresh() {
        // Posted to mHandler, so the body runs on the main thread 2000 ms after the pull and then
        // stops the indicators through onLoad.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start = ++refreshCnt;
                items.clear();
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        // Runs 2000 ms after the pull-up on the main thread. onLoad stops the footer at once,
        // while the progress dialog from getData stays up until the page arrives.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                geneItems();
                onLoad();
            }
        }, 2000);
    }


    //自定义适配器
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        //构造函数
        MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() { //数据的总长
            // The list length follows data directly, so every change to data must be followed by
            // notifyDataSetChanged on the main thread.
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {//获得id
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            //item绘制
            if (convertView == null) {
                // The views are looked up once per new item view and kept in its tag, so recycled
                // views skip findViewById.
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.room_mk_list_item, null);
                holder.dmbutton = (RelativeLayout) convertView.findViewById(R.id.dmbutton);
                holder.OrderRL = (RelativeLayout) convertView.findViewById(R.id.OrderRL);
                holder.fullNameTX = (TextView) convertView.findViewById(R.id.fullNameTX);//申请人
                holder.statetx = (TextView) convertView.findViewById(R.id.statetx);//状态
                holder.roomnametx = (TextView) convertView.findViewById(R.id.roomnametx);//场地名称
                holder.startDateTX = (TextView) convertView.findViewById(R.id.startDateTX);//开始时间
                holder.endDateTX = (TextView) convertView.findViewById(R.id.endDateTX);//结束时间

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.fullNameTX.setText("申请人:" + data.get(position).get("fullName").toString().trim());//申请人
            holder.statetx.setText("状态:" + data.get(position).get("state").toString().trim());
            // Shows the room code in brackets before the room name, e.g. code "A1" and name "Hall"
            // give "(A1)Hall".
            holder.roomnametx.setText("(" + data.get(position).get("code").toString().trim()  + ")"+ data.get(position).get("roomname").toString().trim());
            holder.startDateTX.setText("开始时间:" + data.get(position).get("startDate").toString().trim());//开始时间
            holder.endDateTX.setText("结束时间:" + data.get(position).get("endDate").toString().trim());//结束时间

            // The listener is set again on every bind, because a recycled view may now show a
            // different position.
            holder.OrderRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), RoomApplyMXActivity.class);
                    intent.putExtra("id", data.get(position).get("id").toString().trim());
                    //传递Index位置
                    intent.putExtra("position", String.valueOf(position));
                    startActivityForResult(intent, 0);
                }
            });
            // Only rows whose state label is the one for code 1 get the action button; the view is
            // made invisible rather than gone for the rest, so it keeps its space.
            if("审批中".equals(data.get(position).get("state").toString().trim())){
                holder.dmbutton.setVisibility(View.VISIBLE);
                // The list view is passed as the popup's parent and the position picks the row in
                // showPop.
                holder.dmbutton.setOnClickListener(new popAction(parent, position));
            }else{
                holder.dmbutton.setVisibility(View.INVISIBLE);
            }

            return convertView;

        }

    }

    /**
     * Holds the looked-up child views of one item view; it is stored as that view's tag.
     */
    static class ViewHolder {
        public RelativeLayout dmbutton;
        public RelativeLayout OrderRL;
        public TextView endDateTX;
        public TextView fullNameTX;
        public ImageView itemico;
        public TextView statetx;
        public TextView roomnametx;
        public TextView startDateTX;
    }

    /**
     * Shared by all getView calls; each call assigns it before use, so it only ever holds the
     * holder of the view being bound.
     */
    private ViewHolder holder = null;
    public Map<String, String> iconMap = new HashMap<String, String>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent rdata) {
        super.onActivityResult(requestCode, resultCode, rdata);
        // Only a result code of 1 with a position extra removes a row; any other result leaves the
        // list as it is.
        if (resultCode == 1) {
            if (rdata != null) {
                Bundle bundle = rdata.getExtras();
                if (!StringUtil.isNullOrEmpty(bundle.getString("position"))) {
                    // Integer.parseInt returns an int, so the index form of remove is chosen: "3"
                    // removes the fourth row, not a matching object.
                    data.remove(Integer.parseInt(bundle.getString("position")));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private int start = 0;
    private String deptid;
    private String mobile;
    private String md5pwd;
    private String userid = "";
    private String lastShareContent;
    private String lastCommentId;
    private String lastShareId;

    private PopupWindow popupWindow;
    private TextView movebm;
    private TextView deleteself;
    private View splitv;

    //下拉
    private void initPopWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup menuView = (ViewGroup) layoutInflater.inflate(R.layout.item_operation_pop_menu, null, true);
        // Passing true makes the popup focusable, so it takes key events while shown.
        popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so a touch outside the popup can dismiss it; a transparent
        // one keeps the menu layout's own look.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        movebm = (TextView) menuView.findViewById(R.id.move_bm);
        deleteself = (TextView) menuView.findViewById(R.id.deleteself);
        popupWindow.setAnimationStyle(R.style.PopMenuAnimation);
    }

    //按钮的点击监听器
    public class popAction implements View.OnClickListener {
        /**
         * Row index in data captured when getView bound the button.
         */
        int position;

        public popAction(View view, int position) {
            this.position = position;
            this.view = (ViewGroup) view;
        }

        ViewGroup view;

        @Override
        public void onClick(View v) {
            int[] location = new int[2];
            // Screen coordinates of the tapped button, so the menu opens just under it.
            v.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            showPop(view, x, y, position);
        }
    }

    //点击后下拉出现的按钮
    public void showPop(ViewGroup parent, int x, int y, final int position) {
        // The tapped row, taken now on the main thread: its id goes to the server, and it is the
        // row removed after success, even if rows before it have gone meanwhile.
        final Map<String, Object> row = data.get(position);
        // With NO_GRAVITY, x and y count from the top-left of the window; the 30 px offset places
        // the menu below the button's top edge.
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y + 30);
        // These flags are set after the popup is shown, so they only take effect through the
        // update call at the end.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);


        //同时显示两块按钮
        movebm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing())
                    popupWindow.dismiss();

                // The entry labelled agree opens an opinion dialog; the request it sends has state
                // 0.
                final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), true, true, "请输入审批意见", "", true, 80);
                builder.setMessage("审批：同意");
                builder.setTitle("审批意见");
                builder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final EditText opinionET = builder.getEditText();
                                // An empty or blank opinion sends nothing and only shows a toast.
                                if (opinionET.getText().toString().trim().length() < 1) {
                                    Toast.makeText(getActivity(), "请输入审批意见!", Toast.LENGTH_SHORT).show();
                                } else {

                                    // The PUT runs on the worker queue; the reply and any row
                                    // removal come back through mHandler.
                                    Utility.queueExecute(new Callable<Boolean>() {
                                        @Override
                                        public Boolean call() throws Exception {
                                            String msgstr = "";//回调内容
                                            String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/appointments/" + row.get("id").toString().trim() + "/approval?tokenId=" + tokenId;
                                            System.out.println(apiurl);

                                            // JSONObject.quote escapes the opinion and wraps it in
                                            // quotes, so line breaks or quotes in the text keep
                                            // the body valid JSON.
                                            String jsonstr = "{\"state\":0,\"opinion\":" + JSONObject.quote(opinionET.getText().toString().trim()) + "}";
                                            System.out.println(jsonstr);
                                            JSONObject rtn = ApiClass.HttpPutData(apiurl, jsonstr);
                                            System.out.println(jsonstr);
                                            // A null reply posts nothing. On resultCode "0" the
                                            // row is removed on the main thread, together with the
                                            // redraw, before what 3 shows the reply text.
                                            if (rtn != null) {
                                                JSONObject rtndata = rtn.getJSONObject("rtndata");
                                                System.out.println(rtndata.toString());
                                                if ("0".equals(rtndata.getString("resultCode"))) {
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            data.remove(row);
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                    msgstr = "操作成功！";
                                                } else {
                                                    msgstr = "操作失败！" + rtndata.getString("message");
                                                }
                                                Message message = new Message();
                                                message.obj = msgstr;
                                                message.what = 3;
                                                mHandler.sendMessage(message);
                                            }
                                            return null;
                                        }
                                    });
                                    // This dialog is the opinion dialog passed to the listener,
                                    // not the progress-dialog field of the fragment.
                                    dialog.dismiss();
                                }
                            }
                        });

                builder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
        // The entry labelled disagree runs the same dialog and request as the one above, with
        // state 1 in the body.
        deleteself.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing())
                    popupWindow.dismiss();

                final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), true, true, "请输入审批意见", "", true, 80);
                builder.setMessage("审批：不同意");
                builder.setTitle("审批意见");
                builder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                final EditText opinionET = builder.getEditText();
                                if (opinionET.getText().toString().trim().length() < 1) {
                                    Toast.makeText(getActivity(), "请输入审批意见!", Toast.LENGTH_SHORT).show();
                                } else {

                                    Utility.queueExecute(new Callable<Boolean>() {
                                        @Override
                                        public Boolean call() throws Exception {
                                            String msgstr = "";//回调内容
                                            String apiurl = Constants.DEFAULT_SERVER_ADDR + "/api/appointments/" + row.get("id").toString().trim() + "/approval?tokenId=" + tokenId;
                                            System.out.println(apiurl);

                                            // Same body as the agree path except for state 1.
                                            String jsonstr = "{\"state\":1,\"opinion\":" + JSONObject.quote(opinionET.getText().toString().trim()) + "}";
                                            System.out.println(jsonstr);
                                            JSONObject rtn = ApiClass.HttpPutData(apiurl, jsonstr);
                                            System.out.println(jsonstr);
                                            // As in the agree path, a null reply posts nothing,
                                            // and on resultCode "0" the row removal is posted
                                            // before the what 3 message, so it runs first on the
                                            // main thread.
                                            if (rtn != null) {
                                                JSONObject rtndata = rtn.getJSONObject("rtndata");
                                                System.out.println(rtndata.toString());
                                                if ("0".equals(rtndata.getString("resultCode"))) {
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            data.remove(row);
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                    msgstr = "操作成功！";
                                                } else {
                                                    msgstr = "操作失败！" + rtndata.getString("message");
                                                }
                                                Message message = new Message();
                                                message.obj = msgstr;
                                                message.what = 3;
                                                mHandler.sendMessage(message);
                                            }
                                            return null;
                                        }
                                    });
                                    // Closes the opinion dialog once the request is queued,
                                    // without waiting for the reply.
                                    dialog.dismiss();
                                }
                            }
                        });

                builder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });

        // Applies the focus and outside-touch flags set after showAtLocation to the popup already
        // on screen.
        popupWindow.update();
        popupWindow.isShowing();
    }

    /**
     * Shows toast text sent from worker threads. It is created when the fragment is constructed,
     * so it runs on the looper of the thread that builds the fragment.
     */
    private Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message without a Bundle in obj is ignored; the text is read from the "msg" key.
            if (msg.obj != null) {
                Bundle bundle = (Bundle) msg.obj;
                String text = bundle.getString("msg");
                Toast.makeText(getActivity(), text,
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    // 在Handler中调用Toast.需要另开一个方法.
    public void showToastInHandler(String msg) {
        // Wraps the text in a Bundle under "msg", the key toastHandler reads, and queues it so any
        // thread can ask for a toast.
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        message.obj = bundle;
        toastHandler.sendMessage(message);
    }
}
