/*
 * Static helpers with no instance state. They cover integer sorting, weekday labels,
 * local-midnight Calendar values, reading and storing email contacts, click debouncing and
 * dp-to-pixel conversion. Only lastClickTime is shared between calls, read and written by
 * isFastDoubleClick. getTomorrowString builds on getTomorrow, and createContacts relies on
 * DataHelper for both the contact DAO and the current account.
 */
package com.rensaza.taskplus.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.j256.ormlite.dao.Dao;
import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.MyContact;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class CommonUtil {
	/**
	 * 将整数列表变成排好序的数组
	 * @param days
	 * @return 返回排号序的数字
	 * */
	public static int[] sort(List<Integer> days ) {
		int temp;
		int[] sorts = new int[days.size()];
		for(int j =0;j<days.size();j++){
			sorts[j] = days.get(j);
		}
		// Exchange sort: slot i is compared with every later slot and swapped whenever that slot
		// holds a smaller value, so [3,1,2] becomes [1,3,2] and then [1,2,3]. An empty list yields
		// an empty array.
		for (int i = 0; i < sorts.length; i++) {
			for (int j = i; j < sorts.length; j++) {
				if (sorts[i] > sorts[j]) {
					temp = sorts[i];
					sorts[i] = sorts[j];
					sorts[j] = temp;
				}
			}
		}
		return sorts;
	}
	
	public static final int DISPLAY_DATE_DAYS = 1;
	public static final int DISPLAY_DATE_DATE = 2;
	public static final int DISPLAY_DATE_WEEK = 4;

	
	/**
	 * Only DAY_OF_WEEK is read; if that field matches none of the seven constants, null is
	 * returned.
	 */
	public static String displayDate(Calendar calendar) {

		String str = null;
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SATURDAY:
			str = "周六";
			break;
		case Calendar.SUNDAY:
			str = "周日";
			break;
		case Calendar.FRIDAY:
			str = "周五";
			break;
		case Calendar.MONDAY:
			str = "周一";
			break;
		case Calendar.WEDNESDAY:
			str = "周三";
			break;
		case Calendar.THURSDAY:
			str = "周四";
			break;
		case Calendar.TUESDAY:
			str = "周二";
			break;

		default:
			break;
		}

		return str;
	}

	/**
	 * Yields one MyContact per email data row, so a person with two addresses appears twice.
	 */
	public static List<MyContact> readLocalContacts(Context context) {  
        
        List<MyContact> contacts = new ArrayList<MyContact>();  
        ContentResolver cr = context.getContentResolver();  
        //查询字段"display_name", "data1" 这里是查询邮箱  
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,  
                new String[] { "display_name", "data1" }, null, null, null);  
          
        if (cursor.getCount() > 0){  
            //开始循环读取游标数据  
            while (cursor.moveToNext()) {  
                //得到联系人的名字,截取 '@' 之前的字符串作为名字  
                String name = cursor.getString(cursor  
                        .getColumnIndex("display_name"));  
                //得到联系人的邮箱  
                String email = cursor.getString(cursor  
                        .getColumnIndex("data1"));  
   
                MyContact c = new MyContact();  
                // For a display name without '@', split returns the whole string unchanged.
                c.setFullName(name.split("@")[0]);  
                c.setEmail(email);  
                  
                contacts.add(c);  
            }             
        }  
        cursor.close();  
        return contacts;  
    }  
	
	/**
	 * 获取当前日期
	 * @return
	 */
	public static Calendar getToday() {
		Calendar today = Calendar.getInstance(); //创建代表当前日期的Calendar对象  
		 // Copies today's year, month and day and zeroes hour, minute and second in the default
		 // time zone.
		 Calendar midnight = Calendar.getInstance();
		   int year = today.get(Calendar.YEAR);
		   int month = today.get(Calendar.MONTH);
		   int day = today.get(Calendar.DAY_OF_MONTH);
		   midnight.set(Calendar.YEAR, year);
		   midnight.set(Calendar.MONTH, month);
		   midnight.set(Calendar.DAY_OF_MONTH, day);
		   midnight.set(Calendar.HOUR_OF_DAY, 0);
		   midnight.set(Calendar.MINUTE, 0);
		   midnight.set(Calendar.SECOND, 0);
		return midnight;
	}

	/**
	 * 获取明天日期
	 * */
	public static Calendar getTomorrow() {
		   Calendar today = Calendar.getInstance(); 
		   Calendar tomorrow = Calendar.getInstance();
		   int year = today.get(Calendar.YEAR);
		   int month = today.get(Calendar.MONTH);
		   // 宽松模式下超出月末会自动进位到下个月
		   int tomorrowDay = today.get(Calendar.DAY_OF_MONTH) + 1;
		   tomorrow.set(Calendar.YEAR, year);
		   tomorrow.set(Calendar.MONTH, month);
		   // For example, on the 31st of December the month is 11 and the day becomes 32, which
		   // resolves to January 1 of the next year.
		   tomorrow.set(Calendar.DAY_OF_MONTH, tomorrowDay);
		   tomorrow.set(Calendar.HOUR_OF_DAY, 0);
		   tomorrow.set(Calendar.MINUTE, 0);
		   tomorrow.set(Calendar.SECOND, 0);
	
		   return tomorrow;
	}
	public static String getTomorrowString() {
		
		 SimpleDateFormat sdFormat=new SimpleDateFormat("yyyy-MM-dd");
		return sdFormat.format(getTomorrow().getTime());
	}
	/**
	 * Inserts each contact not already stored under the account DataHelper reports, matched on
	 * Email. New rows get a random UUID, the passed account's id and the current milliseconds as
	 * row version. The method returns the input size rather than the insert count, and an
	 * SQLException ends the loop early.
	 */
	public static int createContacts(Context context, 
			Account account,List<MyContact> contacts ) {
		Dao<MyContact,UUID> dao;

		try {
			dao = DataHelper.get(context).getContactDao();
		
		for(MyContact contact:contacts){
		
			
			MyContact c = dao.queryBuilder().where().eq("UserId",
					DataHelper.get(context).getAccount().getAccountId())
					.and().eq("Email", contact.getEmail()).queryForFirst();

			if (c == null) {
				contact.setId(UUID.randomUUID());
				contact.setAccountId(account.getAccountId());
				contact.setRowVersion(System.currentTimeMillis());	
	
				dao.create(contact);
			}
		}
		
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return contacts.size();
	}

	/**
	 * One timestamp shared by every caller in the process; it starts at 0, so the first call is
	 * never fast.
	 */
	public static long lastClickTime;
	/**
	 * 判断是否快速点击
	 * @return
	 */
	public static boolean isFastDoubleClick() {
	    	long time = System.currentTimeMillis();   
	    	long timeD = time - lastClickTime;
	    	//两次点击时间间隔小于1000毫秒视为快速点击
	    	if ( 0 < timeD && timeD < 1000) {     
	    		// A fast click returns before lastClickTime is updated, so the window counts from
	    		// the last accepted click. For example, after an accepted click at 5000, a click
	    		// at 5600 is fast, while one at 6100 is accepted.
	    		return true;     
	    	}     
	    	lastClickTime = time;     
	    	return false;   
	    }

	   public static int dip2px(Context context, float dpValue) {
	        final float scale = context.getResources().getDisplayMetrics().density;
	        // Adding 0.5 before truncating rounds positive values: 40 dp at density 1.33 gives
	        // 53.7, which becomes 53.
	        return (int) (dpValue * scale + 0.5f);
	    }




}
