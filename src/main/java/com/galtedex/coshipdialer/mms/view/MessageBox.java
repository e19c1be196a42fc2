/*
 * Static helpers that show a Toast with a string or a string resource id, in short or long
 * duration, making a new Toast for each call.
 */
package com.galtedex.coshipdialer.mms.view;

import android.content.Context;
import android.widget.Toast;

public class MessageBox {

	static Toast toast ;
	public static  void shortShow(Context ctx ,String msg){
		Toast t = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
		t.show();
	}
	
	public static void shortShow(Context ctx, int msgid) {
		Toast t = Toast.makeText(ctx, msgid, Toast.LENGTH_SHORT);
		t.show();
	}

	public static void longShow(Context ctx, int msgid) {
		Toast t = Toast.makeText(ctx, msgid, Toast.LENGTH_LONG);
		t.show();
	}
	public static void longShow(Context ctx, String msg) {
		Toast t = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
		t.show();
	}
}
