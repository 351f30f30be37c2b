/*
 * Runs the screen for adding a new contact or editing an existing one, using a fixed set of ten
 * phone rows and five address rows that are shown or hidden rather than created. Each row pairs an
 * input field with two hidden text views: one holds the provider row id and one holds the pending
 * operation ("insert", "update" or "delete"), which the add, remove and text-change handlers set.
 * On save, the form is written either into the app's own contact map in AppCore, or into the
 * system contacts provider. The provider path uses ContactsContract names resolved by reflection
 * in the static block on SDK 5 and later, and the legacy Contacts API below that. onCreate must
 * look up every view and attach the listeners before it reads the intent extras and calls
 * populateData, because populateData and the save methods read those fields and the action string.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.calllog.AppCore;
import app.tunnel.Engine;
import sip.phone.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An activity whose whole form state lives in its view fields: row visibility marks which slots
 * are in use, and the label and flag text views carry the ids and pending operations that the save
 * methods act on.
 */
public class AddEditContact extends MyBaseActivity {

	/**
	 * Name input; in edit mode populateData prefills it with originalName, and both save paths
	 * trim it before validating.
	 */
	public EditText contactName = null;

	/**
	 * Type buttons for the ten phone slots; each button's text is the localized type label, the
	 * only place the chosen type is kept, and getPhoneType turns it back into a provider type code
	 * at save time.
	 */
	public Button phoneTypeButton0 = null;
	public Button phoneTypeButton1 = null;
	public Button phoneTypeButton2 = null;
	public Button phoneTypeButton3 = null;
	public Button phoneTypeButton4 = null;
	public Button phoneTypeButton5 = null;
	public Button phoneTypeButton6 = null;
	public Button phoneTypeButton7 = null;
	public Button phoneTypeButton8 = null;
	public Button phoneTypeButton9 = null;
	
	/**
	 * Remove buttons for the ten phone slots and five address slots; each one clears its field,
	 * hides its row and flags the row "delete" so the edit save removes the stored entry.
	 */
	public ImageButton removePhoneButton0 = null;
	public ImageButton removePhoneButton1 = null;
	public ImageButton removePhoneButton2 = null;
	public ImageButton removePhoneButton3 = null;
	public ImageButton removePhoneButton4 = null;
	public ImageButton removePhoneButton5 = null;
	public ImageButton removePhoneButton6 = null;
	public ImageButton removePhoneButton7 = null;
	public ImageButton removePhoneButton8 = null;
	public ImageButton removePhoneButton9 = null;
	public ImageButton removeSipuriButton0 = null;
	public ImageButton removeSipuriButton1 = null;
	public ImageButton removeSipuriButton2 = null;
	public ImageButton removeSipuriButton3 = null;
	public ImageButton removeSipuriButton4 = null;
	
	/**
	 * Phone number inputs; in edit mode a TextWatcher from addFlagListener marks a row "update"
	 * whenever its text changes, unless the row is already flagged "insert".
	 */
	public EditText phoneField0 = null;
	public EditText phoneField1 = null;
	public EditText phoneField2 = null;
	public EditText phoneField3 = null;
	public EditText phoneField4 = null;
	public EditText phoneField5 = null;
	public EditText phoneField6 = null;
	public EditText phoneField7 = null;
	public EditText phoneField8 = null;
	public EditText phoneField9 = null;
	public EditText sipuriField0 = null;
	public EditText sipuriField1 = null;
	public EditText sipuriField2 = null;
	public EditText sipuriField3 = null;
	public EditText sipuriField4 = null;
	
	/**
	 * Hidden per-row text holding the provider row id of the loaded phone entry (written by
	 * fillPhoneLayout); it is empty for rows added in this session, and update and delete calls
	 * read it as their id.
	 */
	public TextView phoneTypeLabel0 = null;
	public TextView phoneTypeLabel1 = null;
	public TextView phoneTypeLabel2 = null;
	public TextView phoneTypeLabel3 = null;
	public TextView phoneTypeLabel4 = null;
	public TextView phoneTypeLabel5 = null;
	public TextView phoneTypeLabel6 = null;
	public TextView phoneTypeLabel7 = null;
	public TextView phoneTypeLabel8 = null;
	public TextView phoneTypeLabel9 = null;
	
	/**
	 * Hidden per-row operation flags for the phone slots; chooseDbOperationOnEditPhone reads their
	 * text to decide between insert, update, delete or nothing.
	 */
	public TextView phoneFlag0 = null;
	public TextView phoneFlag1 = null;
	public TextView phoneFlag2 = null;
	public TextView phoneFlag3 = null;
	public TextView phoneFlag4 = null;
	public TextView phoneFlag5 = null;
	public TextView phoneFlag6 = null;
	public TextView phoneFlag7 = null;
	public TextView phoneFlag8 = null;
	public TextView phoneFlag9 = null;
	/**
	 * Hidden per-row text for the address slots, filled from the second column of
	 * AppCore.getSipuriEntries; the edit save passes it to updateSipuri and deleteSipuri as the
	 * row id.
	 */
	public TextView sipuriTypeLabel0 = null;
	public TextView sipuriTypeLabel1 = null;
	public TextView sipuriTypeLabel2 = null;
	public TextView sipuriTypeLabel3 = null;
	public TextView sipuriTypeLabel4 = null;

	/**
	 * Operation flags for the five address slots, read by chooseDbOperationOnEditSipuri in the
	 * same way the phone flags are read.
	 */
	public TextView sipuriFlag0 = null;
	public TextView sipuriFlag1 = null;
	public TextView sipuriFlag2 = null;
	public TextView sipuriFlag3 = null;
	public TextView sipuriFlag4 = null;

	/**
	 * Row containers for the phone slots; GONE means a slot is free, and both populateData and the
	 * add-phone handler take the first GONE slot in index order.
	 */
	public LinearLayout phoneLayout0 = null;
	public LinearLayout phoneLayout1 = null;
	public LinearLayout phoneLayout2 = null;
	public LinearLayout phoneLayout3 = null;
	public LinearLayout phoneLayout4 = null;
	public LinearLayout phoneLayout5 = null;
	public LinearLayout phoneLayout6 = null;
	public LinearLayout phoneLayout7 = null;
	public LinearLayout phoneLayout8 = null;
	public LinearLayout phoneLayout9 = null;
	
	/**
	 * Row containers for the five address slots, allocated by the same first-GONE rule as the
	 * phone rows.
	 */
	public LinearLayout sipuriLayout0 = null;
	public LinearLayout sipuriLayout1 = null;
	public LinearLayout sipuriLayout2 = null;
	public LinearLayout sipuriLayout3 = null;
	public LinearLayout sipuriLayout4 = null;

	/**
	 * Contact id from the "id" extra in edit mode; it is used in the provider queries and as the
	 * key into AppCore.contacts for the own-contacts save.
	 */
	public String contactId = "";
	public String originalName = "";
	/**
	 * Value from the "numbertoadd" extra in add mode; populateData puts it into phone slot 0 or
	 * address slot 0, depending on whether it looks like a phone number.
	 */
	public String numberToAdd = "";
	/**
	 * Copy of the name as it was loaded; the provider name update matches on it, so only the name
	 * row that still carries this value is rewritten.
	 */
	public String originalDisplayName = "";

	public Button saveButton = null;
	public Button revertButton = null;
	/**
	 * The type chooser currently shown by chooseType; the item listener dismisses it through this
	 * field and then sets it to null.
	 */
	public AlertDialog chooseTypeDialog = null;
	public ImageButton addPhoneButton = null;
	public ImageButton addSipuriButton = null;
	/**
	 * initialState and currentState are each the name followed by every number and address string
	 * joined together; the save methods show the "saved" toast only when the two differ.
	 */
	public String initialState = "";
	public String currentState = "";
	/**
	 * Either "add" or "edit", taken from the intent extras; it selects the branch in populateData,
	 * saveContact and the text-change listener.
	 */
	public String action = "";

	//API specific fields
	public static AddEditContact instance = null;
	/**
	 * SDK level that decides, in every provider method here, between the legacy Contacts tables
	 * (below 5) and the ContactsContract names resolved below (5 and up).
	 */
	public static int sdkVersion;
	/**
	 * Provider phone-type codes; fillPhoneLayout maps them to labels and getPhoneType maps labels
	 * back to them, so both directions depend on these values being set here.
	 */
	public static int phoneTypeHome;
	public static int phoneTypeMobile;
	public static int phoneTypeWork;
	public static int phoneTypeOther;
	public static int phoneTypeFaxHome;
	public static int phoneTypeFaxWork;
	public static int phoneTypePager;
	/**
	 * ContactsContract column names, MIME item types and URIs read by reflection; the legacy
	 * branch fills only the phone types, legacyContactMethodsUri and the two IM column names.
	 */
	public static String phoneItemType = "";
	public static String phoneNumberColumn = "";
	public static String phoneTypeColumn = "";
	public static Uri phoneUri;
	public static String rawContactsAccountType = "";
	public static String rawContactsAccountName = "";
	public static Uri rawContactsUri;
	public static String rawContactContactIdColumn = "";
	public static String rawContactIdColumn = "";
	public static Uri dataUri;
	public static String dataRawContactIdColumn = "";
	public static String dataMimetypeColumn = "";
	public static String structuredNameItemType = "";
	public static String structuredNameDisplayNameColumn = "";
	public static Uri legacyContactMethodsUri;
	public static String imDataColumn = "";   
	public static String imTypeColumn = "";
	public static int imTypeOther;
	public static String imItemType = "";
	public static String imProtocolColumn = "";
	public static int imProtocolJabber;
	public static Uri contactsUri;
	public static String contactsDataDirectory = "";
	
    static //resolves the ContactsContract constants by reflection on SDK >= 5, uses the legacy values otherwise
    {
        instance = null;
        // The SDK level is read once when the class loads, so every instance of the screen uses
        // the same branch.
        sdkVersion = Integer.valueOf(Build.VERSION.SDK_INT);
        if (sdkVersion >= 5)
        {
        	try
        	{
        		// The same Class variable is reused for each nested ContactsContract class; nested
        		// classes are named with '$' because Class.forName needs the binary name.
        		Class<?> c;
        		c = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
                // Field.get on a static field ignores its argument, so passing the Class object
                // works as a placeholder instance.
                phoneTypeHome = (Integer)c.getField("TYPE_HOME").get(c);
                phoneTypeMobile = (Integer)c.getField("TYPE_MOBILE").get(c);
                phoneTypeWork = (Integer)c.getField("TYPE_WORK").get(c);
                phoneTypeOther = (Integer)c.getField("TYPE_OTHER").get(c);
                phoneTypeFaxHome = (Integer)c.getField("TYPE_FAX_HOME").get(c);
                phoneTypeFaxWork = (Integer)c.getField("TYPE_FAX_WORK").get(c);
                phoneTypePager = (Integer)c.getField("TYPE_PAGER").get(c);
                phoneItemType = (String)c.getField("CONTENT_ITEM_TYPE").get(c);
                phoneNumberColumn = (String)c.getField("NUMBER").get(c);
                phoneTypeColumn = (String)c.getField("TYPE").get(c);
                phoneUri = (Uri)c.getField("CONTENT_URI").get(c);
                
            	c = Class.forName("android.provider.ContactsContract$RawContacts");
            	rawContactsAccountType = (String)c.getField("ACCOUNT_TYPE").get(c);
            	rawContactsAccountName = (String)c.getField("ACCOUNT_NAME").get(c);
            	rawContactsUri = (Uri)c.getField("CONTENT_URI").get(c);
            	rawContactContactIdColumn = (String)c.getField("CONTACT_ID").get(c);
            	rawContactIdColumn = (String)c.getField("_ID").get(c);
            	
            	c = Class.forName("android.provider.ContactsContract$Data");
            	dataUri = (Uri)c.getField("CONTENT_URI").get(c);
            	dataRawContactIdColumn= (String)c.getField("RAW_CONTACT_ID").get(c);
            	dataMimetypeColumn = (String)c.getField("MIMETYPE").get(c);

            	c = Class.forName("android.provider.ContactsContract$Data");
            	legacyContactMethodsUri = (Uri)c.getField("CONTENT_URI").get(c);
            	String ContactsContractDataCONTACT_ID = (String)c.getField("CONTACT_ID").get(c);
            	String ContactsContractDataMIMETYPE = (String)c.getField("MIMETYPE").get(c);
            	
            	c = Class.forName("android.provider.ContactsContract$Contacts$Data");
            	contactsDataDirectory = (String)c.getField("CONTENT_DIRECTORY").get(c);
            	
            	c = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredName");
            	structuredNameItemType = (String)c.getField("CONTENT_ITEM_TYPE").get(c);
            	structuredNameDisplayNameColumn = (String)c.getField("DISPLAY_NAME").get(c);

            	c = Class.forName("android.provider.ContactsContract$Contacts");
            	contactsUri = (Uri)c.getField("CONTENT_URI").get(c);
            	String contactsContractContactsId = (String)c.getField("_ID").get(c);
            	
            	c = Class.forName("android.provider.ContactsContract$CommonDataKinds$Im");
                imDataColumn = (String)c.getField("DATA").get(c);
                imTypeColumn = (String)c.getField("TYPE").get(c);
                imTypeOther = (Integer)c.getField("TYPE_OTHER").get(c);
                imItemType = (String)c.getField("CONTENT_ITEM_TYPE").get(c);
                imProtocolColumn = (String)c.getField("PROTOCOL").get(c);
                imProtocolJabber = (Integer)c.getField("PROTOCOL_JABBER").get(c);
        	} 
        	catch (Throwable ex)  
        	{
				// If any lookup throws, the rest of the block is skipped: fields already read keep
				// their values and the others stay at 0, an empty string or null, which later
				// provider calls then use as they are.
				AppCore.getInstance().log(3, "ERROR, contactdetails Throwable at contacts class loader: " + ex.toString());		
        	}
        }
        else
        {
            // Below SDK 5 the legacy constants are referenced directly, so no reflection is
            // needed.
            phoneTypeHome = Contacts.PhonesColumns.TYPE_HOME;
            phoneTypeMobile = Contacts.PhonesColumns.TYPE_MOBILE;
            phoneTypeWork = Contacts.PhonesColumns.TYPE_WORK;
            phoneTypeOther = Contacts.PhonesColumns.TYPE_OTHER;
            phoneTypeFaxHome = Contacts.PhonesColumns.TYPE_FAX_HOME;
            phoneTypeFaxWork = Contacts.PhonesColumns.TYPE_FAX_WORK;
            phoneTypePager = Contacts.PhonesColumns.TYPE_PAGER;
            legacyContactMethodsUri = Contacts.ContactMethods.CONTENT_URI;
            // Literal column names for the legacy contact-methods table; updateSipuri and
            // insertSipuri write "data" directly on that path.
            imDataColumn = "data";
            imTypeColumn = "type";
        }
    }

	/**
	 * Opens a single-choice dialog of the seven phone-type labels with the button's current label
	 * preselected, and on a pick writes the chosen label back onto the same button. The order of
	 * the items array, the if-chain below and the switch cases must stay in step, because the
	 * index alone links them. For example, a button reading "Work" preselects index 2, and picking
	 * index 5 sets the fax-work label.
	 */
	public void chooseType(final Button button) 
	{
		try
		{
			AppCore.getInstance().log(5, "EVENT, addeditcontact ChooseType onclick");  

			String dialogtitle =  getResources().getString(R.string.contact_alert_title);
			CharSequence[] items = { 
					(getResources()).getString(R.string.home),
					(getResources()).getString(R.string.mobile),
					(getResources()).getString(R.string.work),
					(getResources()).getString(R.string.other),
					(getResources()).getString(R.string.fax_home),
					(getResources()).getString(R.string.fax_work),
					(getResources()).getString(R.string.pager)
			};
	
			// Text that matches no label, such as an empty button, leaves index 0 (home)
			// preselected.
			int checkedItem = 0;
			String type = button.getText().toString().trim();
			if (type.equals(getResources().getString(R.string.home)))
				checkedItem = 0;
			else if (type.equals(getResources().getString(R.string.mobile)))
				checkedItem = 1;
			else if (type.equals(getResources().getString(R.string.work)))
				checkedItem = 2;
			else if (type.equals(getResources().getString(R.string.other)))
				checkedItem = 3;
			else if (type.equals(getResources().getString(R.string.fax_home)))
				checkedItem = 4;
			else if (type.equals(getResources().getString(R.string.fax_work)))
				checkedItem = 5;
			else if (type.equals(getResources().getString(R.string.pager)))
				checkedItem = 6;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);      
			// The listener is attached before chooseTypeDialog is assigned, but it can only fire
			// after show(), by which time the field holds the dialog, so the dismiss calls always
			// have a dialog to act on.
			builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int item) {
	        		switch (item) {
		        		case 0: 
		        			button.setText(AddEditContact.this.getResources().getString(R.string.home)); 
		        			chooseTypeDialog.dismiss();
		        			chooseTypeDialog = null;
		        			break;
		        		case 1: 
		        			button.setText(AddEditContact.this.getResources().getString(R.string.mobile)); 
		        			chooseTypeDialog.dismiss();
		        			chooseTypeDialog = null;
		        			break;
		        		case 2: 
		        			button.setText(AddEditContact.this.getResources().getString(R.string.work)); 
		        			chooseTypeDialog.dismiss();
		        			chooseTypeDialog = null;
		        			break;
		        		case 3: 
		        			button.setText(AddEditContact.this.getResources().getString(R.string.other)); 
		        			chooseTypeDialog.dismiss();
		        			chooseTypeDialog = null;
		        			break;
		        		case 4: 
		        			button.setText(AddEditContact.this.getResources().getString(R.string.fax_home)); 
		        			chooseTypeDialog.dismiss();
		        			chooseTypeDialog = null;
		        			break;
		        		case 5: 
		        			button.setText(AddEditContact.this.getResources().getString(R.string.fax_work)); 
		        			chooseTypeDialog.dismiss();
		        			chooseTypeDialog = null;
		        			break;
		        		case 6: 
		        			button.setText(AddEditContact.this.getResources().getString(R.string.pager)); 
		        			chooseTypeDialog.dismiss();
		        			chooseTypeDialog = null;
		        			break;
	        		}
	        	}
			});    
			// The title and icon are set on the built dialog instead of the builder; show() must
			// come last so that the listener's dismiss finds the assigned field.
			chooseTypeDialog = builder.create();
			chooseTypeDialog.setTitle(dialogtitle);
		    chooseTypeDialog.setIcon(R.drawable.dropdown);
			chooseTypeDialog.show();
		}
		catch  (Throwable ex)  
		{
			AppCore.getInstance().log(2, "addeditcontact ChooseType", ex);		
		}
	}

	/**
	 * Adds one address value to the contact being edited; an empty trimmed field returns with
	 * nothing written. Below SDK 5 it inserts a contact-method row under
	 * People/<contactId>/contact_methods. On SDK 5 and later it first finds a raw contact of
	 * contactId and inserts an IM data row (protocol Jabber, type other) under that raw contact's
	 * data directory.
	 */
	public void insertSipuri(EditText edit) 
	{
		Cursor phoneData = null;
		try
		{
			String strsipuri = edit.getText().toString().trim();
			if (strsipuri==null || strsipuri.length()<=0) return;
			
			if (sdkVersion < 5)  //before 2.0
			{
				ContentValues values = new ContentValues();
				values.clear();
	
				// contactId is parsed with a default of 0, so a non-numeric id yields person id 0
				// in the URI.
				Uri contactMethodsUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, AppCore.parseLong(contactId, 0)), "contact_methods");
				values.put("kind", Integer.valueOf(3));
				values.put("type", Integer.valueOf(3));
				values.putNull("label");
				values.put("", Contacts.ContactMethods.encodePredefinedImProtocol(7));
				values.put("data", "" + strsipuri);

				getContentResolver().insert(contactMethodsUri, values);			
			}
			else //2.0+
			{
			    String rawContactId = "";  
				// Looks up raw contacts whose CONTACT_ID equals contactId; when a contact has
				// several raw contacts, only the first row returned is used.
				phoneData = getContentResolver().query(
						rawContactsUri, 
						new String[] { rawContactIdColumn }, 
						rawContactContactIdColumn+" = ?", 
						new String[] { contactId }, 
						null);
				if(phoneData != null && phoneData.moveToFirst())
				{
					rawContactId =
						phoneData.getString(phoneData.getColumnIndex(rawContactIdColumn));
				}

				// The cursor is closed here and set to null so that the finally block does not
				// close it a second time.
				if(phoneData != null)
				{
					try
					{
						phoneData.close();
						phoneData = null;
					}
					catch  (Throwable ex2)  
					{
					}
				}

				// When no raw contact is found the method ends without inserting anything and
				// without logging.
				if (rawContactId != null && rawContactId.length() > 0)
				{
					 // The URI is raw_contacts/<rawId>/<data directory>, so the provider links the
					 // new data row to that raw contact without a RAW_CONTACT_ID value.
					 Uri dataContactMethodsUri = Uri.withAppendedPath(ContentUris.withAppendedId(rawContactsUri, AppCore.parseLong(rawContactId, 0)), contactsDataDirectory);
					 ContentValues values = new ContentValues();
					 values.clear();
					 values.put(dataMimetypeColumn, imItemType);
					 values.put(imTypeColumn, imTypeOther);
					 values.put(imProtocolColumn, imProtocolJabber);
					 values.put(imDataColumn, "" + strsipuri);
					 getContentResolver().insert(dataContactMethodsUri,values);
				}
			}
		}
		catch  (Throwable ex)  
		{
			AppCore.getInstance().log(3, "addeditcontact EditInsertSipuri", ex);		
		}
		finally
		{
			try
			{
				if(phoneData != null)
					phoneData.close();
			}  
			catch  (Throwable ex2)  
			{
			}
		}
	}

	/**
	 * Adds one phone number to the edited contact, following the same two paths as insertSipuri: a
	 * legacy People/<id>/phones insert below SDK 5, or a raw-contact lookup followed by a phone
	 * data row on 5 and later. The type argument is a provider type code as text; a blank or
	 * non-numeric value falls back to phoneTypeOther through AppCore.toInt.
	 */
	public void insertPhone(EditText edit, String type) 
	{
		Cursor phoneData = null;
		try
		{
			String strnumber = edit.getText().toString().trim();
			if (strnumber==null || strnumber.length()<=0) return;
			
			if (sdkVersion < 5) //before 2.0
			{
				ContentValues values = new ContentValues();
				values.clear();
				values.put("number", strnumber);
				values.put("type", AppCore.toInt(type,phoneTypeOther));
	
				Uri phoneMethodsUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, AppCore.parseLong(contactId, 0)), "phones");
				getContentResolver().insert(phoneMethodsUri, values);			
			}
			else  //2.0+
			{
			    String rawContactId = "";  
				phoneData = getContentResolver().query(
						rawContactsUri, 
						new String[] { rawContactIdColumn }, 
						rawContactContactIdColumn+" = ?", 
						new String[] { contactId }, 
						null);
				// Only the first raw contact of contactId receives the new number.
				if(phoneData != null && phoneData.moveToFirst())
				{
					rawContactId =
						phoneData.getString(phoneData.getColumnIndex(rawContactIdColumn));
				}

				if(phoneData != null)
				{
					try
					{
						phoneData.close();
						phoneData = null;
					}
					catch  (Throwable ex2)  
					{
					}
				}

				if (rawContactId != null && rawContactId.length() > 0)
				{
					// The type is parsed before insertion, so for example the text "x" is stored
					// as the "other" code.
					Uri dataPhoneMethodsUri = Uri.withAppendedPath(ContentUris.withAppendedId(rawContactsUri, AppCore.parseLong(rawContactId, 0)), contactsDataDirectory);
					ContentValues values = new ContentValues();
					values.clear();
					values.put(dataMimetypeColumn, phoneItemType);
					int phoneType = AppCore.toInt(type,phoneTypeOther);
					values.put(phoneTypeColumn, phoneType);
					values.put(phoneNumberColumn, strnumber);
					getContentResolver().insert(dataPhoneMethodsUri,values);
				}
			}
		}
		catch (Throwable ex)  
		{
			AppCore.getInstance().log(3, "addeditcontact EditInsertPhone", ex);		
		}
		finally
		{
			try
			{
				if(phoneData != null)
					phoneData.close();
			}  
			catch  (Throwable ex2)  
			{
			}
		}
	}

	/**
	 * Rewrites the number and type of an existing phone row identified by its provider id. An
	 * empty trimmed field returns with the row untouched, so blanking a number does not remove it;
	 * removal happens only through the "delete" flag set by the remove buttons.
	 */
	public void updatePhone(EditText edit, String type, String id) 
	{
		try
		{
			String strnumber = edit.getText().toString().trim();
			if (strnumber==null || strnumber.length()<=0) return;
			
			Uri uri;
			ContentValues values;
			ContentResolver cr;
			
			if (sdkVersion >= 5)  //2.0+
			{
				values = new ContentValues();
				values.clear();
				values.put(phoneNumberColumn, strnumber);
				int phoneType = AppCore.toInt(type,phoneTypeOther);
				values.put(phoneTypeColumn, phoneType);

				// The row URI is phoneUri/<id>; an unparseable id becomes 0.
				uri = ContentUris.withAppendedId(phoneUri, AppCore.parseLong(id, 0));
				cr = getContentResolver();
			}
			else  //before 2.0
			{
				values = new ContentValues();
				values.clear();
				values.put(Contacts.Phones.NUMBER, strnumber);
				values.put(Contacts.Phones.TYPE, AppCore.toInt(type,phoneTypeOther));

				uri = ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI, AppCore.parseLong(id, 0));
				cr = getContentResolver();
			}
			
			// No selection is passed, so the id in the URI alone chooses the row.
			cr.update(uri, values, null, null);
		}
		catch  (Throwable ex)  
		{
			AppCore.getInstance().log(3, "addeditcontact EditUpdatePhone", ex);		
		}
	}
	
	/**
	 * Deletes one phone row by provider id; a null or blank id is logged and ignored instead of
	 * producing a URI ending in 0.
	 */
	public void deletePhone(String id)
	{
		try
		{
			if (id==null || id.trim().length()<1)
			{
				AppCore.getInstance().log(2, "ERROR, addeditcontact EditDeletePhone invalid contact ID");		
				return;
			}
	
			Uri uri;
			ContentResolver cr;
			
			if (sdkVersion >= 5) //2.0+
			{
				// On SDK 5 and later the id is a phone data-row id under phoneUri; below 5 it is a
				// legacy Phones row id.
				uri = ContentUris.withAppendedId(phoneUri, AppCore.parseLong(id, 0));
				cr = getContentResolver();
			}
			else  //before 2.0
			{
				uri = ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI, AppCore.parseLong(id, 0));
				cr = getContentResolver();
			}
	
			cr.delete(uri, null, null);
		}
		catch  (Throwable ex)  
		{
			AppCore.getInstance().log(3, "addeditcontact EditDeletePhone", ex);		
		}
	}
	
	/**
	 * Replaces only the value of an existing address row; its type and protocol stay as they were.
	 * On SDK 5 and later the row is addressed directly in the Data table by id; below 5 it is
	 * nested under the person's contact_methods path, which needs contactId as well as the row id.
	 */
	public void updateSipuri(EditText edit, String id) 
	{
		try
		{
			String strsipuri = edit.getText().toString().trim();
			if (strsipuri==null || strsipuri.length()<=0) return;
			
			if (sdkVersion >= 5) //2.0+
			{
				ContentValues values = new ContentValues();
				values.clear();
				values.put(imDataColumn, "" + strsipuri);
	
				Uri imUri = ContentUris.withAppendedId(dataUri, AppCore.parseLong(id, 0));

				getContentResolver().update(imUri, values, null, null);
			}
			else  //before 2.0
			{
				ContentValues values = new ContentValues();
				values.clear();
	
				Uri contactMethodsUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, AppCore.parseLong(contactId, 0)), "contact_methods");
	    	    Uri imUri = ContentUris.withAppendedId(contactMethodsUri, AppCore.parseLong(id, 0));

				values.put("data", "" + strsipuri);

				getContentResolver().update(imUri, values, null, null);
			}
		}
		catch  (Throwable ex)  
		{
			AppCore.getInstance().log(3, "addeditcontact EditUpdateSipuri", ex);		
		}
	}

	/**
	 * Removes one address row by id, using the same URI shapes as updateSipuri; a null or blank id
	 * is logged and nothing is deleted.
	 */
	public void deleteSipuri(String id)
	{
		try
		{
			if (id==null || id.trim().length()<1)
			{
				AppCore.getInstance().log(2, "ERROR, addeditcontact EditDeleteSipuri invalid contact ID");		
				return;
			}
	
			Uri imUri;
			ContentResolver cr;
			
			if (sdkVersion >= 5) //2.0+
			{
				imUri = ContentUris.withAppendedId(dataUri, AppCore.parseLong(id, 0));
				cr = getContentResolver();
			}
			else  //before 2.0
			{
				Uri contactMethodsUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, AppCore.parseLong(contactId, 0)), "contact_methods");
				imUri = ContentUris.withAppendedId(contactMethodsUri, AppCore.parseLong(id, 0));
				cr = getContentResolver();
			}
	
			cr.delete(imUri, null, null);
		}
		catch  (Throwable ex)  
		{
			AppCore.getInstance().log(3, "addeditcontact EditDeleteSipuri", ex);		
		}
	}

	/**
	 * Attaches a watcher so that, in edit mode, any change to the field flags its row "update"
	 * unless the row is flagged "insert". These listeners are attached in onCreate before
	 * populateData fills the fields, and action is already set by then, so in edit mode every row
	 * loaded from storage starts out flagged "update". In add mode the watcher changes nothing.
	 */
	public void addFlagListener(final EditText field, final TextView flag)
	{
		try
		{
			field.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable arg0) 
				{
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					String flagvalue = flag.getText().toString();

					if (action.equals("edit"))
					{
						// A row that was added this session stays "insert" while typing, so its
						// number is inserted rather than used to update a row id it does not have.
						if (flagvalue==null || !flagvalue.equals("insert"))
							flag.setText("update");
					}
				}
		    });
		}
		catch  (Throwable ex)  
		{
			AppCore.getInstance().log(2, "addeditcontact SetFlagForFields", ex);		
		}
	}
	
	/**
	 * Shows a phone row and fills it with a stored entry: the number goes into the field, the
	 * provider id into the hidden label, and the type code into the button as a localized label. A
	 * type that is missing, non-numeric or matches none of the seven codes is shown as "other", so
	 * saving such a row rewrites its type to the "other" code.
	 */
	public void fillPhoneLayout(LinearLayout layout, EditText field, Button button, TextView label, String nr, String type, String id)
	{
		try
		{
			layout.setVisibility(View.VISIBLE);
		    field.setText(nr);
			label.setText(id);
			
			String phonetype = "";
		    try
		    {
		    	// toInt falls back to 0 here, so a blank type string only gets a specific label if
		    	// one of the seven codes is 0.
		    	int phoneType = AppCore.toInt(type,0);
				if (phoneType == phoneTypeHome)
					phonetype = getResources().getString(R.string.home);
				else if (phoneType == phoneTypeMobile)
					phonetype = getResources().getString(R.string.mobile);
				else if (phoneType == phoneTypeWork)
					phonetype = getResources().getString(R.string.work);
				else if (phoneType == phoneTypeOther)
					phonetype = getResources().getString(R.string.other);
				else if (phoneType == phoneTypeFaxHome)
					phonetype = getResources().getString(R.string.fax_home);
				else if (phoneType == phoneTypeFaxWork)
					phonetype = getResources().getString(R.string.fax_work);
				else if (phoneType == phoneTypePager)
					phonetype = getResources().getString(R.string.pager);
				else phonetype = getResources().getString(R.string.other);
		    }
     		catch (Throwable ex)  
     		{
     			// If resource lookup or parsing throws, the button still receives the "other"
     			// label.
     			AppCore.getInstance().log(3, "addeditcontact FillPhoneLayout inner", ex);		
     			phonetype = getResources().getString(R.string.other);
     		}

		    button.setText(phonetype);
		}
		catch (Throwable ex)  
		{
			AppCore.getInstance().log(2, "addeditcontact FillPhoneLayout", ex);		
		}
	}

	/**
	 * Applies one phone slot's pending operation to the provider. "update" and "delete" need a
	 * non-empty row id; "insert" inserts the field's number whatever the id. Any other flag text,
	 * such as an empty flag on an unchanged row, causes no write.
	 */
	public void chooseDbOperationOnEditPhone(TextView flag, TextView id, EditText field, String type)
	{
		try
		{
			String operation = flag.getText().toString();
			String contactid = id.getText().toString();

	        if (operation!=null)
	        {
			    if (operation.equals("insert") && contactid!=null && contactid.length()>0) deletePhone(contactid); //a removed number's row, its slot taken by add phone
			    // A row flagged "insert" whose field is empty ends in insertPhone returning early,
			    // so nothing is inserted.
			    if (operation.equals("insert"))
			    	insertPhone(field, type);
			    else if (operation.equals("update") && contactid!=null && contactid.length()>0)
			    	updatePhone(field, type, contactid);
			    else if (operation.equals("delete") && contactid!=null && contactid.length()>0)
			    	deletePhone(contactid);
	        }
		}
		catch (Throwable ex)  
		{
			AppCore.getInstance().log(3, "addeditcontact ChooseDbOperationOnEditPhone", ex);		
		}
	}
	
	/**
	 * Applies one address slot's pending operation, like the phone version, and first registers
	 * the address with AppCore.addSipuri for inserts and updates. The caller passes the contact's
	 * new name as type, so addSipuri receives the pair (address, name); the emptiness check uses
	 * the untrimmed text, but the value passed on is trimmed.
	 */
	public void chooseDbOperationOnEditSipuri(TextView flag, TextView id, EditText field, String type)
	{
		try
		{
			String operation = flag.getText().toString();
			String contactid = id.getText().toString();

	        if (operation!=null)
	        {
	        	String strsipuri = field.getText().toString();
	    		if (strsipuri!=null && strsipuri.length()>0 && type!=null && type.length()>0 && (operation.equals("insert") || operation.equals("update")))
	    			AppCore.getInstance().addSipuri(strsipuri.trim(), type);

	        	if (operation.equals("insert") && contactid!=null && contactid.length()>0) deleteSipuri(contactid); //a removed address's row, its slot taken by add
	        	if (operation.equals("insert"))
			    	insertSipuri(field);
			    else if (operation.equals("update") && contactid!=null && contactid.length()>0)
			    	updateSipuri(field, contactid);
			    else if (operation.equals("delete") && contactid!=null && contactid.length()>0)
			    	deleteSipuri(contactid);
	        }
		}
		catch (Throwable ex)  
		{
			AppCore.getInstance().log(3, "addeditcontact ChooseDbOperationOnEditSipuri", ex);		
		}
	}
	
	/**
	 * Fills the form for the current action and then wires the ten type buttons to chooseType. In
	 * add mode numberToAdd goes into phone slot 0 with the mobile label when isPhoneNumber accepts
	 * it, otherwise into address slot 0; without a number, an empty phone row 0 with the mobile
	 * label is shown. In edit mode it loads up to ten phones and five addresses into the first
	 * free slots and builds initialState from the name and every loaded value.
	 */
	public void populateData()	
	{
		try
		{
			if (action.equals("add"))  
			{
				if (numberToAdd!=null && numberToAdd.length()>0)
				{
					if (AppCore.getInstance().isPhoneNumber(numberToAdd, new char[]{})) //phone number
					{
						phoneLayout0.setVisibility(View.VISIBLE);
					    phoneTypeButton0.setText(getResources().getString(R.string.mobile));
					    phoneField0.setText(numberToAdd);
					}
					else
					{
						sipuriLayout0.setVisibility(View.VISIBLE);
						sipuriField0.setText(numberToAdd);
					}
				}
				else
				{
					phoneLayout0.setVisibility(View.VISIBLE);
				    phoneTypeButton0.setText(getResources().getString(R.string.mobile));
				}
			}
			else if (action.equals("edit"))  
			{
				contactName.setText(originalName);
				// initialState starts with the name and grows by each loaded value; for example,
				// name "Ann" with numbers "555" and "777" gives "Ann555777".
				initialState = originalName;
				
				String nr = "";
				String type = "";
				String id = "";

				//load data into DataSet
				String[][] numbers = AppCore.getPhoneEntries(contactId);

				//make display layouts visible
                int pos1 = 0;
			    // pos1 is a column offset of 0, so this test only checks that at least one row
			    // came back.
			    if (numbers != null && numbers.length > pos1)
			    {
					// Entries past the tenth are ignored because there are only ten phone slots.
					for (int i=0; i<numbers.length && i<10; i++)
					{
				        nr = numbers[i][pos1];
				        initialState += nr;
				        type = numbers[i][pos1+1];
				        id = numbers[i][pos1+2];

				        // Relies on free slots being GONE; a slot the loop has already made
				        // visible is skipped, so entries fill slots 0, 1, 2 and onward in order.
				        if (phoneLayout0.getVisibility()==View.GONE)
				        	fillPhoneLayout(phoneLayout0, phoneField0, phoneTypeButton0, phoneTypeLabel0, nr, type, id);
				        else if (phoneLayout1.getVisibility()==View.GONE)
				        	fillPhoneLayout(phoneLayout1, phoneField1, phoneTypeButton1, phoneTypeLabel1, nr, type, id);
				        else if (phoneLayout2.getVisibility()==View.GONE)
				        	fillPhoneLayout(phoneLayout2, phoneField2, phoneTypeButton2, phoneTypeLabel2, nr, type, id);
				        else if (phoneLayout3.getVisibility()==View.GONE)
				        	fillPhoneLayout(phoneLayout3, phoneField3, phoneTypeButton3, phoneTypeLabel3, nr, type, id);
				        else if (phoneLayout4.getVisibility()==View.GONE)
				        	fillPhoneLayout(phoneLayout4, phoneField4, phoneTypeButton4, phoneTypeLabel4, nr, type, id);
				        else if (phoneLayout5.getVisibility()==View.GONE)
				        	fillPhoneLayout(phoneLayout5, phoneField5, phoneTypeButton5, phoneTypeLabel5, nr, type, id);
				        else if (phoneLayout6.getVisibility()==View.GONE)
				        	fillPhoneLayout(phoneLayout6, phoneField6, phoneTypeButton6, phoneTypeLabel6, nr, type, id);
				        else if (phoneLayout7.getVisibility()==View.GONE)
				        	fillPhoneLayout(phoneLayout7, phoneField7, phoneTypeButton7, phoneTypeLabel7, nr, type, id);
				        else if (phoneLayout8.getVisibility()==View.GONE)
				        	fillPhoneLayout(phoneLayout8, phoneField8, phoneTypeButton8, phoneTypeLabel8, nr, type, id);
				        else if (phoneLayout9.getVisibility()==View.GONE)
				        	fillPhoneLayout(phoneLayout9, phoneField9, phoneTypeButton9, phoneTypeLabel9, nr, type, id);
				        else continue;
					}
			    }
			    
				// Each address row is read as [value, second column]; the second column goes into
				// the hidden label and later serves as the row id for update and delete.
				String[][] sipuris = AppCore.getSipuriEntries(contactId);
				if (sipuris != null && sipuris.length > 0)
	            {
					// At most five addresses load, one for each address slot.
					for (int i=0; i<sipuris.length && i<5; i++)
					{
						 nr = sipuris[i][0];
					     initialState += nr;
					     type = sipuris[i][1];
					     
				        if (sipuriLayout0.getVisibility()==View.GONE)
				        {
				        	sipuriLayout0.setVisibility(View.VISIBLE);
				        	sipuriField0.setText(nr);
				        	sipuriTypeLabel0.setText(type);
				        }				        	
				        else if (sipuriLayout1.getVisibility()==View.GONE)
				        {
				        	sipuriLayout1.setVisibility(View.VISIBLE);
				        	sipuriField1.setText(nr);
				        	sipuriTypeLabel1.setText(type);
				        }				        	
				        else if (sipuriLayout2.getVisibility()==View.GONE)
				        {
				        	sipuriLayout2.setVisibility(View.VISIBLE);
				        	sipuriField2.setText(nr);
				        	sipuriTypeLabel2.setText(type);
				        }				        	
				        else if (sipuriLayout3.getVisibility()==View.GONE)
				        {
				        	sipuriLayout3.setVisibility(View.VISIBLE);
				        	sipuriField3.setText(nr);
				        	sipuriTypeLabel3.setText(type);
				        }				        	
				        else if (sipuriLayout4.getVisibility()==View.GONE)
				        {
				        	sipuriLayout4.setVisibility(View.VISIBLE);
				        	sipuriField4.setText(nr);
				        	sipuriTypeLabel4.setText(type);
				        }				        	
				        else continue;
					}
				}
			}

			//listeners for phone type buttons 
			phoneTypeButton0.setOnClickListener(new View.OnClickListener() {
				// Every type button opens the chooser bound to its own button, so a pick changes
				// only that row's type.
				public void onClick(View v) 
				{
		    		chooseType(phoneTypeButton0);
				}
			});
			phoneTypeButton1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
		    		chooseType(phoneTypeButton1);
				}
			});
			phoneTypeButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
		    		chooseType(phoneTypeButton2);
				}
			});
			phoneTypeButton3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
		    		chooseType(phoneTypeButton3);
				}
			});
			phoneTypeButton4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
		    		chooseType(phoneTypeButton4);
				}
			});
			phoneTypeButton5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
		    		chooseType(phoneTypeButton5);
				}
			});
			phoneTypeButton6.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
		    		chooseType(phoneTypeButton6);
				}
			});
			phoneTypeButton7.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
		    		chooseType(phoneTypeButton7);
				}
			});
			phoneTypeButton8.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
		    		chooseType(phoneTypeButton8);
				}
			});
			phoneTypeButton9.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
		    		chooseType(phoneTypeButton9);
				}
			});
		}
		catch (Throwable ex)  
		{
			AppCore.getInstance().log(2, "addeditcontact PopulateData", ex);		
		}
	}
	
	/**
	 * Shows a warning dialog that cannot be dismissed with back; only the OK button closes it.
	 * Both save methods use it to report a missing name and then return without saving.
	 */
	public void showAlertWindow(String dialogtitle, String dialogmsg) {
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(dialogmsg);
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) 
			            {               
			                		dialog.cancel();
			            }
			});
			AlertDialog alert = builder.create();	
			alert.setTitle(dialogtitle);
			alert.setIcon(R.drawable.icon_warning);

			alert.show();
		}
		catch (Throwable ex)  
		{
			AppCore.getInstance().log(2, "addeditcontact AlertWindow", ex);		
		}
	}
	
	/**
	 * Creates a contact through ContactsContract in a fixed order: a raw contact with no account,
	 * then a structured-name row holding its id, then one phone row per number and one Jabber IM
	 * row per address, all nested under the raw contact's data path. The raw contact must exist
	 * first, because its id and URI anchor every later row. If the first insert returns null,
	 * parseId throws, the catch logs it and no data rows are written.
	 */
	public void insertContactNewApi(String name, String[][] numbers, String[][] sipuris)
	{
		try
		{
			ContentResolver cr = getContentResolver();
			if(cr==null)
			{
				AppCore.getInstance().log(3, "ERROR, addeditcontact SaveNewContact cannot create ContentResolver");		
				return;
			}
			
	        ContentValues  values = new ContentValues();
            // Null account type and name create a raw contact that is not tied to any sync
            // account.
            values.put(rawContactsAccountType, (String)null);
            values.put(rawContactsAccountName, (String)null);    
            Uri rawContactUri = cr.insert(rawContactsUri, values);
            long rawContactId = ContentUris.parseId(rawContactUri);

            values.clear();
            values.put(dataRawContactIdColumn, rawContactId);
            values.put(dataMimetypeColumn, structuredNameItemType);
            values.put(structuredNameDisplayNameColumn, name);
            cr.insert(dataUri, values);
            
         	// Phones and addresses go through raw_contacts/<id>/<data directory>, whereas the name
         	// row goes through the Data table with RAW_CONTACT_ID set explicitly; both link the
         	// row to the new raw contact.
         	Uri dataRawContactMethodsUri = Uri.withAppendedPath(rawContactUri, contactsDataDirectory);
            if (numbers!=null && numbers.length>0)
            {
            	for (int i=0; i<numbers.length; i++ )
            	{
     				 values.clear();
     				 values.put(dataMimetypeColumn, phoneItemType);
     				 values.put(phoneNumberColumn, numbers[i][0]);
     				 // Column 1 holds a type code as text; an unparseable value is stored as
     				 // phoneTypeOther.
     				 int phoneType = AppCore.toInt(numbers[i][1],phoneTypeOther);
     				 values.put(phoneTypeColumn, phoneType);
     				 getContentResolver().insert(dataRawContactMethodsUri,values);
            	}
            }
            if (sipuris!=null && sipuris.length>0)
            {
            	for (int i=0; i<sipuris.length; i++ )
            	{
    				 values.clear();
    				 values.put(dataMimetypeColumn, imItemType);
    				 values.put(imTypeColumn, imTypeOther);
    				 values.put(imProtocolColumn, imProtocolJabber);
    				 values.put(imDataColumn, "" + sipuris[i][0]);
					 getContentResolver().insert(dataRawContactMethodsUri,values);
            	}
            }
		}
		catch (Throwable ex)  
		{
			AppCore.getInstance().log(3, "addeditcontact InsertContactNewApi", ex);		
		}
	}
	
	/**
	 * Creates a contact with the legacy Contacts API: a People row holding the name with starred
	 * set to 0, then phone rows and contact-method rows under the returned person URI. A null
	 * person URI skips all child inserts without logging.
	 */
	public void insertContactOldApi(String name, String[][] numbers, String[][] sipuris)
	{
		try
		{
			ContentResolver cr = getContentResolver();
			if(cr==null)
			{
				AppCore.getInstance().log(3, "ERROR, addeditcontact SaveNewContact cannot create ContentResolver");		
				return;
			}
			
		    ContentValues  values = new ContentValues();

	        values.put("name", name);
	        values.put("starred", Integer.valueOf(0));

			Uri contactUri = cr.insert(Contacts.People.CONTENT_URI, values);
            if (contactUri!=null)
            {
                if (numbers!=null && numbers.length>0)
                {
                	for (int i = 0; i < numbers.length; i++) 
                	{
                		ContentValues  values2 = new ContentValues();
     	                 Uri phonesUri = Uri.withAppendedPath(contactUri, "phones");
                        values2.put("number", numbers[i][0]);
                        // Numbers are stored with their parsed type code, or the "other" code when
                        // the text does not parse.
                        values2.put("type", Integer.valueOf(AppCore.toInt(numbers[i][1],phoneTypeOther)));
                        cr.insert(phonesUri, values2);
                        values2.clear();
					}
                }
                if(sipuris!=null && sipuris.length>0)
                {
                	for (int i = 0; i < sipuris.length; i++) 
                	{
                        new ContentValues();
                        ContentValues  values2 = new ContentValues();
                        Uri contactMethodUri = Uri.withAppendedPath(contactUri, "contact_methods");
                        values2.put("kind", Integer.valueOf(3));
                        values2.put("type", Integer.valueOf(3));
                        values2.putNull("label");
                        values2.put("", Contacts.ContactMethods.encodePredefinedImProtocol(7));
                        values2.put("data", "" + sipuris[i][0]);
                        cr.insert(contactMethodUri, values2);
                        values2.clear();
					}
                }
            }
		}
		catch (Throwable ex)  
		{
			AppCore.getInstance().log(3, "addeditcontact InsertContactOldApi", ex);		
		}
	}

	/**
	 * Collects the address rows that are visible and non-empty after trimming, in slot order, as
	 * [value, label text]. Visible but empty rows and hidden rows are skipped, so slots 0 and 2
	 * holding text with slot 1 empty give two rows. It returns null when nothing qualifies, or
	 * when an exception is logged.
	 */
	public String[][] getSipuriFormData() 
	{
		 ArrayList<String> sipuris = new ArrayList<String>();
		 ArrayList<String> labels = new ArrayList<String>();
		 String ret[][] = null; //[count][2] [i][0]=sipuri, [i][1]=id
		 try
		 {
			 if(sipuriLayout0.getVisibility()==View.VISIBLE)  
			 {
				 String number = sipuriField0.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 sipuris.add(number);
					 String sipuriType = sipuriTypeLabel0.getText().toString();
					 labels.add(sipuriType);
				 }
			 }
			 if(sipuriLayout1.getVisibility()==View.VISIBLE)  
			 {
				 String number = sipuriField1.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 sipuris.add(number);
					 String sipuriType = sipuriTypeLabel1.getText().toString();
					 labels.add(sipuriType);
				 }
			 }
			 if(sipuriLayout2.getVisibility()==View.VISIBLE)  
			 {
				 String number = sipuriField2.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 sipuris.add(number);
					 String sipuriType = sipuriTypeLabel2.getText().toString();
					 labels.add(sipuriType);
				 }
			 }
			 if(sipuriLayout3.getVisibility()==View.VISIBLE)  
			 {
				 String number = sipuriField3.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 sipuris.add(number);
					 String sipuriType = sipuriTypeLabel3.getText().toString();
					 labels.add(sipuriType);
				 }
			 }
			 if(sipuriLayout4.getVisibility()==View.VISIBLE)  
			 {
				 String number = sipuriField4.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 sipuris.add(number);
					 String sipuriType = sipuriTypeLabel4.getText().toString();
					 labels.add(sipuriType);
				 }
			 }

	  	     // The two lists always grow together, so index i of each refers to the same slot.
	  	     int count = sipuris.size();
			 if (count > 0)
			 {
	  		 	ret = new String[count][2];
	  		 	for (int i = 0; i < count; i++) 
	  		 	{
	  		 		ret[i][0] = sipuris.get(i);
	  		 		ret[i][1] = labels.get(i);
	  		 	}
			 }
		 }
		 catch (Throwable ex)  
	 	 {
			AppCore.getInstance().log(2, "addeditcontact GetFormSipuriData", ex);		
	 	 }

	  	 return ret;
	}

	/**
	 * Collects visible, non-empty phone rows in slot order as [number, type code, id label], or
	 * null when none. With gatherSipUris set it also moves every visible address that
	 * isPhoneNumber accepts into the result with the "other" type and an empty id, and hides that
	 * address row. Callers that save must call this before getSipuriFormData, so that the moved
	 * values are not also returned as addresses.
	 */
	public String[][] getPhoneFormData(boolean gatherSipUris) 
	{
		 ArrayList<String> numbers = new ArrayList<String>();
		 ArrayList<String> types = new ArrayList<String>();
		 ArrayList<String> labels = new ArrayList<String>();
		 String ret[][] = null; //[count][3] [i][0]=number, [i][1]=type, [i][2]=contactid
		 try
		 {
			 if(phoneLayout0.getVisibility()==View.VISIBLE)  
			 {
				 String number = phoneField0.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 numbers.add(number);
					 // The type is read from the button label at collection time, so a change made
					 // in the chooser is picked up without any other bookkeeping.
					 String phoneType = getPhoneType(phoneTypeButton0);
					 types.add(phoneType);
					 String contactId = phoneTypeLabel0.getText().toString();
					 labels.add(contactId);
				 }
			 }
			 if(phoneLayout1.getVisibility()==View.VISIBLE)  
			 {
				 String number = phoneField1.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 numbers.add(number);
					 String phoneType = getPhoneType(phoneTypeButton1);
					 types.add(phoneType);
					 String contactId = phoneTypeLabel1.getText().toString();
					 labels.add(contactId);
				 }
			 }
			 if(phoneLayout2.getVisibility()==View.VISIBLE)  
			 {
				 String number = phoneField2.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 numbers.add(number);
					 String phoneType = getPhoneType(phoneTypeButton2);
					 types.add(phoneType);
					 String contactId = phoneTypeLabel2.getText().toString();
					 labels.add(contactId);
				 }
			 }
			 if(phoneLayout3.getVisibility()==View.VISIBLE)  
			 {
				 String number = phoneField3.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 numbers.add(number);
					 String phoneType = getPhoneType(phoneTypeButton3);
					 types.add(phoneType);
					 String contactId = phoneTypeLabel3.getText().toString();
					 labels.add(contactId);
				 }
			 }
			 if(phoneLayout4.getVisibility()==View.VISIBLE)  
			 {
				 String number = phoneField4.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 numbers.add(number);
					 String phoneType = getPhoneType(phoneTypeButton4);
					 types.add(phoneType);
					 String contactId = phoneTypeLabel4.getText().toString();
					 labels.add(contactId);
				 }
			 }
			 if(phoneLayout5.getVisibility()==View.VISIBLE)  
			 {
				 String number = phoneField5.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 numbers.add(number);
					 String phoneType = getPhoneType(phoneTypeButton5);
					 types.add(phoneType);
					 String contactId = phoneTypeLabel5.getText().toString();
					 labels.add(contactId);
				 }
			 }
			 if(phoneLayout6.getVisibility()==View.VISIBLE)  
			 {
				 String number = phoneField6.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 numbers.add(number);
					 String phoneType = getPhoneType(phoneTypeButton6);
					 types.add(phoneType);
					 String contactId = phoneTypeLabel6.getText().toString();
					 labels.add(contactId);
				 }
			 }
			 if(phoneLayout7.getVisibility()==View.VISIBLE)  
			 {
				 String number = phoneField7.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 numbers.add(number);
					 String phoneType = getPhoneType(phoneTypeButton7);
					 types.add(phoneType);
					 String contactId = phoneTypeLabel7.getText().toString();
					 labels.add(contactId);
				 }
			 }
			 if(phoneLayout8.getVisibility()==View.VISIBLE)  
			 {
				 String number = phoneField8.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 numbers.add(number);
					 String phoneType = getPhoneType(phoneTypeButton8);
					 types.add(phoneType);
					 String contactId = phoneTypeLabel8.getText().toString();
					 labels.add(contactId);
				 }
			 }
			 
			 if(phoneLayout9.getVisibility()==View.VISIBLE)  
			 {
				 String number = phoneField9.getText().toString().trim();
				 if (number!=null && number.length()>0)
				 {
					 numbers.add(number);
					 String phoneType = getPhoneType(phoneTypeButton9);
					 types.add(phoneType);
					 String contactId = phoneTypeLabel9.getText().toString();
					 labels.add(contactId);
				 }
			 }
			 
			 if(gatherSipUris)
			 {
				 // Every address moved into the phone list gets the "other" type code and an empty
				 // id, so on insert paths it is written as a new phone number.
				 String phoneType = Integer.toString(phoneTypeOther);
				 if(sipuriLayout0.getVisibility()==View.VISIBLE)  
				 {
					 String number = sipuriField0.getText().toString().trim();
					 if (number!=null && number.length()>0 && AppCore.getInstance().isPhoneNumber(number,new char[]{}))
					 {
						 numbers.add(number);
						 types.add(phoneType);
						 String contactId = "";
						 labels.add(contactId);
						 // Hiding the row is what keeps getSipuriFormData from returning this
						 // value again; it also leaves the row hidden on screen if the save then
						 // stops early.
						 sipuriLayout0.setVisibility(View.GONE);
					 }
				 }
				 if(sipuriLayout1.getVisibility()==View.VISIBLE)  
				 {
					 String number = sipuriField1.getText().toString().trim();
					 if (number!=null && number.length()>0 && AppCore.getInstance().isPhoneNumber(number,new char[]{}))
					 {
						 numbers.add(number);
						 types.add(phoneType);
						 String contactId = "";
						 labels.add(contactId);
						 sipuriLayout1.setVisibility(View.GONE);
					 }
				 }
				 if(sipuriLayout2.getVisibility()==View.VISIBLE)  
				 {
					 String number = sipuriField2.getText().toString().trim();
					 if (number!=null && number.length()>0 && AppCore.getInstance().isPhoneNumber(number,new char[]{}))
					 {
						 numbers.add(number);
						 types.add(phoneType);
						 String contactId = "";
						 labels.add(contactId);
						 sipuriLayout2.setVisibility(View.GONE);
					 }
				 }
				 if(sipuriLayout3.getVisibility()==View.VISIBLE)  
				 {
					 String number = sipuriField3.getText().toString().trim();
					 if (number!=null && number.length()>0 && AppCore.getInstance().isPhoneNumber(number,new char[]{}))
					 {
						 numbers.add(number);
						 types.add(phoneType);
						 String contactId = "";
						 labels.add(contactId);
						 sipuriLayout3.setVisibility(View.GONE);
					 }
				 }
				 if(sipuriLayout4.getVisibility()==View.VISIBLE)  
				 {
					 String number = sipuriField4.getText().toString().trim();
					 if (number!=null && number.length()>0 && AppCore.getInstance().isPhoneNumber(number,new char[]{}))
					 {
						 numbers.add(number);
						 types.add(phoneType);
						 String contactId = "";
						 labels.add(contactId);
						 sipuriLayout4.setVisibility(View.GONE);
					 }
				 }
			 }

	  	     // The three lists are filled in step, so each result row holds one slot's number,
	  	     // type and id.
	  	     int count = numbers.size();
			 if (count > 0)
			 {
	  		 	ret = new String[count][3];
	  		 	for (int i = 0; i < count; i++) 
	  		 	{
	  		 		ret[i][0] = numbers.get(i);
	  		 		ret[i][1] = types.get(i);
	  		 		ret[i][2] = labels.get(i);
	  		 	}
			 }
		 }
		 catch (Throwable ex)  
	 	 {
			AppCore.getInstance().log(2, "addeditcontact GetFormPhoneData", ex);		
	 	 }

	  	 return ret;
	}
	
	/**
	 * Turns a type button's localized label back into the provider type code as decimal text.
	 * Blank or unknown labels give the "other" code; if the lookup throws, the result is the empty
	 * string, which later parsing turns into "other" and the own-contacts paths replace with a
	 * fixed default.
	 */
	public String getPhoneType(Button button) 
	{
		String ret = "";
		try
		{
			String phonetype = button.getText().toString().trim();			
			if (phonetype!=null && phonetype.length()>0)
			{
				if (phonetype.equals(getResources().getString(R.string.home)))
					ret = Integer.toString(phoneTypeHome);
				else if (phonetype.equals(getResources().getString(R.string.mobile)))
					ret = Integer.toString(phoneTypeMobile);
				else if (phonetype.equals(getResources().getString(R.string.work)))
					ret = Integer.toString(phoneTypeWork);
				else if (phonetype.equals(getResources().getString(R.string.other)))
					ret = Integer.toString(phoneTypeOther);
				else if (phonetype.equals(getResources().getString(R.string.fax_home)))
					ret = Integer.toString(phoneTypeFaxHome);
				else if (phonetype.equals(getResources().getString(R.string.fax_work)))
					ret = Integer.toString(phoneTypeFaxWork);
				else if (phonetype.equals(getResources().getString(R.string.pager)))
					ret = Integer.toString(phoneTypePager);
				else
					ret = Integer.toString(phoneTypeOther);
			}
			else
				ret = Integer.toString(phoneTypeOther);
		}
		catch (Throwable ex)  
	 	 {
			AppCore.getInstance().log(2, "addeditcontact GetPhoneType", ex);		
	 	 }
		
		return ret;
	}

	/**
	 * Sends the save to the add or edit path according to action; any other value saves nothing.
	 */
	public void saveContact() 
	{
    	try
    	{
    		if (action.equals("add")) 
    		{
	    		saveNewContact();
			}
	   		else if (action.equals("edit")) 
	   		{
	   			saveEditedContact();
			}
	   	}
		catch (Throwable ex)  
		{
			AppCore.getInstance().log(2, "addeditcontact SaveContact",ex);		
		} 
	}
	
	/**
	 * Saves an edited contact along one of two paths. With useOwnContacts it replaces the entry
	 * under contactId in AppCore.contacts, marks PhoneService for a pending save and closes.
	 * Otherwise it requires a non-empty name, updates the name row, replays each slot's flag
	 * against the provider, shows the "saved" toast when initialState differs from currentState,
	 * and closes.
	 */
	public void saveEditedContact() 
	{
		try
		{ 
	    	String newname = contactName.getText().toString().trim();
	    	if (newname == null) newname = "";
	    	newname = newname.trim();

	    	if (AppCore.getInstance().useOwnContacts())
	        {
	        	String[][] numbers = getPhoneFormData(true);
	    		String[][] sipuris = getSipuriFormData();

	    		// The own-contacts path rejects a save only when the name, the phones and the
	    		// addresses are all empty; a nameless contact with a number is accepted.
	    		if (newname==null || newname.length()<1) 
	    		{
	    			if (numbers==null || numbers.length<1) 
	    			{
	    				if (sipuris==null || sipuris.length<1) 
	    				{
	    					showAlertWindow(getResources().getString(R.string.name), getResources().getString(R.string.contact_name));
	    					return;
	    				}
	    			}
	    		}

	    		// Publishes the new name through ContactDetails.contactName before the save is
	    		// written.
	    		ContactDetails.contactName = newname;

				ArrayList<String> realNumbersText = new ArrayList<String>();
				ArrayList<String> realNumbersTypes = new ArrayList<String>();
				
	            if (numbers!=null && numbers.length>0)
	            {
	            	for (int i=0; i<numbers.length; i++ )
	            	{
	            		if(numbers[i][0]!=null && numbers[i][0].length()>0)
	            		{
	            			realNumbersText.add(numbers[i][0]);
	            			String type = numbers[i][1];
	            			// An empty type is stored as the text "phone" on this path, so the
	            			// type list has one entry for every number.
	            			if (type==null || type.length()<1)
	            				type = "phone";
	            			realNumbersTypes.add(type);
	            		}
	            	}
	            }
	            
	            if (sipuris!=null && sipuris.length>0)
	            {
	            	for (int i=0; i<sipuris.length; i++ )
	            	{
	            		if(sipuris[i][0]!=null && sipuris[i][0].length()>0)
	            		{
	            			realNumbersText.add(sipuris[i][0]);
	            			// Addresses get an empty type, which keeps the type list aligned with
	            			// the number list position by position.
	            			realNumbersTypes.add("");
	            		}
	            	}
	            }			

				// Both joins add a comma before every item after the first, so numbers "555" and
				// "777" with address "a@b" become "555,777,a@b", with a type string ending in a
				// comma for the empty address type.
				String realNumbersTextStr = "";
				String realNumbersTypesStr = "";
				for (int i = 0; i < realNumbersText.size(); i++) 
				{
					if (realNumbersText.get(i)!=null && realNumbersTypes.get(i)!=null)
					{
						if(realNumbersTextStr.length()>0)
						{
							realNumbersTextStr+=",";
							realNumbersTypesStr+=",";
						}
						realNumbersTextStr+=realNumbersText.get(i);
						realNumbersTypesStr+=realNumbersTypes.get(i);
					}
				}
				
				// The stored record is a twelve-slot list: name, joined values, joined types, and
				// fixed fill values in the remaining slots.
				ArrayList<String> one = new ArrayList<String>();
				
				one.add(0,newname);  // displayname
				one.add(1,realNumbersTextStr);  // numbers
				one.add(2,realNumbersTypesStr);  // types
				one.add(3, "0");
				one.add(4, "0");
				one.add(5, "0");
				one.add(6, "0");
				one.add(7, "");
				one.add(8, "");
				one.add(9, "");
				one.add(10, "");
				one.add(11, "0");
				
				// put replaces the existing record under contactId, so every number and address
				// not on the form is dropped from it.
				AppCore.contacts.put(contactId,one);
				// The flag leaves the write of the contact map to PhoneService; this method does
				// not persist it.
				PhoneService.contactsSavePending=true;
				
				this.finish();
				return;
	        }
	        
			ContentResolver cr = getContentResolver();
			if(cr==null)
			{
				AppCore.getInstance().log(3, "ERROR, phoneservice GetContactSipUris cannot create ContentResolver");		
				return;
			}

	    	// The provider path accepts no empty name, even when numbers are present.
	    	if (newname==null || newname.length()<1) 
	    	{
	    		showAlertWindow(getResources().getString(R.string.name), getResources().getString(R.string.contact_name));
	    		return;
	    	}
	    	
	    	ContactDetails.contactName = newname;
	    	
			if (sdkVersion >= 5) //2.0+
			{
				ContentValues values = new ContentValues();
				values.clear();
				values.put(structuredNameDisplayNameColumn, newname);
				Uri uri = dataUri;
				// The WHERE clause matches the name row whose display name still equals
				// originalDisplayName, with the name MIME type and the contact id; if the stored
				// name no longer matches, no row is updated and the slot operations still run.
				getContentResolver().update(uri, values, structuredNameDisplayNameColumn+" = ? AND "+dataMimetypeColumn+" = ? AND "+rawContactContactIdColumn+" = ?", new String[] {originalDisplayName, structuredNameItemType, contactId});
			}
			else  //before 2.0
			{
				ContentValues values = new ContentValues();
				values.put("name", newname);
				values.put("starred", Integer.valueOf(0));
				// The legacy path updates the People row addressed by contactId and also resets
				// starred to 0.
				cr.update(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, AppCore.parseLong(contactId, 0)), values, "", new String[] { contactId });
			}

			// All ten slots are replayed whether visible or not, because a removed row is hidden
			// but still flagged "delete" and keeps its id.
			chooseDbOperationOnEditPhone(phoneFlag0, phoneTypeLabel0, phoneField0, getPhoneType(phoneTypeButton0));
			chooseDbOperationOnEditPhone(phoneFlag1, phoneTypeLabel1, phoneField1, getPhoneType(phoneTypeButton1));
			chooseDbOperationOnEditPhone(phoneFlag2, phoneTypeLabel2, phoneField2, getPhoneType(phoneTypeButton2));
			chooseDbOperationOnEditPhone(phoneFlag3, phoneTypeLabel3, phoneField3, getPhoneType(phoneTypeButton3));
			chooseDbOperationOnEditPhone(phoneFlag4, phoneTypeLabel4, phoneField4, getPhoneType(phoneTypeButton4));
			chooseDbOperationOnEditPhone(phoneFlag5, phoneTypeLabel5, phoneField5, getPhoneType(phoneTypeButton5));
			chooseDbOperationOnEditPhone(phoneFlag6, phoneTypeLabel6, phoneField6, getPhoneType(phoneTypeButton6));
			chooseDbOperationOnEditPhone(phoneFlag7, phoneTypeLabel7, phoneField7, getPhoneType(phoneTypeButton7));
			chooseDbOperationOnEditPhone(phoneFlag8, phoneTypeLabel8, phoneField8, getPhoneType(phoneTypeButton8));
			chooseDbOperationOnEditPhone(phoneFlag9, phoneTypeLabel9, phoneField9, getPhoneType(phoneTypeButton9));

			// The new name is passed as the type argument, so each inserted or updated address is
			// registered with AppCore.addSipuri under that name.
			chooseDbOperationOnEditSipuri(sipuriFlag0, sipuriTypeLabel0, sipuriField0, newname);
			chooseDbOperationOnEditSipuri(sipuriFlag1, sipuriTypeLabel1, sipuriField1, newname);
			chooseDbOperationOnEditSipuri(sipuriFlag2, sipuriTypeLabel2, sipuriField2, newname);
			chooseDbOperationOnEditSipuri(sipuriFlag3, sipuriTypeLabel3, sipuriField3, newname);
			chooseDbOperationOnEditSipuri(sipuriFlag4, sipuriTypeLabel4, sipuriField4, newname);

			// currentState is computed only in onKeyDown, so after a save from the button or menu
			// it is empty and the toast appears whenever initialState is non-empty.
			if (!initialState.equals(currentState))
			{
    	        Toast toast = Toast.makeText(this, getResources().getString(R.string.contact_saved), Toast.LENGTH_LONG);
    	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    	        toast.show();
			}

			this.finish();
		}
		catch (Throwable ex)  
		{
			AppCore.getInstance().log(2, "addeditcontact SaveEditedContact",ex);		
		} 
	}
	
	/**
	 * Saves a new contact. It validates that something was entered, uses the first number or
	 * address as the name when the name is blank, and registers each address with
	 * AppCore.addSipuri under a typed name. It then either adds a record to AppCore.contacts under
	 * a new numeric key, or writes to the provider after adding a contact-group entry when neither
	 * the number nor the name is already present.
	 */
	public void saveNewContact() 
	{
		try
		{
	    	String newname = contactName.getText().toString().trim();
	    	if (newname == null) newname = "";
	    	newname = newname.trim();
	    	String[][] numbers = getPhoneFormData(true);
	    	String[][] sipuris = getSipuriFormData();
	    	
	    	if (newname==null || newname.length()<1) 
	    	{
	    		if (numbers==null || numbers.length<1) 
	    		{
	    			if (sipuris==null || sipuris.length<1) 
	    		    {
	    			 	showAlertWindow(getResources().getString(R.string.name), getResources().getString(R.string.contact_name));
	    			 	return;
	    		    }
	    		}
	    	}

	    	// A blank name is replaced by the first phone, or by the first address when there is
	    	// no phone; in that case the addresses are not passed to addSipuri.
	    	if (newname==null || newname.length()<1) 
	    	{
	    		if (numbers!=null && numbers.length>0) 
	    			newname = numbers[0][0];
	    		else if (sipuris!=null && sipuris.length>0) 
	    			newname = sipuris[0][0];
	    	}	    	
	    	else if (sipuris!=null)
	    	{
	    		for (int i = 0; i < sipuris.length; i++) 
	    		{    			
	    			AppCore.getInstance().addSipuri(sipuris[i][0],newname);	    			
	    		}
	    	}

	        if (AppCore.getInstance().useOwnContacts())
	        {
				ArrayList<String> realNumbersText = new ArrayList<String>();
				ArrayList<String> realNumbersTypes = new ArrayList<String>();
				
	            if (numbers!=null && numbers.length>0)
	            {
	            	for (int i=0; i<numbers.length; i++ )
	            	{
	            		if(numbers[i][0]!=null && numbers[i][0].length()>0)
	            		{
	            			realNumbersText.add(numbers[i][0]);
	            			String type = numbers[i][1];
	            			// An empty type is stored as the text "2" on this path, unlike the
	            			// "phone" default used when editing.
	            			if (type==null || type.length()<1)
	            				type = "2";
	            			realNumbersTypes.add(type);
	            		}
	            	}
	            }
	            
	            if (sipuris!=null && sipuris.length>0)
	            {
	            	for (int i=0; i<sipuris.length; i++ )
	            	{
	            		if(sipuris[i][0]!=null && sipuris[i][0].length()>0)
	            		{
	            			realNumbersText.add(sipuris[i][0]);
	            			realNumbersTypes.add("");
	            		}
	            	}
	            }			

	            // the new contact gets the highest existing key + 1
	            long max = 0;
				// The new key is one more than the largest numeric key; keys "3", "10" and "abc"
				// parse to 3, 10 and -1, giving "11", and an empty map gives "1".
				for (Map.Entry<String,List<String>> entry : AppCore.contacts.entrySet()) {
					long tmp = AppCore.parseLong(entry.getKey(),-1);
					if (max<tmp) max=tmp;
				}
				max++;
				
				String realNumbersTextStr = "";
				String realNumbersTypesStr = "";
				for (int i = 0; i < realNumbersText.size(); i++) 
				{
					if (realNumbersText.get(i)!=null && realNumbersTypes.get(i)!=null)
					{
						if(realNumbersTextStr.length()>0)
						{
							realNumbersTextStr+=",";
							realNumbersTypesStr+=",";
						}
						realNumbersTextStr+=realNumbersText.get(i);
						realNumbersTypesStr+=realNumbersTypes.get(i);
					}
				}
				
				ArrayList<String> one = new ArrayList<String>();
				
				one.add(0,newname);  // displayname
				one.add(1,realNumbersTextStr);  // numbers
				one.add(2,realNumbersTypesStr);  // types
				one.add(3, "0");
				one.add(4, "0");
				one.add(5, "0");
				one.add(6, "0");
				one.add(7, "");
				one.add(8, "");
				one.add(9, "");
				one.add(10, "");
				one.add(11, "0");
				
				AppCore.contacts.put(Long.toString(max),one);
				PhoneService.contactsSavePending=true;
				
				this.finish();
				return;
	        }
	        
			// On the provider path, a form with only a name turns that name into its single value:
			// a phone number with the "other" type when isPhoneNumber accepts it, otherwise an
			// address.
			if ((sipuris==null || sipuris.length<1) && 
			   	(numbers==null || numbers.length<1) && newname.length()>0)
			{ //no phone or sip number given
				if (AppCore.getInstance().isPhoneNumber(newname,new char[]{})) //phone number
				{
					numbers = new String[1][3];
					numbers[0][0] = newname;
					numbers[0][1] = Integer.toString(phoneTypeOther);
					numbers[0][2] = "";
				}
				else
				{
					sipuris = new String[1][2];
					sipuris[0][0] = newname;
					sipuris[0][1] = "";
				}
			}
			
			// The group list is created on first use, so the duplicate scan below never meets a
			// null list.
			if (PhoneService.contactGroups==null)
				PhoneService.contactGroups = new ArrayList<>();
			
			// The group entry is keyed by the first phone, or by the first address when there is
			// no phone.
			String number = "";
			if (numbers!=null && numbers.length>0) 
				number = numbers[0][0];
	 		else if (sipuris!=null && sipuris.length>0) 
	 			number = sipuris[0][0];

			if (number!=null && number.length()>0)
			{
		 		boolean found = false;

	 	 		if (PhoneService.contactGroups.size() > 0) 
	 	 		{
	 	 			for (int i = 0; !found && i < PhoneService.contactGroups
	 	 					.size(); i++) 
	 	 			{
	 	 				// Group entries are read as [name, number, id, ...]; entries with a null
	 	 				// list, name or number are passed over.
	 	 				if (PhoneService.contactGroups.get(i)!=null &&
	 	 					PhoneService.contactGroups.get(i).get(0)!=null &&
	 	 					PhoneService.contactGroups.get(i).get(1)!=null) 
	 	 				{
	 	 					// The match ignores case and triggers on either the same number or the
	 	 					// same name, so "ANN" matches an existing "ann" entry even when the
	 	 					// numbers differ.
	 	 					if (number.equalsIgnoreCase(PhoneService.contactGroups.get(i).get(1))
	 	 							|| newname.equalsIgnoreCase(PhoneService.contactGroups.get(i).get(0))) 
	 	 					{
	 	 						found = true;
	 	 					}
	 	 				}
	 	 			}
	 	 		}

	 	 		if (!found) 
	 	 		{
	 	 			// A new group entry holds the name, the number, a fresh id from AppCore.newId
	 	 			// and three empty slots.
	 	 			ArrayList<String> one = new ArrayList<String>();
	 	 			one.add(0,newname);
	 	 			one.add(1,number);
	 	 			one.add(2,Long.toString(AppCore.newId()));
	 	 			one.add(3,"");
	 	 			one.add(4,"");
	 	 			one.add(5,"");
		            PhoneService.contactGroups.add(one);
	 	 		}
			}			
			
			if (sdkVersion >= 5) //2.0+
			{
				insertContactNewApi(newname, numbers, sipuris);
			}
			else  //before 2.0
			{
				insertContactOldApi(newname, numbers, sipuris);
			}
			
			// In add mode initialState is never filled, so the toast appears only when
			// currentState was set by a back-key save with content.
			if (!initialState.equals(currentState))
			{
    	        Toast toast = Toast.makeText(this, getResources().getString(R.string.contact_saved), Toast.LENGTH_LONG);
    	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    	        toast.show();
			}

			this.finish();		
		}
		catch (Throwable ex)  
		{
			AppCore.getInstance().log(3, "addeditcontact SaveNewContact",ex);				
		}
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
            try
            {
                    super.onConfigurationChanged(newConfig);
            }
            catch  (Throwable ex)  
            {
            	 AppCore.getInstance().log(2, "addeditcontact onConfigurationChanged",ex);
            }
    }

	/**
	 * Sets up the screen in a fixed order: base setup and theme, view lookups, styling, then every
	 * click and text listener, then the extras that decide add or edit, and finally populateData.
	 * If the intent has no extras, getString throws, the catch logs it and populateData is not
	 * reached. An unknown action calls finish(), but execution continues, so populateData still
	 * runs.
	 */
	@Override public void onCreate(Bundle savedInstanceState) 
     {
           	  try
           	  {
           		  super.onCreate(savedInstanceState);
			      instance = this;
			      AppCore.getInstance().registerActivity(this);
			      AppCore.getInstance().initContext(this,"");
           		  setContentView(R.layout.add_edit_contacts);
			      AppCore.applyTheme(this);
			      AppCore.getInstance().applyTheme(this);
			      AppCore.getInstance().log(5, "EVENT, addeditcontact created");

			      // The flag is set true while this screen is active; onPause, onStop and
			      // onDestroy set it false, and onRestart and onResume set it true again.
			      PhoneService.autoAnswer=true;

        		  TextView title = ((TextView) this.findViewById(R.id.add_edit_contact_title));
        		  contactName = (EditText) this.findViewById(R.id.contactname);

				  phoneTypeButton0 = (Button) this.findViewById(R.id.btn_type_0);
			      AppCore.getInstance().styleLayout(this, phoneTypeButton0, 0);
        		  phoneTypeButton1 = (Button) this.findViewById(R.id.btn_type_1);
			      AppCore.getInstance().styleLayout(this, phoneTypeButton1, 0);
        		  phoneTypeButton2 = (Button) this.findViewById(R.id.btn_type_2);
			      AppCore.getInstance().styleLayout(this, phoneTypeButton2, 0);
        		  phoneTypeButton3 = (Button) this.findViewById(R.id.btn_type_3);
			      AppCore.getInstance().styleLayout(this, phoneTypeButton3, 0);
        		  phoneTypeButton4 = (Button) this.findViewById(R.id.btn_type_4);
			      AppCore.getInstance().styleLayout(this, phoneTypeButton4, 0);
        		  phoneTypeButton5 = (Button) this.findViewById(R.id.btn_type_5);
			      AppCore.getInstance().styleLayout(this, phoneTypeButton5, 0);
        		  phoneTypeButton6 = (Button) this.findViewById(R.id.btn_type_6);
			      AppCore.getInstance().styleLayout(this, phoneTypeButton6, 0);
        		  phoneTypeButton7 = (Button) this.findViewById(R.id.btn_type_7);
			      AppCore.getInstance().styleLayout(this, phoneTypeButton7, 0);
        		  phoneTypeButton8 = (Button) this.findViewById(R.id.btn_type_8);
			      AppCore.getInstance().styleLayout(this, phoneTypeButton8, 0);
        		  phoneTypeButton9 = (Button) this.findViewById(R.id.btn_type_9);
			      AppCore.getInstance().styleLayout(this, phoneTypeButton9, 0);

        		  removePhoneButton0 = (ImageButton) this.findViewById(R.id.remove_nr_field_0);
        		  removePhoneButton1 = (ImageButton) this.findViewById(R.id.remove_nr_field_1);
        		  removePhoneButton2 = (ImageButton) this.findViewById(R.id.remove_nr_field_2);
        		  removePhoneButton3 = (ImageButton) this.findViewById(R.id.remove_nr_field_3);
        		  removePhoneButton4 = (ImageButton) this.findViewById(R.id.remove_nr_field_4);
        		  removePhoneButton5 = (ImageButton) this.findViewById(R.id.remove_nr_field_5);
        		  removePhoneButton6 = (ImageButton) this.findViewById(R.id.remove_nr_field_6);
        		  removePhoneButton7 = (ImageButton) this.findViewById(R.id.remove_nr_field_7);
        		  removePhoneButton8 = (ImageButton) this.findViewById(R.id.remove_nr_field_8);
        		  removePhoneButton9 = (ImageButton) this.findViewById(R.id.remove_nr_field_9);
        		  removeSipuriButton0 = (ImageButton) this.findViewById(R.id.remove_sipuri_field_0);
        		  removeSipuriButton1 = (ImageButton) this.findViewById(R.id.remove_sipuri_field_1);
        		  removeSipuriButton2 = (ImageButton) this.findViewById(R.id.remove_sipuri_field_2);
        		  removeSipuriButton3 = (ImageButton) this.findViewById(R.id.remove_sipuri_field_3);
        		  removeSipuriButton4 = (ImageButton) this.findViewById(R.id.remove_sipuri_field_4);
        		  
        		  
        		  phoneField0 = (EditText) this.findViewById(R.id.phone_0);
        		  phoneField1 = (EditText) this.findViewById(R.id.phone_1);
        		  phoneField2 = (EditText) this.findViewById(R.id.phone_2);
        		  phoneField3 = (EditText) this.findViewById(R.id.phone_3);
        		  phoneField4 = (EditText) this.findViewById(R.id.phone_4);
        		  phoneField5 = (EditText) this.findViewById(R.id.phone_5);
        		  phoneField6 = (EditText) this.findViewById(R.id.phone_6);
        		  phoneField7 = (EditText) this.findViewById(R.id.phone_7);
        		  phoneField8 = (EditText) this.findViewById(R.id.phone_8);
        		  phoneField9 = (EditText) this.findViewById(R.id.phone_9);
        		  
        		  sipuriField0 = (EditText) this.findViewById(R.id.sipuri_0);
        		  sipuriField1 = (EditText) this.findViewById(R.id.sipuri_1);
        		  sipuriField2 = (EditText) this.findViewById(R.id.sipuri_2);
        		  sipuriField3 = (EditText) this.findViewById(R.id.sipuri_3);
        		  sipuriField4 = (EditText) this.findViewById(R.id.sipuri_4);

        		  phoneTypeLabel0 = (TextView) this.findViewById(R.id.id_phone0);
        		  phoneTypeLabel1 = (TextView) this.findViewById(R.id.id_phone1);
        		  phoneTypeLabel2 = (TextView) this.findViewById(R.id.id_phone2);
        		  phoneTypeLabel3 = (TextView) this.findViewById(R.id.id_phone3);
        		  phoneTypeLabel4 = (TextView) this.findViewById(R.id.id_phone4);
        		  phoneTypeLabel5 = (TextView) this.findViewById(R.id.id_phone5);
        		  phoneTypeLabel6 = (TextView) this.findViewById(R.id.id_phone6);
        		  phoneTypeLabel7 = (TextView) this.findViewById(R.id.id_phone7);
        		  phoneTypeLabel8 = (TextView) this.findViewById(R.id.id_phone8);
        		  phoneTypeLabel9 = (TextView) this.findViewById(R.id.id_phone9);
        		  
        		  phoneFlag0 = (TextView) this.findViewById(R.id.flag_phone0);
        		  phoneFlag1 = (TextView) this.findViewById(R.id.flag_phone1);
        		  phoneFlag2 = (TextView) this.findViewById(R.id.flag_phone2);
        		  phoneFlag3 = (TextView) this.findViewById(R.id.flag_phone3);
        		  phoneFlag4 = (TextView) this.findViewById(R.id.flag_phone4);
        		  phoneFlag5 = (TextView) this.findViewById(R.id.flag_phone5);
        		  phoneFlag6 = (TextView) this.findViewById(R.id.flag_phone6);
        		  phoneFlag7 = (TextView) this.findViewById(R.id.flag_phone7);
        		  phoneFlag8 = (TextView) this.findViewById(R.id.flag_phone8);
        		  phoneFlag9 = (TextView) this.findViewById(R.id.flag_phone9);
        		  
        		  sipuriTypeLabel0 = (TextView) this.findViewById(R.id.id_sipuri0);
        		  sipuriTypeLabel1 = (TextView) this.findViewById(R.id.id_sipuri1);
        		  sipuriTypeLabel2 = (TextView) this.findViewById(R.id.id_sipuri2);
        		  sipuriTypeLabel3 = (TextView) this.findViewById(R.id.id_sipuri3);
        		  sipuriTypeLabel4 = (TextView) this.findViewById(R.id.id_sipuri4);

        		  sipuriFlag0 = (TextView) this.findViewById(R.id.flag_sipuri0);
        		  sipuriFlag1 = (TextView) this.findViewById(R.id.flag_sipuri1);
        		  sipuriFlag2 = (TextView) this.findViewById(R.id.flag_sipuri2);
        		  sipuriFlag3 = (TextView) this.findViewById(R.id.flag_sipuri3);
        		  sipuriFlag4 = (TextView) this.findViewById(R.id.flag_sipuri4);

        		  phoneLayout0 = (LinearLayout) this.findViewById(R.id.layout_phone_0);
        		  phoneLayout1 = (LinearLayout) this.findViewById(R.id.layout_phone_1);
        		  phoneLayout2 = (LinearLayout) this.findViewById(R.id.layout_phone_2);
        		  phoneLayout3 = (LinearLayout) this.findViewById(R.id.layout_phone_3);
        		  phoneLayout4 = (LinearLayout) this.findViewById(R.id.layout_phone_4);
        		  phoneLayout5 = (LinearLayout) this.findViewById(R.id.layout_phone_5);
        		  phoneLayout6 = (LinearLayout) this.findViewById(R.id.layout_phone_6);
        		  phoneLayout7 = (LinearLayout) this.findViewById(R.id.layout_phone_7);
        		  phoneLayout8 = (LinearLayout) this.findViewById(R.id.layout_phone_8);
        		  phoneLayout9 = (LinearLayout) this.findViewById(R.id.layout_phone_9);

        		  sipuriLayout0 = (LinearLayout) this.findViewById(R.id.layout_sipuri_0);
        		  sipuriLayout1 = (LinearLayout) this.findViewById(R.id.layout_sipuri_1);
        		  sipuriLayout2 = (LinearLayout) this.findViewById(R.id.layout_sipuri_2);
        		  sipuriLayout3 = (LinearLayout) this.findViewById(R.id.layout_sipuri_3);
        		  sipuriLayout4 = (LinearLayout) this.findViewById(R.id.layout_sipuri_4);

        		  addPhoneButton = (ImageButton) this.findViewById(R.id.add_nr_field);
        		  addSipuriButton = (ImageButton) this.findViewById(R.id.add_sipuri_field);
        		  
        		  saveButton = (Button) this.findViewById(R.id.contact_save);
			      AppCore.getInstance().styleLayout(this, saveButton, 0);
        		  revertButton = (Button) this.findViewById(R.id.contact_revert);
			      AppCore.getInstance().styleLayout(this, revertButton, 0);

        		  // Opens the first hidden phone slot: the button is first labelled "other", then
        		  // the chooser opens preselected on it, the row is shown and flagged "insert".
        		  // When all ten slots are visible the click does nothing.
        		  addPhoneButton.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate addphone onclick");  

							TextView flag = null;
							
							if (phoneLayout0.getVisibility()==View.GONE)
							{
							    phoneTypeButton0.setText(getResources().getString(R.string.other));
							    chooseType(phoneTypeButton0);
								phoneLayout0.setVisibility(View.VISIBLE);
							    flag = phoneFlag0;
							}
							else if (phoneLayout1.getVisibility()==View.GONE)
							{
							    phoneTypeButton1.setText(getResources().getString(R.string.other));
							    chooseType(phoneTypeButton1);
								phoneLayout1.setVisibility(View.VISIBLE);
							    flag = phoneFlag1;
							}
							else if (phoneLayout2.getVisibility()==View.GONE)
							{
							    phoneTypeButton2.setText(getResources().getString(R.string.other));
							    chooseType(phoneTypeButton2);
								phoneLayout2.setVisibility(View.VISIBLE);
							    flag = phoneFlag2;
							}
							else if (phoneLayout3.getVisibility()==View.GONE)
							{
							    phoneTypeButton3.setText(getResources().getString(R.string.other));
							    chooseType(phoneTypeButton3);
								phoneLayout3.setVisibility(View.VISIBLE);
							    flag = phoneFlag3;
							}
							else if (phoneLayout4.getVisibility()==View.GONE)
							{
							    phoneTypeButton4.setText(getResources().getString(R.string.other));
							    chooseType(phoneTypeButton4);
								phoneLayout4.setVisibility(View.VISIBLE);
							    flag = phoneFlag4;
							}
							else if (phoneLayout5.getVisibility()==View.GONE)
							{
							    phoneTypeButton5.setText(getResources().getString(R.string.other));
							    chooseType(phoneTypeButton5);
								phoneLayout5.setVisibility(View.VISIBLE);
							    flag = phoneFlag5;
							}
							else if (phoneLayout6.getVisibility()==View.GONE)
							{
							    phoneTypeButton6.setText(getResources().getString(R.string.other));
							    chooseType(phoneTypeButton6);
								phoneLayout6.setVisibility(View.VISIBLE);
							    flag = phoneFlag6;
							}
							else if (phoneLayout7.getVisibility()==View.GONE)
							{
							    phoneTypeButton7.setText(getResources().getString(R.string.other));
							    chooseType(phoneTypeButton7);
								phoneLayout7.setVisibility(View.VISIBLE);
							    flag = phoneFlag7;
							}
							else if (phoneLayout8.getVisibility()==View.GONE)
							{
							    phoneTypeButton8.setText(getResources().getString(R.string.other));
							    chooseType(phoneTypeButton8);
								phoneLayout8.setVisibility(View.VISIBLE);
							    flag = phoneFlag8;
							}
							else if (phoneLayout9.getVisibility()==View.GONE)
							{
							    phoneTypeButton9.setText(getResources().getString(R.string.other));
							    chooseType(phoneTypeButton9);
								phoneLayout9.setVisibility(View.VISIBLE);
							    flag = phoneFlag9;
							}
							else return;
							
					        // The flag is set last, so the watcher's "insert" check protects the
					        // row from then on. A reused slot keeps the id label of the row that
					        // was removed there, and chooseDbOperationOnEditPhone uses that id to
					        // delete the old row before inserting.
					        flag.setText("insert");
						}
					});
				
				  // Opens the first hidden address slot and flags it "insert"; when all five slots
				  // are visible nothing happens.
				  addSipuriButton.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate addsipuri onclick");  

							TextView flag = null;
							
							if (sipuriLayout0.getVisibility()==View.GONE)
							{
								sipuriLayout0.setVisibility(View.VISIBLE);
							    flag = sipuriFlag0;
							}
							else if (sipuriLayout1.getVisibility()==View.GONE)
							{
								sipuriLayout1.setVisibility(View.VISIBLE);
							    flag = sipuriFlag1;
							}
							else if (sipuriLayout2.getVisibility()==View.GONE)
							{
								sipuriLayout2.setVisibility(View.VISIBLE);
							    flag = sipuriFlag2;
							}
							else if (sipuriLayout3.getVisibility()==View.GONE)
							{
								sipuriLayout3.setVisibility(View.VISIBLE);
							    flag = sipuriFlag3;
							}
							else if (sipuriLayout4.getVisibility()==View.GONE)
							{
								sipuriLayout4.setVisibility(View.VISIBLE);
							    flag = sipuriFlag4;
							}
							else return;
							
					        flag.setText("insert");
						}
					});
				
				  // Clearing the field fires the text watcher, which in edit mode flags the row
				  // "update"; the "delete" flag is written after that so it wins. The id label is
				  // left intact, so the later delete still knows which stored row to remove.
				  removePhoneButton0.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    phoneField0.setText("");
						    phoneLayout0.setVisibility(View.GONE);
					        phoneFlag0.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 0 onclick");  
						}
					});

				  removePhoneButton1.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    phoneField1.setText("");
						    phoneLayout1.setVisibility(View.GONE);
					        phoneFlag1.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 1 onclick");  
						}
					});

				  removePhoneButton2.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    phoneField2.setText("");
						    phoneLayout2.setVisibility(View.GONE);
					        phoneFlag2.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 2 onclick");  
						}
					});

				  removePhoneButton3.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    phoneField3.setText("");
						    phoneLayout3.setVisibility(View.GONE);
					        phoneFlag3.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 3 onclick");  
						}
					});

				  removePhoneButton4.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    phoneField4.setText("");
						    phoneLayout4.setVisibility(View.GONE);
					        phoneFlag4.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 4 onclick");  
						}
					});

				  removePhoneButton5.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    phoneField5.setText("");
						    phoneLayout5.setVisibility(View.GONE);
					        phoneFlag5.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 5 onclick");  
						}
					});

				  removePhoneButton6.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    phoneField6.setText("");
						    phoneLayout6.setVisibility(View.GONE);
					        phoneFlag6.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 6 onclick");  
						}
					});

				  removePhoneButton7.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    phoneField7.setText("");
						    phoneLayout7.setVisibility(View.GONE);
					        phoneFlag7.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 7 onclick");  
						}
					});

				  removePhoneButton8.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    phoneField8.setText("");
						    phoneLayout8.setVisibility(View.GONE);
					        phoneFlag8.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 8 onclick");  
						}
					});

				  removePhoneButton9.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    phoneField9.setText("");
						    phoneLayout9.setVisibility(View.GONE);
					        phoneFlag9.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 9 onclick");  
						}
					});

				  removeSipuriButton0.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    sipuriField0.setText("");
						    sipuriLayout0.setVisibility(View.GONE);
					        sipuriFlag0.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 10 onclick");  
						}
					});

				  removeSipuriButton1.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    sipuriField1.setText("");
						    sipuriLayout1.setVisibility(View.GONE);
					        sipuriFlag1.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 11 onclick");  
						}
					});

				  removeSipuriButton2.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    sipuriField2.setText("");
						    sipuriLayout2.setVisibility(View.GONE);
					        sipuriFlag2.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 12 onclick");  
						}
					});

				  removeSipuriButton3.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    sipuriField3.setText("");
						    sipuriLayout3.setVisibility(View.GONE);
					        sipuriFlag3.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 13 onclick");  
						}
					});

				  removeSipuriButton4.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
						    sipuriField4.setText("");
						    sipuriLayout4.setVisibility(View.GONE);
					        sipuriFlag4.setText("delete");

							AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate remove 14 onclick");  
						}
					});

				  // The watchers must be attached before populateData, and action must be set
				  // before then, for the loaded rows to be flagged; all fifteen fields get one.
				  addFlagListener(phoneField0, phoneFlag0);
				  addFlagListener(phoneField1, phoneFlag1);
				  addFlagListener(phoneField2, phoneFlag2);
				  addFlagListener(phoneField3, phoneFlag3);
				  addFlagListener(phoneField4, phoneFlag4);
				  addFlagListener(phoneField5, phoneFlag5);
				  addFlagListener(phoneField6, phoneFlag6);
				  addFlagListener(phoneField7, phoneFlag7);
				  addFlagListener(phoneField8, phoneFlag8);
				  addFlagListener(phoneField9, phoneFlag9);
				  
				  addFlagListener(sipuriField0, sipuriFlag0);
				  addFlagListener(sipuriField1, sipuriFlag1);
				  addFlagListener(sipuriField2, sipuriFlag2);
				  addFlagListener(sipuriField3, sipuriFlag3);
				  addFlagListener(sipuriField4, sipuriFlag4);
				  
	       		  saveButton.setOnClickListener(new View.OnClickListener() 
				  {
					  public void onClick(View v) 
					  {
						  AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate save onclick");  
						  saveContact();
					  }
				  });

				  // Revert closes the screen without saving; any row flags are discarded with the
				  // activity.
				  revertButton.setOnClickListener(new View.OnClickListener() 
				  {
					  public void onClick(View v) 
					  {
						  finish();
						  AppCore.getInstance().log(5, "EVENT, addeditcontact onCreate revert onclick");  
					  }
				  });

				  Bundle extras = getIntent().getExtras();
                  action = extras.getString("action");
				  if (action!=null && action.length()>0) 
				  {
					  if (action.equals("add")) 
					  {
						  title.setText(getResources().getString(R.string.add_edit_ct_add_title));
						  numberToAdd = extras.getString("numbertoadd");
					  } 
					  else if (action.equals("edit")) 
					  {
						  title.setText(getResources().getString(R.string.add_edit_ct_edit_title));
						  contactId = extras.getString("id");
						  originalName = extras.getString("name");
						  // The loaded name is kept twice: originalName prefills the field and
						  // originalDisplayName later matches the stored name row.
						  originalDisplayName = originalName;
					  } 
					  else
						finish();
				  }
				  
				  populateData();
			}
			catch  (Throwable ex)  
			{
    			AppCore.getInstance().log(2, "addeditcontact create",ex);
    		}
        }

	/**
	 * Item ids 0 and 1 are the save and cancel actions that onMenuItemSelected handles.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		try
		{
			menu.add(0, 0, 0, R.string.menu_save).setIcon(null);
			menu.add(0, 1, 0, R.string.btn_cancel).setIcon(null);
			super.onCreateOptionsMenu(menu);
			return true;
		}
  		catch  (Throwable ex)  
  		{
  			AppCore.getInstance().log(2, "addeditcontact onCreateOptionsMenu",ex);
  			return false;
		}
	}

	/**
	 * Clears the static instance and both state strings, and turns the auto-answer flag off.
	 */
	@Override public void onDestroy() {
		try
		{
			super.onDestroy();
		    instance = null;
		    initialState = "";
		    currentState = "";
			PhoneService.autoAnswer=false;
			AppCore.getInstance().log(5, "EVENT, addeditcontact destroyed");
		}
  		catch  (Throwable ex)  
  		{
  			AppCore.getInstance().log(2, "addeditcontact onDestroy",ex);
  		}
	}

	/**
	 * On the first back press (repeat count 0) it rebuilds currentState from the name and every
	 * number and address, then closes an empty form or saves a non-empty one. It passes false to
	 * getPhoneFormData so that no address rows are hidden while building the state. For example,
	 * name "Ann" and number "555" give "Ann555". The key event still goes to super afterwards.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		try
		{
			  if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
			  {
				String newname = contactName.getText().toString();
			    if (newname == null) newname = "";
			    newname = newname.trim();
			    String[][] numbers = getPhoneFormData(false);
			    String[][] sipuris = getSipuriFormData();

			    currentState = newname;
			    if (numbers != null)
			    {
					for (int i=0; i<numbers.length; i++)
					{
						currentState += numbers[i][0];
					}
			    }
				if (sipuris != null)
	            {
					for (int i=0; i<sipuris.length; i++)
					{
						 currentState += sipuris[i][0];
					}
				} 

				// An entirely empty form closes without saving, so no empty contact is created.
				if ((newname==null || newname.length()<1) && 
				    (numbers==null || numbers.length<1) &&
				    (sipuris==null || sipuris.length<1))
				{
					  finish();
				}
				else
					saveContact();
			  }
		      
		      return super.onKeyDown(keyCode, event);
  		}
  		catch  (Throwable ex)  
  		{
  			AppCore.getInstance().log(2, "settings onKeyDown",ex);
  			return false;
		}
  	}

	/**
	 * Menu item 0 saves and item 1 closes without saving; other ids go to the base class.
	 */
	@Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try
		{
  		    switch (item.getItemId()) {  
			  case 0: 
		        saveContact();
			    return true;
			  case 1:
			    finish();
			    return true;
		    }
		    
		    return super.onMenuItemSelected(featureId, item);
		}
  		catch  (Throwable ex)  
  		{
  			AppCore.getInstance().log(2, "addeditcontact onMenuItemSelected",ex);
  			return false;
		}
	}

	@Override public void onNewIntent (Intent intent)
	{
		try
		{
			super.onNewIntent(intent);
		}
		catch (Throwable ex)  
		{
			AppCore.getInstance().log(2, "addeditcontact onNewIntent",ex);
		}
	}
	
	@Override public void onPause() {
		try
		{
			super.onPause();
			PhoneService.autoAnswer=false;
			AppCore.getInstance().log(5, "EVENT, addeditcontact paused");
		}
  		catch  (Throwable ex)  
  		{
  			AppCore.getInstance().log(2, "addeditcontact onPause",ex);
  		}
	}

	@Override public void onRestart() {
		try
		{
			super.onRestart();
			PhoneService.autoAnswer=true;
			AppCore.getInstance().log(5, "EVENT, addeditcontact restarted");
		}
  		catch  (Throwable ex)  
  		{
  			AppCore.getInstance().log(2, "addeditcontact onRestart",ex);
  		}
	}

	@Override public void onResume() {
		try
		{
		    super.onResume();
			// Each resume stamps PhoneService.createdAtMillis with the current time from
			// Engine.nowMillis.
			PhoneService.createdAtMillis=Engine.nowMillis();

			PhoneService.autoAnswer=true;

		    AppCore.getInstance().log(5, "EVENT, addeditcontact resumed");
		}
  		catch  (Throwable ex)  
  		{
  			AppCore.getInstance().log(2, "addeditcontact onResume",ex);
  		}
	}

	@Override public void onStop() {
		try
		{
			super.onStop();
			PhoneService.autoAnswer=false;
			AppCore.getInstance().log(5, "EVENT, addeditcontact stopped");
		}
  		catch  (Throwable ex)  
  		{
  			AppCore.getInstance().log(2, "addeditcontact onStop",ex);
  		}
	}

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Memory-trim events are forwarded to the running PhoneService, tagged with this screen's
        // name, when an instance exists.
        PhoneService pcservice = PhoneService.instance;
        if (pcservice!=null)
            pcservice.handleTrimMemory(level,"addeditcontact");
    }

    @Override public void onUserInteraction() {
  		try
  		{
			// Every touch or key on this screen records the current time in
			// PhoneService.lastFlagTime.
			PhoneService.lastFlagTime=Engine.nowMillis();
  		}
  		catch  (Throwable ex)  
  		{
  			AppCore.getInstance().log(3, "addeditcontact onUserInteraction",ex);
  		}		
	}
}
