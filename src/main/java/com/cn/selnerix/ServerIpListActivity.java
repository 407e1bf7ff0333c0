/*
 * Lists the saved server addresses from default preferences as two lists kept index-aligned: ips,
 * and uns_pwds, whose entries are user|password. Tapping a row asks for confirmation, then removes
 * the same index from both lists, writes both back and refreshes the list.
 */
package com.cn.selnerix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 服务器地址管理：列出登录时保存的地址，点击一项确认后删除。
 * ips 为 "ip1,ip2,…"，uns_pwds 按相同顺序为 "用户名|密码,…"，两者一起删除。
 */
public class ServerIpListActivity extends BaseActivity {

	private List<String> ips = new ArrayList<String>();
	private List<String> uns_pwds = new ArrayList<String>();
	private SharedPreferences setting;
	MyAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_ip_list);

		((TextView) findViewById(R.id.pub_header_title)).setText("服务器地址管理");
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setting = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty "ips" is skipped because "".split(",") returns one empty element, which would
		// show as a blank row.
		if (!"".equals(setting.getString("ips", ""))) {
			ips.addAll(Arrays.asList(setting.getString("ips", "").split(",")));
			// uns_pwds needs at least as many entries as ips, because getView reads it at the same
			// position.
			uns_pwds.addAll(Arrays.asList(setting.getString("uns_pwds", "").split(",")));
		}

		adapter = new MyAdapter(this);
		ListView listView = (ListView) findViewById(R.id.iplist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(ServerIpListActivity.this).setTitle("删除服务器地址")
						.setMessage("确定删除 " + ips.get(position) + " 吗？")
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removing the same index from both lists keeps them paired. For
								// example, with ips "a,b" and uns_pwds "u1|p1,u2|p2", deleting row
								// 0 leaves "b" and "u2|p2".
								ips.remove(position);
								uns_pwds.remove(position);
								// Joining an empty list gives "", which matches the empty check in
								// onCreate the next time the screen opens. commit writes
								// synchronously.
								setting.edit().putString("ips", TextUtils.join(",", ips))
										.putString("uns_pwds", TextUtils.join(",", uns_pwds)).commit();
								adapter.notifyDataSetChanged();
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		});
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ips.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position; rows are read from ips and uns_pwds by index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.server_ip_item, null);
				holder.iptx = (TextView) convertView.findViewById(R.id.iptx);
				holder.untx = (TextView) convertView.findViewById(R.id.untx);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.iptx.setText(ips.get(position));
			// split takes a regex, so the bar is escaped. Element 0 is the user name, and the
			// password is never shown. An entry with no bar is shown whole.
			holder.untx.setText("用户名：" + uns_pwds.get(position).split("\\|")[0]);
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView iptx, untx;
	}
}
