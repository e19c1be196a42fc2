/*
 * Loads one emoticon set from an XML configuration, read from a file path or from an app asset,
 * into a category descriptor and a list of icons. The caller builds an instance with the set's
 * directory, calls loadSDFile or loadAssetFile, and then reads mcate and vlist directly. Both
 * loaders open a stream, hand it to loadFile, and close it in finally. loadFile walks the
 * pull-parser events once, building the category from a Catalog element and one icon per Emoticon
 * element.
 */
package com.galtedex.coshipdialer.mms;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Emo{
    public static final String TAG_CATE="Catalog";
    public static final String TAG_ICON="Emoticon";
    public static final String TAG_ROOT="PopoEmoticons";
    /**
     * Reassigned for each Catalog element, so the last one read wins; stays null when the XML has
     * no Catalog element or cannot be read.
     */
    IconManager.Cate mcate=null;
    /**
     * One entry per Emoticon element, in document order; entries accumulate across every load made
     * on the same instance.
     */
    List<IconManager.VIcon> vlist=null;
    /**
     * Copied onto the category through setDir, so later image paths resolve relative to this
     * directory.
     */
    private String mdir;
    public Emo(String emodir) {
        mdir=emodir;
        vlist=new ArrayList<IconManager.VIcon>();
    }
	public static String parse(Context d){
		d.getResources();
		XmlResourceParser xrp=null;
        try {
            int cat_counter=0;
            int counter=0;
			while(xrp.getEventType()!=XmlPullParser.END_DOCUMENT){//循环解析到到文件末。。
				if(xrp.getEventType() == XmlPullParser.START_TAG){
					String tagname=xrp.getName();
					if(tagname.equals(TAG_CATE)){
						cat_counter++;
						StringBuilder sb = new StringBuilder("");
						sb.append("\ufffd\ufffd\ufffd\u01f5\ufffdcate::"+cat_counter+"\n");
						String title=xrp.getAttributeValue(0);
						System.out.println(title);				
					}else if(tagname.equals(TAG_ICON)){ 
                        counter++;   
                        StringBuilder sb = new StringBuilder("");
                        sb.append("\ufffd\ufffd\ufffd\u01f5\ufffdcion::"+counter+"\n");
						xrp.getAttributeCount();//获得某标记的属性数
						xrp.getAttributeName(0);
						sb.append("id\ufffd\ufffd" + xrp.getAttributeValue(0)+"\t");
						sb.append("tag\ufffd\ufffd" + xrp.getAttributeValue(1)+"\t");
						sb.append("file\ufffd\ufffd" + xrp.getAttributeValue(2)+"\t");
						System.out.println(sb);
					}else if(tagname.equals(TAG_ROOT)){    
						System.out.println(tagname);	
					}
				}else if(xrp.getEventType() == XmlPullParser.END_TAG){
				}else if(xrp.getEventType() == XmlPullParser.TEXT){       
				}
			   xrp.next();
			}
        } catch (XmlPullParserException xppe) {
        }catch (IOException ioe) {
            ioe.printStackTrace();
        }
		return null;
	}
    /**
     * Errors are printed and not rethrown, including a NumberFormatException from a bad priority,
     * so the caller learns of a failed load only by finding mcate still null.
     */
    public void loadSDFile(String f) {
    	
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                loadFile(fis);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }finally{
            	if (fis!=null) {
            		try {
						fis.close();						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
            }
            
    }
    /**
     * The path is relative to the assets root; failures are handled as in loadSDFile.
     */
    public void loadAssetFile(Context c,String f) {
        AssetManager am=c.getAssets();
        InputStream in=null;
        try {
        in = am.open(f);
        loadFile(in);
      }catch(FileNotFoundException e) {
          e.printStackTrace();
      }catch(Exception e) {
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
    }
    private void loadFile(InputStream in) {
        // Attributes are read by position, not by name, so the attribute order in the XML is part
        // of the format.
        XmlPullParser xrp=Xml.newPullParser();
         try {
            xrp.setInput(in,"UTF-8");
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
            Log.e("ecallemo", " parser error======");
        }
        try {
            int cat_counter=0;
            int counter=0;
            while(xrp.getEventType()!=XmlPullParser.END_DOCUMENT){//循环解析到到文件末。。   
                if(xrp.getEventType() == XmlPullParser.START_TAG){
                    String tagname=xrp.getName();
                    if(tagname.equals(TAG_CATE)){
                        cat_counter++;
                        StringBuilder sb = new StringBuilder("");
                        sb.append("\ufffd\ufffd\ufffd\u01f5\ufffdcate::"+cat_counter+""+"\n");
                        // Catalog attributes by position: 0 title, 1 id, 2 big flag, 3 priority, 4
                        // gif flag, and an optional 5 head picture.
                        String title=xrp.getAttributeValue(0);
                        String tid=xrp.getAttributeValue(1);
                        String big=xrp.getAttributeValue(2);
                        // Only the exact lowercase "true" sets big, while the gif flag below
                        // ignores case, so "TRUE" gives big false but gif true.
                        boolean isbig="true".equals(big)?true:false;
                        mcate=new IconManager.Cate(title,tid,isbig);
                        String pri=xrp.getAttributeValue(3);
                        // A non-numeric priority throws out of loadFile and ends parsing, leaving
                        // any later Emoticon elements unread.
                        mcate.setPri(Integer.parseInt(pri));
                        mcate.setDir(mdir);
                        String isgif=xrp.getAttributeValue(4);
                        mcate.setGif("true".equalsIgnoreCase(isgif));
                        // The head picture is read only when the Catalog element has more than
                        // five attributes.
                        if(xrp.getAttributeCount()>5){
                        String head=xrp.getAttributeValue(5);		
                        mcate.setHeadPic(head);
                        }
                    }else if(tagname.equals(TAG_ICON)){                        
                        counter++;
                        // Attribute 1 becomes the key, attribute 0 the iconid and attribute 2 the
                        // path; for id="e1" tag="[smile]" file="smile.png" that gives key
                        // "[smile]", iconid "e1" and path "smile.png".
                        IconManager.VIcon vb=new IconManager.VIcon(xrp.getAttributeValue(1),xrp.getAttributeValue(0),xrp.getAttributeValue(2));
                        vlist.add(vb);
                    }else if(tagname.equals(TAG_ROOT)){                        
                        System.out.println("root:"+tagname);    
                    }
                }else if(xrp.getEventType() == XmlPullParser.END_TAG){
                }else if(xrp.getEventType() == XmlPullParser.TEXT){       
                }
               // Advances one event; the loop ends when the parser reports END_DOCUMENT.
               xrp.next();
            }
        } catch (XmlPullParserException xppe) {
            xppe.printStackTrace();
        }catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
