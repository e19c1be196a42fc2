/*
 * Keeps a process-wide registry of emoticon categories, made up of a static list of Cate objects
 * and a static map from each Cate to the Emo that parsed it. loadEmo starts a background thread
 * that copies the "emotion" asset tree to eCall/emotion on external storage. That thread then
 * parses each subfolder's emoji.xml while holding the class lock and sorts the categories by
 * priority. The static synchronized readers share that lock, so they wait until parsing finishes
 * and never see a half-filled registry. Icon lookups go from a category and a tag key to the
 * icon's file, then to a drawable id or to a bitmap decoded from the category's directory.
 */
package com.galtedex.coshipdialer.mms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.view.MessageBox;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * this class will  be singleton
 *
 */
public class IconManager {
	private static boolean end;
	public static final String ID_BIG_Mock="big";
	public static final String configName="emoji.xml";
	/**
	 * key is the tag text that lookups match against, and path is the image file name; the
	 * two-argument constructor leaves path null.
	 */
	public static class VIcon{
	    public String key;
		public String iconid;
		private String path;
		public VIcon(String k,String tconid) {
			key=k;
			iconid=tconid;
		}
		public VIcon(String tag,String tid,String file) {
		    key=tag;
            iconid=tid;
            path=file;
        }
		@Override
		public String toString() {
		    return "con: "+key+" ====="+iconid;
		}
        public String getPath() {
            return path;
        }
	}
	/**
	 * Sorted by pospriority. equals keeps Object identity and hashCode is not overridden, so map
	 * lookups need the very instance that was registered.
	 */
	public static class Cate implements Comparable<Cate>{
		private String name;
		private String id;
		private boolean isBig;
		private int bitmap;
		private int rownum;
		private int colnum;
		private int pospriority;
		private String mdir;
		private boolean isGif;
		private String mhead;
        public Cate(String tname,String tid,boolean tisBig) {
			name=tname;
			id=tid;
			isBig=tisBig;        
		}
         public void setBig() {
			isBig=true;
		}
         public String getId() {
            return id;
        }
        public boolean isBig() {
			return isBig;
		}
        public boolean isGif() {
            return isGif;
        }
        public void setGif(boolean f) {
            isGif=f;
        }
		@Override
		public int compareTo(Cate another) {
			// Ascending order: priorities 3, 1, 2 sort as 1, 2, 3.
			return pospriority>another.pospriority?1:pospriority<another.pospriority?-1:0;
		}
		public void setPri(int parseInt) {
			pospriority=parseInt;
		}
		public void setDir(String mdir) {
			this.mdir = mdir;
		}
		public String getDir(){
			return mdir;
		}
		@Override
		public boolean equals(Object o) {
			return super.equals(o);
		}
        @Override
        public String toString() {
            return "cont:"+name+"=="+id;
        }
        public void setHeadPic(String head) {
			mhead=head;
		}
        public String getHeadPic() {
            return mhead;
        }
	}
	private static final String TAG=IconManager.class.getSimpleName();
	
	public static final String ID_DEF = "default";
	/**
	 * Filled by parseSd and sorted afterwards; read through getCateInfo as a copy.
	 */
	private  static List<Cate> tcateList;
	private static IconManager instance;
	static{
	    instance=new IconManager();
	    tcateList=new ArrayList<IconManager.Cate>();
	    emoMap=new HashMap<IconManager.Cate, Emo>();
	    testMap();
	}
	private static boolean hintflag;
	/**
	 * The static block above already assigned this map, and a declaration with no initializer
	 * leaves that value in place.
	 */
	private static HashMap<Cate, Emo> emoMap;
	private IconManager() {}
	public static IconManager getInstance() {
	    instance.inti();
		return instance;
	}
    private void inti() {}
	/**
	 * Returns at once; the registry fills on the new thread, and readers calling in the meantime
	 * block on the class lock.
	 */
	public static void loadEmo(Context c){
	    final Context appCtx=c;
	    new Thread(new Runnable() {
            @Override
            public void run() {
                getSdemo(appCtx);
            }
        }).start();
	}
    private static void getSdemo(Context c) {
        // Target folder: <external storage>/eCall/emotion, which also serves as the root scanned
        // by parseSd.
        String dir=Environment.getExternalStorageDirectory().getPath()+File.separator+"eCall"+File.separator+"emotion";
        copyAssets(c, "emotion", dir);
        // The same monitor that the static synchronized readers use, so parsing and sorting happen
        // as one step for them.
        synchronized (IconManager.class) {
        try{
            parseSd(dir);            
        }catch(Exception e){
            Log.e(TAG, "===parseerror2==");
            e.printStackTrace();
        }
        // Sorting inside the lock keeps readers from ever seeing the list in parse order.
        Collections.sort(tcateList);
        }
        end=true;
    }
    private static void parseSd(String dir) {
        File f=new File(dir);
        File[] arr=f.listFiles();
        // Every entry of the folder is tried, and those without an emoji.xml inside are skipped.
        for (int i = 0 ; i<arr.length; i++) {
            File tf=new File(arr[i],configName);
            if (!tf.exists()){
                Log.d(TAG, " ignore===="+tf.getPath());
                continue;
            }
            // The subfolder path becomes the category's directory, which getSDDrawable later joins
            // with icon file names.
            Emo emo=new Emo(arr[i].getPath());
            emo.loadSDFile(tf.getPath());
            tcateList.add(emo.mcate);
            emoMap.put(emo.mcate, emo);
          
            Log.d(TAG,emo.mcate+"==="+emo.vlist.size());
        }
        
    }
    private static void loadDrawable(Context c) {
        // No directory is passed, so this category's getDir returns null.
        Emo e=new Emo(null);
        e.loadAssetFile(c, "emotion"+"/"+ID_DEF+"/"+configName);
        tcateList.add(e.mcate);
        emoMap.put(e.mcate, e);
    }
    private static List<VIcon> parseConfig(Context c,String propername){
		List<VIcon>  res=new ArrayList<VIcon>();
		InputStream in=null;
		try {
			in = c.getAssets().open(propername);
			Properties p= new Properties();
			// The "Unicode" charset decodes UTF-16 and uses the byte-order mark to choose the byte
			// order. The VIcons built here have no path, so getDefPicIdKey reports them as not
			// found.
			p.load(new InputStreamReader(in, "Unicode"));
			p.size();
			Set<Object> ss=p.keySet();
			for (Object ko : ss) {
				String key=(String) ko;
				String id= (String) p.get(ko);
				res.add(new VIcon(key,id));	
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (in!=null) {
				try {
					in.close();					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}
	
	public static void testMap(){
	}
	/**
	 * Fails, and shows the hint, when no category is loaded or when any category's directory has
	 * lost its emoji.xml.
	 */
	public static  boolean checkDir(){
	    List<Cate> clist=tcateList;
	    if(!MessUtil.isEmpty(clist)){
	        for (int i = 0; i < clist.size(); i++) {
                File f=new File(MessUtil.pathCat(clist.get(i).getDir(), configName));
                if (!f.exists()) {
                    makehint();
                    return false;
                }
            }
	    }else{
	        makehint();
	        return false;
	    }
 	    return true;
	}
	private static void makehint() {
	    // hintflag limits the toast to once per process; later failures are only logged.
	    if(hintflag){
	        Log.d(TAG, "=======ignore hint==========");
	    }else{
	        MessageBox.longShow(DialerApplication.getApplication(), R.string.mms_emo_data_complete_error);
	        hintflag=true;
	    }
    }
    /**
     * Returns a snapshot of the shared list even when the check fails.
     */
    public static synchronized List<Cate> getCateInfo(Context c) {
	    if (!checkDir()) {
	        Log.e(TAG, "======emo error=========");
        }
	    // A new list holding the same Cate instances, so they still work as keys for the
	    // identity-based map lookups.
	    List<Cate> res=new ArrayList<Cate>(tcateList);
		return res;
	}
	/**
	 * 根据图标名获得drawable资源ID
	 * 名称为null时返回NOFOUND_DRAWALE_ID
	 */
	public static int getDefPicId(Context c,String id_defkay){
	    // A null name gives NOFOUND_DRAWALE_ID (0); otherwise MessUtil.getDrawableId resolves the
	    // name.
	    return id_defkay==null?NOFOUND_DRAWALE_ID:MessUtil.getDrawableId(c, id_defkay);
	}
	/**
	 *根据tag文字获得图标ID 
	 */
	public static synchronized int getDefPicIdKey(Cate ca,Context c,String key){
	    Emo e=emoMap.get(ca);
	    String iconid=null;
	    List<VIcon> vlist=e.vlist;
	    // The scan has no break, so if two icons share a key the later one's path wins. The path
	    // is used here, not iconid.
	    for (int i = 0; i < vlist.size(); i++) {
	        if (key.equals(vlist.get(i).key)) {
	            iconid=vlist.get(i).path;
            }
        }
	    int id;
	    // No matching key, or an empty path, gives NOFOUND_DRAWALE_ID (0).
	    if(TextUtils.isEmpty(iconid)){
	        Log.d(TAG, "=====id2===="+iconid);
	        id=NOFOUND_DRAWALE_ID;
	    }else{
	        id = MessUtil.getDrawableId(c, iconid);
	    }
	    return id;
	}
	/**
	 * 获取图片ID
	 */
    public static int findPicIDbyKey(Cate ca, String key,Context co) {
        // An empty key is only logged and the lookup still runs.
        if(TextUtils.isEmpty(key)){
            Log.d(TAG, "===findpic===="+ca);
        }
        IconManager.getInstance();
        int id = IconManager.getDefPicIdKey(ca, co, key);
        return id;
    }
	/**
	 * asset拷贝到sd以提供统一的文件处理方式
	 * 来源assets oldPath<br>
	 * 目的地newPath<br>
	 * 子目录会被递归拷贝
	 */
      public static void copyAssets(Context context, String oldPath, String newPath) {
      try {
        String[] fileNames = context.getResources().getAssets().list(oldPath);
        File mWorkingPath = new File(newPath);
        //if this directory does not exists, make one.
        if (!mWorkingPath.exists()) {
          if (!mWorkingPath.mkdirs()) {
          }
        }
        for (int i = 0; i < fileNames.length; i++) {
          InputStream in=null;
          OutputStream out=null;
          try {
	              String fileName=fileNames[i];
	              // A name without a dot is treated as a folder and copied recursively; every
	              // other name is copied as a file.
	              if (!fileName.contains(".")) {
		                  Log.d(TAG, "=cp dir======="+fileName);
		                  if (0 == oldPath.length()) {
		                    copyAssets(context, fileName, newPath+fileName+"/");
		                  } else {
		                    // For oldPath "emotion", newPath "/x/emotion" and the entry "default",
		                    // the recursion gets "emotion/default" and "/x/emotion/default/".
		                    copyAssets(context, oldPath + "/" + fileName, newPath+"/"+fileName+"/");
		                  }
	              continue;
	          }				
              File outFile = new File(mWorkingPath, fileName);
              // Any existing copy is replaced, so each run refreshes the files from assets.
              if (outFile.exists())
                outFile.delete();
              if (0 != oldPath.length()) {
                in = context.getAssets().open(oldPath + "/" + fileName);
              } else {
                in = context.getAssets().open(fileName);
              }
              out = new FileOutputStream(outFile);
              byte[] buffer = new byte[1024];
              int len;
              // Copies in 1 KB chunks until read returns no more bytes; an error on one file is
              // printed and the loop moves on to the next.
              while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
              }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally{
                if (in!=null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out!=null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
       } catch (IOException e) {
            Log.e(TAG, "exception===");
            e.printStackTrace();
        }
    }
	public static synchronized List<VIcon> getViconByCate(Cate ca,Context ctx) {
        // Keyed by Cate identity, so ca must be an instance taken from the registry.
        return emoMap.get(ca).vlist;
    }
    public static Drawable getSDDrawable(Context ctx,Cate ca,String path) {
        //根据path path文件夹+文件名 ,拿到图片
        String fullName = makefullname(ca.getDir(),path) ;
        Log.d(TAG, "===fullName====="+fullName);
        
        Bitmap bm = MessUtil.decodeBitmapDef(fullName);
        return new BitmapDrawable(bm);
    }
    public static String makefullname(String mDir, String path) {
       // "/x/set" with "a.png" gives "/x/set/a.png", and "/x/set/" adds no second slash.
       return mDir.endsWith("/")?mDir+path:mDir+"/"+path;
    }
	public static final int NOFOUND_DRAWALE_ID = 0;
}
