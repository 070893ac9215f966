/*
 * Reads name and number pairs from the device phone contacts and then from the SIM provider into
 * one list of PhoneContact objects. Device rows come first and SIM rows after, and rows with an
 * empty number are skipped. Duplicates are kept, so a contact with two numbers yields two entries.
 * If any step throws, a toast is shown and null is returned instead of a list.
 */
package com.rensaza.taskplus.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.PhoneContact;

import java.util.ArrayList;
import java.util.List;

public class PhoneUtil {
	/**
	 * Overwritten by each getPhone call and also used by the catch block to build the toast.
	 */
	Context mContext = null;
	
	//联系人显示名称   
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;  
       
    //电话号码   
    private static final int PHONES_NUMBER_INDEX = 1;  
       
    //查询的字段   
    private static final String[] PHONES_PROJECTION = new String[] {   
    	ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
    	ContactsContract.CommonDataKinds.Photo.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID};   
	public List<PhoneContact> getPhone(Context context) {
		List<PhoneContact> mContacts = new ArrayList<PhoneContact>();
			
		mContext = context;
		try {
			// 获取本地通讯录
			ContentResolver resolver = mContext.getContentResolver();   
			Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,PHONES_PROJECTION,  
	                 null,null,null);  
			
			   if(phoneCursor != null){   
			       while(phoneCursor.moveToNext()){   

			        //得到手机号码   
			        PhoneContact contact =   new PhoneContact();
			        // The indexes 0 and 1 refer to positions in PHONES_PROJECTION, so reordering
			        // that array changes which column is read.
			        String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);   
			        //当手机号码为空的或者为空字段 跳过当前循环   
			        if(TextUtils.isEmpty(phoneNumber))   
			        	continue; 
			        
			         contact.setNumber(phoneNumber);  
		
			        //得到联系人名称   
			        String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);   
			        contact.setName(contactName);  
			        mContacts.add(contact);			 
			       }   		          
			       phoneCursor.close();   
			    }   

			// 获取sim卡内通讯录
			   Uri uri = Uri.parse("content://icc/adn");   
			   Cursor simCursor = resolver.query(uri,PHONES_PROJECTION,  
			           null,null,null);   
			   
			   if(simCursor != null){   
			       while(simCursor.moveToNext()){   
			         PhoneContact contact =   new PhoneContact();  
			        //得到手机号码   
			        String phoneNumber = simCursor.getString(PHONES_NUMBER_INDEX);   
			        //当手机号码为空的或者为空字段 跳过当前循环   
			        if(TextUtils.isEmpty(phoneNumber))   
			            continue;  
			        contact.setNumber(phoneNumber);  
			        
			        //得到联系人名称   
			        String contactName = simCursor.getString(PHONES_DISPLAY_NAME_INDEX);   
			        contact.setName(contactName);  
			        mContacts.add(contact);			 

			       }   
			          
			       simCursor.close();   
			       // When the SIM cursor is null, control falls through to the final return, which
			       // hands back the same device-only list.
			       return mContacts;
			    }   
		} catch (Exception e) {
			Toast.makeText(mContext,
					mContext.getResources().getString(R.string.phoneUtil),
					Toast.LENGTH_SHORT).show();
			// Callers must handle a null result, which signals a failure rather than an empty
			// contact list.
			mContacts = null;
		}

		return mContacts;
	}

	private void getPhoneContacts() {
	}

	private void getSIMContacts() {
	}
}
