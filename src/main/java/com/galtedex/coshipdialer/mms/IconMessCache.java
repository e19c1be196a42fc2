/*
 * Maps emoji identifier strings to drawable resource ids and loads the emoji definitions list from
 * the icondef.ini asset. A static block fills the static lookup map mp when the class loads, and
 * mapToPicId reads that map. getVicon reads the asset only on its first call and keeps the
 * resulting list in the static clist, which every later call returns. getCateInfo reports a single
 * emoji category, and Cate and VIcon are the plain holders handed back to callers.
 */
package com.galtedex.coshipdialer.mms;

import android.content.Context;

import com.galtedex.coshipdialer.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class IconMessCache {
	private static IconMessCache instance = new IconMessCache();
	
	/**
	 * Filled by getVicon on its first call and returned unchanged afterwards, including when the
	 * asset load failed and left it empty.
	 */
	private static List<VIcon> clist;//VIcon type
	public HashMap<String, Integer> iconMap = new HashMap<String, Integer>();
	
	static {
		// Fills mp when the class loads. mp is declared further down without an initializer, so
		// that declaration does not overwrite the map built here.
		testMap();
	}
	
	private IconMessCache() {
	}

	public static IconMessCache getInstance() {
		instance.inti();
		return instance;
	}
	
	private void inti() {
	}
	
	public int getIconID(String str){
		return iconMap.get(str);
	}
	
	/**
	 * The Cate argument is not read. The list is created and stored before the asset is opened, so
	 * a second call never rereads the file. Entries follow the Properties key set's hash order,
	 * not their order in the file.
	 */
	public static List<VIcon> getVicon(Cate c,Context con) {
		if(clist != null)
			return clist;
		else
			clist = new ArrayList<VIcon>();
		
		//loading properties
		InputStream in = null;
		try {
			in = con.getAssets().open("icondef.ini");
			Properties prop = new Properties(); 
			// Decodes the asset with the charset named "Unicode" before parsing its key=value
			// lines.
			prop.load( new InputStreamReader(in,"Unicode"));
			prop.size();
			Set set = prop.keySet();
			
			for (Iterator it = set.iterator(); it.hasNext();) {
			    String k = (String) it.next();
			    String v = (String) prop.get(k);
			    // Each property name becomes VIcon.key and its value becomes VIcon.iconid, while
			    // path stays null.
			    clist.add(new VIcon(k,v));
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return clist;
	}
	
	public static void testMap(){
		mp = new HashMap<String, Integer>();
		// Keys spell the resource name as text, so a stored string such as "R.drawable.emoji_05"
		// can be turned back into its drawable id by mapToPicId.
		mp.put("R.drawable.emoji_01", 		R.drawable.emoji_01);
		mp.put("R.drawable.emoji_00", 		R.drawable.emoji_00);
		mp.put("R.drawable.emoji_02", 		R.drawable.emoji_02);
		mp.put("R.drawable.emoji_03", 		R.drawable.emoji_03);
		mp.put("R.drawable.emoji_04", 		R.drawable.emoji_04);
		mp.put("R.drawable.emoji_05", 		R.drawable.emoji_05);
		mp.put("R.drawable.emoji_06", 		R.drawable.emoji_06);
		mp.put("R.drawable.emoji_145", 		R.drawable.emoji_145);
		mp.put("R.drawable.emoji_07", 		R.drawable.emoji_07);
		mp.put("R.drawable.emoji_08", 		R.drawable.emoji_08);
		mp.put("R.drawable.emoji_10", 		R.drawable.emoji_10);
		mp.put("R.drawable.emoji_11", 		R.drawable.emoji_11);
		mp.put("R.drawable.emoji_12", 		R.drawable.emoji_12);
		mp.put("R.drawable.emoji_13", 		R.drawable.emoji_13);
		mp.put("R.drawable.emoji_14", 		R.drawable.emoji_14);
		mp.put("R.drawable.emoji_15", 		R.drawable.emoji_15);
		mp.put("R.drawable.emoji_16", 		R.drawable.emoji_16);
		mp.put("R.drawable.emoji_17", 		R.drawable.emoji_17);
		mp.put("R.drawable.emoji_18", 		R.drawable.emoji_18);
		mp.put("R.drawable.emoji_19", 		R.drawable.emoji_19);
		mp.put("R.drawable.emoji_20", 		R.drawable.emoji_20);
		mp.put("R.drawable.emoji_21", 		R.drawable.emoji_21);
		mp.put("R.drawable.emoji_22", 		R.drawable.emoji_22);
		mp.put("R.drawable.emoji_23", 		R.drawable.emoji_23);
	}
	public static List<Cate> getCateInfo(Context c) {
		List<Cate> clist = new ArrayList<Cate>();
		
		// Returns a single category "def" with a count of 25; the Context is not used.
		clist.add(new Cate("def", "def", 25));
		
		return clist;
	}
	
	private static HashMap<String, Integer> mp;
	/**
	 * An unknown or null key falls back to emoji_00. For example, "R.drawable.emoji_09" has no
	 * entry, so the result is R.drawable.emoji_00.
	 */
	public static int mapToPicId(String iconid){
		return mp.get(iconid) == null ? R.drawable.emoji_00 : mp.get(iconid);
	}
	
	/**
	 * Describes an emoji category; only id and count are exposed through getters.
	 */
	public static class Cate{
		public Cate(String tname, String tid, int tcount) {
			name = tname;id = tid;count = tcount;
		}
		
		public String getId() {
			return id;
		}
		
		public int getCount(){
			return count;
		}
		private int count;
		
		private String id;
		private String name;
		private int bitmap;
		
		//row column 
		private int rownum;
		private int colnum;
	}
	
	/**
	 * One entry of icondef.ini: key is the property name and iconid is its value. path is not set
	 * by the constructor.
	 */
	public static class VIcon {
		public String key;
		public String iconid;
		public String path;
		
		public VIcon(String keyT, String i) {
			key = keyT;iconid = i;
		}
	}
}
