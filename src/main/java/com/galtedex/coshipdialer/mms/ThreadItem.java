/*
 * Tracks one conversation thread: its numeric id, which can be filled in once while unset, and a
 * recipient set that can be replaced or extended and later reduced to phone strings. The id also
 * builds the thread's content URI.
 */
package com.galtedex.coshipdialer.mms;

import android.content.ContentUris;
import android.net.Uri;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public  class ThreadItem {
	static public final Uri CONTENT_URI = Uri.parse("content://mms-sms/");
	 public String recipents;
	 /**
	  * Duplicates collapse only as far as Recipent's own equals and hashCode allow.
	  */
	 HashSet<ConversationNew.Recipent> mrecipentSet= new HashSet<ConversationNew.Recipent>();
	long mThreadId;
	
	public ThreadItem(long id)
	{
		mThreadId = id;
	}
	
	/**
     * Returns the uri to this thread.
     */
    public Uri getUri() {
        return ContentUris.withAppendedId(Uri.withAppendedPath(
                CONTENT_URI, "conversations"), mThreadId);
    }
    
    public long getThreadId()
    {
    	return mThreadId;
    }
    
    
    public long ensureThreadId() {
       return mThreadId;
    }
    
    public void updateRecipents(Collection<ConversationNew.Recipent> rp)
    {
    	mrecipentSet.clear();
    	mrecipentSet.addAll(rp);
    }
    public void addRecipents(Collection<ConversationNew.Recipent> rp)
    {
    	mrecipentSet.addAll(rp);
    }
    
    public boolean hasRecipent()
    {
    	return mrecipentSet.size()>0;
    }
    public void fillTheardID(long threadid)
    {
    	// Only an id of zero or below counts as unset; any positive id makes this throw, so the id
    	// can be assigned once.
    	if(mThreadId>0)
    		throw new RuntimeException("thread id existed");
    	mThreadId = threadid;
    }
    
    
    public HashSet<String> getPhoneSet()
    {
    	HashSet<String> recipients = new  HashSet<String>();
    	Iterator<ConversationNew.Recipent> iterator = mrecipentSet.iterator();
    	while (iterator.hasNext()) {
    		ConversationNew.Recipent recipent = iterator.next();
    		// Two recipients sharing one phone string give a single entry.
    		recipients.add(recipent.phone);
    		
		}
    	return recipients;
    }
    
    public void markAsRead()
    {
    	
    }
    
    @Override
    public String toString() {
    		
    	return "[ th=="+ mThreadId+"]";
    }
	
}
