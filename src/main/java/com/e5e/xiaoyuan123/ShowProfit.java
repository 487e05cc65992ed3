/*
 * Shows the "mes" extra, set by Wjservice's message notification, in a single TextView, or an
 * empty string when the extra is absent.
 */
package com.e5e.xiaoyuan123;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.e5e.weijiaxyfq123.R;

public class ShowProfit extends Activity {
	private TextView showTxt = null;
	private String mes = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_profit);
		showTxt = findViewById(R.id.tvProfit);
		//获取数据
		Intent recIntent= this.getIntent();
		if(recIntent!=null){
			String par = recIntent.getStringExtra("mes");
			if(par!=null){
				mes = par;
			}
		}
		//显示
		showTxt.setText(mes);
	}
}
