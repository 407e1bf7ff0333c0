/*
 * Shows an experiment-solution text in an editable field and, on confirm, sends the trimmed text
 * back to the activity that started it. The caller must supply both the "solutionstr" and "type"
 * extras. When type is "show", the confirm button is hidden, so nothing can be returned. Empty
 * text is refused with a toast.
 */
package com.cn.selnerix;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.util.StringUtil;

public class SolutionEditETActivity extends BaseActivity {
	private Button ok_btn;
	private EditText solutionET;
	private String tokenId = "";
	private String solutionstr = "";
	private String type = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_solution_edit_et);
		tokenId = PreferenceManager.getDefaultSharedPreferences(this).getString("tokenId", "");
		Bundle bundle = getIntent().getExtras();
		// getString returns null for a missing key, so calling toString() here throws if either
		// extra is absent.
		solutionstr = bundle.getString("solutionstr").toString().trim();
		type = bundle.getString("type").toString().trim();
		TextView head_title = (TextView) this.findViewById(R.id.pub_header_title);
		head_title.setText("实验方案");
		findViewById(R.id.title_back).setVisibility(View.VISIBLE); // 返回

		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setOnClickListener(new View.OnClickListener() { // 返回按钮
			public void onClick(View v) {
				SolutionEditETActivity.this.finish();
			}
		});
		
		solutionET = (EditText) findViewById(R.id.solutionET);
		solutionET.setText(solutionstr);
		ok_btn = (Button) findViewById(R.id.ok_btn);
		if ("show".equals(type)) {
			ok_btn.setVisibility(View.GONE);
		}
		ok_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					solutionstr = solutionET.getText().toString().trim();
					if(StringUtil.isNullOrEmpty(solutionstr)){
						showToastInHandler("请输入实验方案！");
					}else{
						Intent resultIntent=new Intent();
						Bundle bundle=new Bundle();
						bundle.putString("solutionstr", solutionstr);
						resultIntent.putExtras(bundle);
						// The caller must match result code 5 to read "solutionstr". Leaving by
						// the back button sets no result, so the caller gets RESULT_CANCELED.
						setResult(5, resultIntent);
						SolutionEditETActivity.this.finish();
					}
				}
			});
	}

}
