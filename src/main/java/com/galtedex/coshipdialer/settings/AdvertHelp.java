/*
 * Loads advertisement definitions from ad.xml in the advertisement folder into three lists. Items
 * inside "main" go to top, "btn" to center and "sub" to end. getAdvertHelp hands out one shared
 * instance. initAllAdvert clears the lists and re-parses the file with AdvertPaser, an inner
 * handler that writes straight into that instance's lists. Each item's picture is decoded from the
 * same folder. Parse and I/O errors are only printed, so the lists keep whatever was added before
 * the failure, or stay empty if the file is missing.
 */
package com.galtedex.coshipdialer.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.galtedex.coshipdialer.net.NetAdvertisement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdvertHelp {
	
	/**
	 * Folder prefix shared by the XML file and every picture name inside it.
	 */
	private static final String ADVERT_PATH = NetAdvertisement.ADVERTISEMENT_PATH + File.separator;
	private static final String ADVERT_XML_NAME = "ad.xml";
	private static AdvertHelp mInstance;
	
	private LinkedList<Advert> allTopAdvert=new LinkedList<AdvertHelp.Advert>();
	private LinkedList<Advert> allCenterAdvert=new LinkedList<AdvertHelp.Advert>();
	private LinkedList<Advert> allEndAdvert=new LinkedList<AdvertHelp.Advert>();


	/**
	 * The getters hand out the live lists, which a later initAllAdvert clears and refills in
	 * place.
	 */
	public LinkedList<Advert> getAllTopAdvert() {
		return allTopAdvert;
	}
	public void setAllTopAdvert(LinkedList<Advert> allTopAdvert) {
		this.allTopAdvert = allTopAdvert;
	}
	
	public LinkedList<Advert> getAllCenterAdvert() {
		return allCenterAdvert;
	}
	public void setAllCenterAdvert(LinkedList<Advert> allCenterAdvert) {
		this.allCenterAdvert = allCenterAdvert;
	}
	
	public LinkedList<Advert> getAllEndAdvert() {
		return allEndAdvert;
	}
	public void setAllEndAdvert(LinkedList<Advert> allEndAdvert) {
		this.allEndAdvert = allEndAdvert;
	}
	
	public static AdvertHelp getAdvertHelp()
	{
		if(mInstance==null)
		{
			mInstance=new AdvertHelp();
		}
		return mInstance;
	}
	
	public void clearAdvert()
	{
		allTopAdvert.clear();
		allCenterAdvert.clear();
		allEndAdvert.clear();
	}
	
	public void addTopAdvert(Advert mAdvert)
	{
		allTopAdvert.add(mAdvert);
	}
	
	public void addCenterAdvert(Advert mAdvert)
	{
		allCenterAdvert.add(mAdvert);
	}
	
	public void addEndAdvert(Advert mAdvert)
	{
		allEndAdvert.add(mAdvert);
	}

	public enum ADTYPES{
		AD_TOP , AD_CENYER , AD_END
	}
	
	public void initAllAdvert()
	{
		// Clearing first keeps repeated loads from duplicating adverts.
		clearAdvert();
		InputStream instream = null;
		try {
			// A missing file raises FileNotFoundException, caught below as an IOException.
			instream = new FileInputStream(ADVERT_PATH + ADVERT_XML_NAME);
			SAXParserFactory factory=SAXParserFactory.newInstance();
			// the handler reads element names from localName, which only a namespace-aware parser fills
			factory.setNamespaceAware(true);
			SAXParser paser;
			paser = factory.newSAXParser();
			AdvertPaser personPaser=new AdvertPaser();
			paser.parse(instream, personPaser);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Parser state: addList is the list picked by the last section element, mAdvert is the item
	 * being built, and tagName is the element whose text is currently arriving.
	 */
	public final class AdvertPaser extends DefaultHandler {
		LinkedList<Advert> addList = null;
		private String tagName = null;
		private String uriOpen = "";
		private String picName = "";
		private Advert mAdvert = null;
		
		@Override
		public void startDocument() throws SAXException {
			
		}
		
		// External entities are never resolved
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			// Every external entity resolves to empty input, so nothing outside ad.xml is read.
			return new InputSource(new StringReader(""));
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			tagName = localName;
			// Section elements only switch the target list. An item outside any main, btn or sub
			// element leaves addList null, and its end tag then throws NullPointerException.
			if (AD_NODE_MAIN.equals(tagName)) {
				addList = allTopAdvert;
				
			} else if (AD_NODE_BTN.equals(tagName)) {
				addList = allCenterAdvert;
				
			}else if (AD_NODE_SUB.equals(tagName)) {
				addList = allEndAdvert;
				
			}
			if (AD_NODE_ITEM.equals(tagName)) {
				mAdvert = new Advert();
			} 
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (tagName != null) {
				String data = new String(ch, start, length);
				if (AD_NODE_TITLE.equals(tagName)) {
					// Title chunks are joined, starting from null on the first one.
					mAdvert.setTitle(mAdvert.getTitle() == null ? data : mAdvert.getTitle() + data);
				}else if (AD_NODE_URL.equals(tagName)) {
					// characters may deliver one text node in several chunks, so the URL is
					// accumulated and only stored at the end of jumpurl. Title and picture name
					// chunks are appended as well.
					uriOpen += data.toString();
				}else if (AD_NODE_PICURL.equals(tagName)){
					picName += data;
					Bitmap mBitmap = null;
					try {
						// The bitmap is decoded again after each chunk, so the decode of the
						// complete name, for example ADVERT_PATH + "a.png", is the one kept.
						// decodeFile gives null when the file is missing or can't be decoded.
						mBitmap = BitmapFactory.decodeFile(ADVERT_PATH + Uri.parse(picName));
					} catch (Exception e) {
						e.printStackTrace();
					}
					mAdvert.setmBitmap(mBitmap);
				}
				
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Adverts are appended in document order within their section.
			if (AD_NODE_ITEM.equals(localName)) {
				addList.add(mAdvert);
				mAdvert = null;
			}
			if (AD_NODE_URL.equals(localName)) {
				mAdvert.setUri(uriOpen);
				uriOpen = "";
			}
			if (AD_NODE_PICURL.equals(localName)) {
				picName = "";
			}
			// Clearing on every end tag keeps the whitespace between elements from being read as
			// text of the element that just closed.
			tagName = null;
		}
	}
	
	/**
	 * Holder for one advert; the bitmap is null when its picture could not be decoded.
	 */
	class Advert{
		private String title;
		private Bitmap mBitmap;
		private String uri;
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public Bitmap getmBitmap() {
			return mBitmap;
		}
		public void setmBitmap(Bitmap mBitmap) {
			this.mBitmap = mBitmap;
		}
		public String getUri() {
			return uri;
		}
		public void setUri(String uri) {
			this.uri = uri;
		}
	}
	
	/**
	 * Element names in ad.xml, compared against the parser's localName.
	 */
	private static final String AD_NODE_MAIN = "main";
	private static final String AD_NODE_BTN = "btn";
	private static final String AD_NODE_SUB = "sub";
	private static final String AD_NODE_ITEM = "item";
	private static final String AD_NODE_TITLE = "pictext";
	private static final String AD_NODE_PICURL = "picname";
	private static final String AD_NODE_URL = "jumpurl";
}
