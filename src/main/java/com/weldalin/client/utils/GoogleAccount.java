/*
 * Reads account data from the device. getAccounts returns the distinct names of all accounts, and
 * getPosition looks up an email in an adapter. getAccountDetails searches contacts for emails
 * equal to Google account names and returns the name parts and phone of the contact matching the
 * requested email.
 */
package com.weldalin.client.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleAccount {
	public static ArrayList<String> getAccounts(Context ctx) {
		ArrayList<String> emails = new ArrayList<String>();
		
		AccountManager am = (AccountManager) ctx.getSystemService(Context.ACCOUNT_SERVICE);

		Account[] accounts = am.getAccounts();
		
		for (Account account : accounts) {
		    String possibleEmail = account.name;
		    
		    // Duplicates are dropped, and first-seen order is kept.
		    if (! emails.contains(possibleEmail)) {
		    	emails.add(possibleEmail);
		    }
		}
		
		return emails;
	}
	
	public static int getPosition(ArrayAdapter<String> emailsAdapter, String email) {
		int ret = -1;
		
		// Returns -1 for a null adapter or a null or blank email; otherwise it uses
		// ArrayAdapter.getPosition, which also gives -1 when the email is absent.
		if (emailsAdapter == null) {
			return ret;
		}
		
		if (email != null && email.trim().length() != 0) {
			ret = emailsAdapter.getPosition(email);
		}
		
		return ret;
	}
	
	public static class AccountInfo {
		private String firstname = null;
		private String lastname = null;
		private String phone = null;
		
		public AccountInfo(String displayName, String phone) {
			// Splits at the last space: "A B C" gives firstname "A B" and lastname "C". With no
			// space, lastname stays null.
			int idx = displayName.lastIndexOf(" ");
			
			if (idx == -1) {
				// no space found: single name
				this.firstname = displayName;
			} else {
				this.firstname = displayName.substring(0, idx);
				this.lastname = displayName.substring(idx+1);
			}
			Log.d("firstname:" + firstname + ", lastname:" + lastname);
			
			this.phone = phone;
		}

		public String getFirstname() {
			return firstname;
		}

		public void setFirstname(String firstname) {
			this.firstname = firstname;
		}

		public String getLastname() {
			return lastname;
		}

		public void setLastname(String lastname) {
			this.lastname = lastname;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}
	}
	
	public static AccountInfo getAccountDetails(Context ctx, String email) {
		HashMap<String, AccountInfo> accounts = new HashMap<String, AccountInfo>();
		
		AccountManager accountManager = AccountManager.get(ctx);
		
		Account[] accs = accountManager.getAccountsByType("com.google");
		
		if (accs.length > 0) {
			ArrayList<String> accountNames = new ArrayList<String>();
			String sel = "";
			
			// Builds one placeholder per account: two accounts give "Email.DATA = ? or Email.DATA
			// = ?", bound below to the account names in order.
			for (int i = 0; i < accs.length; i++) {
				if (i == 0) {
					sel = Email.DATA + " = ?"; 
					
				} else {
					sel += " or " + Email.DATA + " = ?";
				}
				accountNames.add(accs[i].name);
				Log.d("Account " + accs[i].name);
			}
			
			String[] emails = accountNames.toArray(new String[accountNames.size()]);
			
			ContentResolver cr = ctx.getContentResolver();
			
			// A null projection returns every column, so display_name is available.
			Cursor c = cr.query(Email.CONTENT_URI, null, sel, emails, null);
			
			while (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex(Email.CONTACT_ID));
				String accountName = c.getString(c.getColumnIndex(Email.DATA));
				String displayName = c.getString(c.getColumnIndex("display_name"));
				
				Log.d("ID " + id + " Email : " + accountName + " Name : " + displayName);

				String phone = null;

				if (id != null) {
					Cursor pc = cr.query(CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[] { id }, null);
			
					// When a contact has several numbers, the last row read wins.
					while (pc.moveToNext()) {
						phone = pc.getString(pc.getColumnIndex(CommonDataKinds.Phone.NUMBER));
						Log.d("phone" + phone);
					}
					
					pc.close();
				}
				
				AccountInfo accountInfo = new AccountInfo(displayName, phone);
				
				// Keyed by email, so a later contact row with the same email replaces an earlier
				// one.
				accounts.put(accountName, accountInfo); 
			}

			c.close();
		}
		
		// Null when there are no Google accounts or no contact row matched this email.
		return accounts.get(email);
	}
}
