/*
 * Reads phone contacts from the Android contacts provider or the SIM card into Contacts objects
 * and derives sort data for them. getPhoneContacts asks for name, number and the provider's
 * sort_key column. For each row it picks a one-letter group with getSortLetterBySortKey, falling
 * back to getSortLetter on the name, and builds a spelling token with parseSortKey.
 * getSimPhoneContacts reads only name and number, and no method keeps state.
 */
package com.brarania.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.model.SortToken;
import com.brarania.common.ui.common.Contacts;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsUtil {
	
	/**
	 * Returns null when the provider gives no cursor or no rows, but an empty or partial list when
	 * every number is blank or a row throws, so callers must handle both.
	 */
	public static List<Contacts> getPhoneContacts(Context context) {
		List<Contacts> mAllContactsList = new ArrayList<Contacts>();
		ContentResolver resolver = context.getContentResolver();
		Cursor phoneCursor = null;
		 try {
				phoneCursor =  resolver.query(Phone.CONTENT_URI,
			               new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, "sort_key"},
			               null, null, "sort_key COLLATE LOCALIZED ASC");
			 	// A null cursor is treated as missing contact permission: a popup gets the
			 	// no-permission text and a button colored by whether the application type is 1,
			 	// and null is returned.
			 	if(phoneCursor==null){
			 		Boolean isDoctorType = AppContext.getAppContext().getApplicationType()==1;
			 		CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(context, R.layout.dialog_send_success);
			 		View popView = tipPopWindow.getPoPView();
			 		tipPopWindow.registerDismissClick(R.id.layout_bg);
			 		tipPopWindow.registerDismissClick(R.id.txt_yes);
			 		TextView txt_yes = (TextView) popView.findViewById(R.id.txt_yes);
			 		txt_yes.setBackgroundColor(isDoctorType ? context.getResources().getColor(R.color.bg_title) : context.getResources().getColor(R.color.bg_title_patient));
			 		TextView txt = (TextView) popView.findViewById(R.id.txt_content);
			 		txt.setText(R.string.no_contact_permission);
					return null;
				}
			    if (phoneCursor.getCount() == 0) {
					return null;
				}
				int PHONES_NUMBER_INDEX = phoneCursor.getColumnIndex(Phone.NUMBER);
				int PHONES_DISPLAY_NAME_INDEX = phoneCursor.getColumnIndex(Phone.DISPLAY_NAME);
				int SORT_KEY_INDEX = phoneCursor.getColumnIndex("sort_key");

		        if (phoneCursor.getCount() > 0) {
			         while (phoneCursor.moveToNext()) {
				            String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				            // Phone rows are one per number, so a contact with several numbers
				            // yields one entry per non-empty number.
				            if(TextUtils.isEmpty(phoneNumber))
				                continue;
				            String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
				            String sortKey = phoneCursor.getString(SORT_KEY_INDEX);
				            Contacts sortModel = new Contacts();
				            String sortLetters = getSortLetterBySortKey(sortKey);
				            // getSortLetterBySortKey returns null only for a null or blank key,
				            // and then the letter comes from the display name.
				            if(sortLetters == null){
				            	sortLetters = getSortLetter(contactName);
				            }
				            sortModel.setSortLetters(sortLetters);
				            sortModel.sortToken = parseSortKey(sortKey);
				            sortModel.setName(contactName);  
				            sortModel.setNumber(phoneNumber);  
				            sortModel.setStatus(0);
				            mAllContactsList.add(sortModel);
			         }
		        }
		        phoneCursor.close();
		 }catch (Exception e) {
			 Toast.makeText(context, "需要开启相应的权限", Toast.LENGTH_SHORT).show();
		 } finally {
			 if (phoneCursor != null && !phoneCursor.isClosed()) {
				 phoneCursor.close();
			 }
		 }
		 return mAllContactsList;
	}
	
	/**
	 * get sort letter by sortKey simply
	 */
	public static String getSortLetterBySortKey(String sortKey) {
		// Example: the key " zhang 张 san" trims to a first character z, which gives Z; a key
		// starting with a digit or a Chinese character gives #.
		if(sortKey==null || "".equals(sortKey.trim())){
			return null;
		}
		String letter = "#";
		// trim
		sortKey = sortKey.trim();
		// upper case
		sortKey = sortKey.substring(0, 1).toUpperCase(Locale.CHINESE);
		if (sortKey.matches("[A-Z]")) {
			letter = sortKey.toUpperCase(Locale.CHINESE);
		}
		return letter;
	}
	
	/**
	 * 获取首字母
	 */
	public static String getSortLetter(String str){
		String letter = "#";
		if(str == null){
			return letter;
		}
		CharacterParser characterParser = CharacterParser.getInstance();
		// 汉字转换成拼音
		String pinyin = characterParser.getSelling(str);
		// 正则表达式，判断首字母是否是英文字母
		String sortString = pinyin.substring(0, 1).toUpperCase(Locale.CHINESE);
		if (sortString.matches("[A-Z]")) {
			letter = sortString.toUpperCase(Locale.CHINESE);
		} 
		return letter;
	}
	
	public static SortToken parseSortKey(String sortKey){
        SortToken token = new SortToken();
        if(sortKey != null && sortKey.length() > 0){
            String chReg = "[\\u4E00-\\u9FA5]+"; 
            // Spaces are dropped and the key is split on runs of CJK characters, keeping the Latin
            // spellings between them. Example: "zhang 张 san 三" becomes "zhang张san三", splits to
            // zhang and san, and appends "zs" to simpleSpell and "zhangsan" to wholeSpell.
            String[] enStrs =  sortKey.replace(" ", "").split(chReg);
            for(int i=0, length = enStrs.length; i < length; i++){ 
                // A key that begins with a Chinese character yields an empty first piece, which
                // this check skips.
                if(enStrs[i].length() > 0){
	                //简拼 
                	token.simpleSpell += enStrs[i].charAt(0); 
                	token.wholeSpell += enStrs[i];
                }
            }
        }
        return token;
    }
	
	/**
	 * 获取Sim卡通讯录
	 */
	public static List<Contacts> getSimPhoneContacts(Context context){
		List<Contacts> list = new ArrayList<Contacts>();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Uri.parse("content://icc/adn");
		// Columns are read by position below, so index 1 is the display name and index 2 the
		// number in this projection; a null cursor gives an empty list.
		Cursor phoneCursor = resolver.query(uri, new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
		
		while(phoneCursor != null && phoneCursor.moveToNext()){
			 String phoneNumber = phoneCursor.getString(2);
	            if(TextUtils.isEmpty(phoneNumber))
	                continue;
	            String username = phoneCursor.getString(1);
	            // SIM entries get no sort letters, sort token or status, unlike those from
	            // getPhoneContacts.
	            Contacts constants = new Contacts();
	            constants.setName(username);
	            constants.setNumber(phoneNumber);
	            list.add(constants);
		}
		
		if(phoneCursor != null){
	    	phoneCursor.close();
	    }
		
		return list;
	}
}
