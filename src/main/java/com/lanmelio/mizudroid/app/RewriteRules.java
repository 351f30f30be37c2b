/*
 * Lists, edits and stores number rewrite rules on a list screen. onCreate loads the rules from
 * AppCore into rules, a list of string lists. displayItems mirrors only the rule names for the row
 * adapter. The add/edit dialog checks its fields, then replaces or appends a rule, then calls
 * saveRules and then refreshList; the row delete handler follows the same save-then-refresh order.
 * saveRules flattens the rules into one delimited setting string, and onDestroy saves once more.
 * The lifecycle callbacks also switch PhoneService.recordingOn while PhoneService.chatVisible is
 * set.
 */
package com.lanmelio.mizudroid.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import app.calllog.AppCore;
import app.tunnel.Engine;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sip.phone.app.R;

/**
 * List row positions equal indexes into rules, because displayItems is filled from rules in list
 * order; clicks and deletes rely on this to map a row to its rule.
 */
public class RewriteRules  extends ListActivity  {

    /**
     * Rules built by the dialog hold nine strings in this order: name, call type code, match code,
     * match text, minimum length, action code, rewrite-from, rewrite-to and stop flag. The dialog
     * reads indexes 0 to 8 directly, and saveRules leaves out entries of any other size.
     */
    public List<List<String>> rules = new ArrayList<List<String>>();
    /**
     * One map per rule, keyed rule_name, which is the only field the row layout binds.
     * populateDisplayItems appends to this list, so callers clear it first to avoid duplicate
     * rows.
     */
    public final ArrayList<HashMap<String, Object>> displayItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Lets the match spinner ignore the first selection callback, which it delivers for the
     * selection set while the dialog is built, so loading a rule does not clear its match text or
     * reset its action. showAddEditDialog sets it back to false for each new dialog.
     */
    public boolean applySpinnerReady=false;

	/**
	 * Set in onCreate and cleared in onDestroy. RuleRowAdapter passes it to AppCore.styleLayout,
	 * so rows drawn after destruction pass null there.
	 */
	public static RewriteRules current = null;
	
	/**
	 * Deletes the rule whose row contains the given view. The view's parent is taken to be the
	 * list row, and that row's position is used as the index into rules. After the removal the
	 * list is saved and the rows are rebuilt without scrolling (refreshList(0)).
	 */
	public void DeleteRuleClickHandle(View view){
		try{
			// getPositionForView gives ListView.INVALID_POSITION (-1) when the parent is not a
			// row. That value passes the upper-bound check below, and the exception thrown by
			// remove is logged by the catch.
			int pos = getListView().getPositionForView((View) view.getParent());
			
			if (rules==null) return;
			// A position at or past the end means the rows and rules are out of step; it is logged
			// and nothing is removed.
			if (pos>=rules.size()){
				AppCore.getInstance().log(2, "ERROR, rewriterules DeleteRuleClickHandle invalid position index: "+Integer.toString(pos)+"; rules length: "+Integer.toString(rules.size()));
				return;
			}			
			rules.remove(pos);  
			// saveRules rewrites the whole stored string, so the deleted rule also disappears from
			// the setting, not only from memory.
			saveRules();
			refreshList(0);
		}
		catch(Throwable e){
			AppCore.getInstance().logException(2, "rewriterules DeleteRuleClickHandle", e);
		}
	}
	
	/**
	 * Turns rules into one string and stores it under numrewriterulesadv. The string goes through
	 * the Settings screen when one exists, and always to AppCore. An empty list stores the empty
	 * string.
	 */
	public void saveRules()
	{
		try{
			// rules are joined with "_L_", the fields of a rule with "_P_"
			String rr = "";
			if (rules!=null && rules.size()>0) {

					for(int i=0;i<rules.size();i++)
					{
						List<String> rule = rules.get(i);
						// Entries without exactly nine fields are logged and skipped. The
						// separator is added only after this check, so a skipped rule leaves no
						// empty slot between separators.
						if (rule==null || rule.size()!=9) 
						{
							AppCore.getInstance().log(2, "ERROR, rewriterules SaveRules invalid rule at index: "+Integer.toString(i)+"; value: "+rule.toString());
							continue;
						}	
						
						// _L_ goes before each rule except the first one written, so the string
						// never starts or ends with it.
						if (rr.length()>0) rr += "_L_";

						// the stored codes differ from the spinner positions for the higher values
						int apply = AppCore.toInt(rule.get(2), 1);
						
						if (apply==3) apply = 10;
						else if (apply==4) apply = 11;
						else if (apply==5) apply = 12;
						
						// Action positions 5 to 9 (auto answer, auto ignore, forward, transfer and
						// reject in the dialog's list) become 10 to 14. Positions 0 to 4 pass
						// through, and non-numeric text becomes 3.
						int action = AppCore.toInt(rule.get(5), 3);
						
						if (action==5) action = 10;
						else if (action==6) action = 11;
						else if (action==7) action = 12;
						else if (action==8) action = 13;
						else if (action==9) action = 14;
												
						// Example: name Intl, call type 0, match 3, text 00, length 7, action 1,
						// empty from, to +, stop 0 gives Intl_P_0_P_10_P_00_P_7_P_1_P__P_+_P_0. An
						// empty field still leaves its two delimiters side by side, so every rule
						// keeps nine slots.
						rr += rule.get(0)+"_P_"+rule.get(1)+"_P_"+Integer.toString(apply)+"_P_"+rule.get(3)+"_P_"+rule.get(4)+"_P_"+Integer.toString(action)+"_P_"+rule.get(6)+"_P_"+rule.get(7)+"_P_"+rule.get(8);
					}
					
			}

			// Settings.instance is written only when it is non-null; the AppCore write on the next
			// line happens either way.
			if (Settings.instance!=null) Settings.instance.saveParameter("numrewriterulesadv", rr);
			AppCore.getInstance().setSetting("numrewriterulesadv", rr);
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "rewriterules SaveRules",e);
		}
	}
	
    /**
     * Rebuilds the rows from rules with a new RuleRowAdapter. When selind is above 3, it selects
     * the row before selind; for example, selind 6 selects row 5. Delete passes 0 and add passes
     * -1, so both leave the scroll position alone.
     */
    public void refreshList(int selind) {

        try{

            SimpleAdapter adapter = new RuleRowAdapter(this, displayItems, R.layout.rewriterules_row, new String[] {"rule_name"}, new int[] {R.id.rule_name});
            // displayItems is the same list the previous adapter used, so it is emptied before
            // populateDisplayItems appends the current rules.
            displayItems.clear();
        
            setListAdapter(adapter);	

            populateDisplayItems();

            // The adapter is set again after displayItems is refilled, since no
            // notifyDataSetChanged call is made; this makes the list read the new contents.
            setListAdapter(adapter);

            registerForContextMenu(getListView());

            ListView lv = getListView();
            if (selind>3) lv.setSelection(selind -1);
            lv.setTextFilterEnabled(false); 

        }
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "rewriterules list refresh",e);
		}

    } 

	/**
	 * Shows txt as a long toast centred vertically. The dialog uses it for every validation
	 * message.
	 */
	public void showToast(String txt) 
	{
		try
		{
            Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();			
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "rewriterules ShowToast",e);
		}
	}
		
    /**
     * Builds and shows the rule dialog. mode is "add" or "edit", and position is the rules index
     * to edit, or -1 for add. The spinners' labels are added in the order of the codes the OK
     * handler writes, so a stored code can be used directly as a spinner position. Listeners on
     * the match text and both spinners show, hide and clear the optional sections as choices
     * change. The OK handler validates only the visible sections, then writes the rule back, saves
     * and refreshes.
     */
    public void showAddEditDialog(final String mode, final int position) 
    {
		try
		{
			String title = "";
			Resources res = getResources();

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setCancelable(true);

            if (mode.equals("edit")){
                title = res.getString(R.string.dialog_title_edit_filter);
            }
            else if (mode.equals("add")){
                title = res.getString(R.string.dialog_title_add_filter);
            }

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The fields below are looked up in this inflated layout and captured by the
            // listeners, so every handler works on this one dialog's views.
            final View layout = inflater.inflate(R.layout.adialog_rewriterules,(ViewGroup) findViewById(R.id.root_layout));

            final EditText input = (EditText) layout.findViewById(R.id.rwr_input_name);
            final EditText apply_additional_input = (EditText) layout.findViewById(R.id.apply_additional_input);
            final EditText minlen_input = (EditText) layout.findViewById(R.id.minlen_input);
            final EditText action_rewrite_from_input = (EditText) layout.findViewById(R.id.action_rewrite_from_input);
            final EditText action_rewrite_to_input = (EditText) layout.findViewById(R.id.action_rewrite_to_input);
            final CheckBox stop_checkbox = (CheckBox) layout.findViewById(R.id.checkbox_stop);
            
            final Spinner calltype_spinner = (Spinner) layout.findViewById(R.id.calltype_spinner);
            final Spinner apply_spinner = (Spinner) layout.findViewById(R.id.apply_spinner);
            final Spinner action_spinner = (Spinner) layout.findViewById(R.id.action_spinner);

            final LinearLayout layout_apply_additional = (LinearLayout) layout.findViewById(R.id.layout_apply_additional);
            final LinearLayout layout_minlen = (LinearLayout) layout.findViewById(R.id.layout_minlen);

            final LinearLayout layout_action_rewrite_from = (LinearLayout) layout.findViewById(R.id.layout_action_rewrite_from);
            final LinearLayout layout_action_rewrite_to = (LinearLayout) layout.findViewById(R.id.layout_action_rewrite_to);

            // Each spinner starts with an empty adapter; the labels are filled in further down,
            // after the rule's values have been read.
            ArrayAdapter<String> calltype_adapter = new ArrayAdapter<String>(this, R.layout.spinner_rules);
            calltype_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            calltype_spinner.setAdapter(calltype_adapter);
            
            ArrayAdapter<String> apply_adapter = new ArrayAdapter<String>(this, R.layout.spinner_rules);
            apply_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            apply_spinner.setAdapter(apply_adapter);
            
            ArrayAdapter<String> action_adapter = new ArrayAdapter<String>(this, R.layout.spinner_rules);
            action_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            action_spinner.setAdapter(action_adapter);

            // Defaults for a new rule: call type position 0, match position 1 and action position
            // 3.
            int apply = 1;
            int action = 3;
            int calltype = 0;

            // Reset for every dialog, because the field is shared between dialogs and a previous
            // one has already set it to true.
            applySpinnerReady = false;

            // Add mode pre-fills only the minimum length, with 7.
            if (mode.equals("add")){
                minlen_input.setText(Integer.toString(7));
            }
            else if (rules!=null && rules.size()>0 && position>=0 && position<rules.size() ) {
                List<String> rule = rules.get(position);
                // Fields are read by index up to 8, so a rule with fewer than nine entries throws
                // here; the outer catch logs it and no dialog is shown.
                if (rule!=null && rule.size()>0){
                    input.setText(rule.get(0));
                    // The stored calltype is the spinner position, 0 to 5.
                    calltype =  AppCore.toInt(rule.get(1), 0);

                    apply = AppCore.toInt(rule.get(2), 1);
                    // An optional section becomes visible here only when its stored value is
                    // non-empty. Otherwise it keeps the layout's own visibility until a spinner
                    // listener changes it.
                    if (rule.get(3).length()>0) {
                        layout_apply_additional.setVisibility(LinearLayout.VISIBLE);
                        apply_additional_input.setText(rule.get(3));
                    }
                    minlen_input.setText(rule.get(4));

                    action = AppCore.toInt(rule.get(5),3);
                    if (rule.get(6).length()>0) {
                        layout_action_rewrite_from.setVisibility(LinearLayout.VISIBLE);
                        action_rewrite_from_input.setText(rule.get(6));
                    }
                    if (rule.get(7).length()>0) {
                        layout_action_rewrite_to.setVisibility(LinearLayout.VISIBLE);
                        action_rewrite_to_input.setText(rule.get(7));
                    }

                    // Only the exact string "1" checks the box; "0", an empty string or any other
                    // text leaves it unchecked.
                    if ( rule.get(8).length()>0 && rule.get(8).equals("1") ) {
                         stop_checkbox.setChecked( true );
                    }
                    else {
                         stop_checkbox.setChecked( false );
                    }

                }
            }
            
            // Six call type labels, added in the code order 0 to 5. The stored code is used as the
            // position, so a stored 3 selects the fourth label.
            calltype_adapter.clear();
            final String calltype_out = res.getString(R.string.rwr_calltype_out);
            calltype_adapter.add(calltype_out);
            final String calltype_in = res.getString(R.string.rwr_calltype_in);
            calltype_adapter.add(calltype_in);
            final String calltype_all_calls = res.getString(R.string.rwr_calltype_all_calls);
            calltype_adapter.add(calltype_all_calls);
            final String calltype_outgoing_all = res.getString(R.string.rwr_calltype_outgoing_all);
            calltype_adapter.add(calltype_outgoing_all);
            final String calltype_incoming_all = res.getString(R.string.rwr_calltype_incoming_all);
            calltype_adapter.add(calltype_incoming_all);
            final String calltype_all = res.getString(R.string.rwr_calltype_all);
            calltype_adapter.add(calltype_all);
            
            calltype_spinner.setSelection(calltype);            
            
            // Seven match labels in code order 0 to 6. apply is used directly as the spinner
            // position.
            apply_adapter.clear();
            final String apply_all = res.getString(R.string.rwr_apply_all);
            apply_adapter.add(apply_all);
            final String apply_startswith = res.getString(R.string.rwr_apply_startwith);
            apply_adapter.add(apply_startswith);
            final String apply_ends_with = res.getString(R.string.rwr_apply_ends_with);
            apply_adapter.add(apply_ends_with);
            final String apply_containes = res.getString(R.string.rwr_apply_containes);
            apply_adapter.add(apply_containes);
            final String apply_matches = res.getString(R.string.rwr_apply_matches);
            apply_adapter.add(apply_matches);
            final String apply_not_containes = res.getString(R.string.rwr_apply_not_containes);
            apply_adapter.add(apply_not_containes);
            final String apply_not_begins = res.getString(R.string.rwr_apply_not_begins);
            apply_adapter.add(apply_not_begins);

            apply_spinner.setSelection(apply);

            // Ten action labels in code order 0 to 9. Four of them are literal English strings
            // rather than resources, and the OK handler compares against these same strings.
            action_adapter.clear();
            final String action_rewrite = res.getString(R.string.rwr_action_rewrite);
            action_adapter.add(action_rewrite);
            final String action_rewrite_all = res.getString(R.string.rwr_action_rewrite_all);
            action_adapter.add(action_rewrite_all);
            final String action_remove = res.getString(R.string.rwr_action_remove);
            action_adapter.add(action_remove);
            final String action_add_prefix = res.getString(R.string.rwr_action_add_prefix);
            action_adapter.add(action_add_prefix);
            final String action_add_suffix = res.getString(R.string.rwr_action_add_suffix);
            action_adapter.add(action_add_suffix);
            final String action_auto_answer = "Auto answer";
            action_adapter.add(action_auto_answer);
            final String action_auto_ignore = res.getString(R.string.rwr_action_auto_ignore);
            action_adapter.add(action_auto_ignore);
            final String action_forward = "Forward";
            action_adapter.add(action_forward);
            final String action_transfer = "Transfer";
            action_adapter.add(action_transfer);
            final String action_reject = "Reject";
            action_adapter.add(action_reject);

            action_spinner.setSelection(action);

            final AlertDialog dialog;

            // Copies the match text into rewrite-from while the user types, as long as
            // rewrite-from is empty or is a prefix of the new text. Example: with from "00",
            // typing "004" sets from to "004"; with from "44", typing "00" leaves it unchanged.
            // The watcher is attached after the edit pre-fill, so loading a rule does not trigger
            // it.
            apply_additional_input.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try{
                        if (s==null) s = "";
                        String ar_from = action_rewrite_from_input.getText().toString().trim();
                        // Empty text never copies. Clearing the match field, as the match spinner
                        // does for the all entry, therefore leaves rewrite-from as it was.
                        if (s.length()>0 && (ar_from.length()<1 || s.toString().indexOf(ar_from)==0) ) action_rewrite_from_input.setText(s);
                    }
			        catch(Throwable e)
			        {
				        AppCore.getInstance().logException(2, "rewriterules onTextChanged", e);
			        }                    
                }
            });



            // Shows or hides the match-text section for the chosen mode. It then resets the action
            // spinner to its first entry, whose listener shows both rewrite fields.
            apply_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
                                           long id) {
                    // the first call comes from the initial selection and is ignored
                    if (applySpinnerReady==false) {
                        applySpinnerReady = true;
                        return;
                    }

                    // The choice is compared by label text against the strings loaded above, not
                    // by position.
                    String item = apply_spinner.getSelectedItem().toString();
                    AppCore.getInstance().log(5, "EVENT, RewriteRules Apply spinner onItemSelected exec");
                    if (item == null || item.length()<1 ){
                        AppCore.getInstance().log(3, "ERROR, RewriteRules Apply spinner onItemSelected: item is NULL");
                        return;
                    }

                    // The all entry needs no match text, so that input and rewrite-to are cleared.
                    // Minimum length stays visible for every mode.
                    if (item.equals(apply_all)){
                        layout_minlen.setVisibility(LinearLayout.VISIBLE);
                        layout_apply_additional.setVisibility(LinearLayout.GONE);
                        apply_additional_input.setText("");
                        action_rewrite_to_input.setText("");
                    }
                    else{
                        layout_minlen.setVisibility(LinearLayout.VISIBLE);
                        layout_apply_additional.setVisibility(LinearLayout.VISIBLE);
                    }

                    // A change of match mode forces the action back to position 0. If the action
                    // spinner is already at 0, the spinner sends no new selection callback, so the
                    // rewrite fields keep their current visibility.
                    action_spinner.setSelection(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });
            
            // Sets which rewrite fields are shown for the chosen action. This listener has no
            // ready guard, so it also runs for the initial selection. In edit mode that can clear
            // pre-filled text: a stored action 2, for example, empties rewrite-from.
            action_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
                                           long id) {

                    String item = action_spinner.getSelectedItem().toString();
                    AppCore.getInstance().log(5, "EVENT, RewriteRules Action spinner onItemSelected exec");
                    if (item == null || item.length()<1 ){
                        AppCore.getInstance().log(3, "ERROR, RewriteRules Action spinner onItemSelected: item is NULL");
                        return;
                    }

                    // Action 0 uses both a from value and a to value.
                    if (item.equals(action_rewrite)){
                        layout_action_rewrite_from.setVisibility(LinearLayout.VISIBLE);
                        layout_action_rewrite_to.setVisibility(LinearLayout.VISIBLE);

                    }
                    else if (item.equals(action_rewrite_all) || item.equals(action_remove) ||
                            item.equals(action_add_prefix) || item.equals(action_add_suffix)){
                        layout_action_rewrite_from.setVisibility(LinearLayout.GONE);
                        action_rewrite_from_input.setText("");
                        layout_action_rewrite_to.setVisibility(LinearLayout.VISIBLE);
                    }
                    else{
                        layout_action_rewrite_from.setVisibility(LinearLayout.GONE);
                        layout_action_rewrite_to.setVisibility(LinearLayout.GONE);
                        action_rewrite_from_input.setText("");
                        action_rewrite_to_input.setText("");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });

            dialogBuilder.setView(layout);

            // A null listener still creates the OK button, which onShow then looks up to attach
            // the real handler.
            dialogBuilder.setPositiveButton("Ok", null);
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    StringUtil.logDialogClick(dialog, 5, "EVENT, rewriterules AddEditRule cancel onclick");
                }
            });
            dialog = dialogBuilder.create();

            // the positive button handler is set on show so that invalid input keeps the dialog open
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    // The dialog's buttons exist only once it is shown, which is why this lookup
                    // happens in onShow and not right after create.
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

        					// Every validation failure returns from onClick before dialog.cancel,
        					// which keeps the dialog and its input open. An exception instead
        					// falls through to cancel after being logged.
        					try{
        						
        						AppCore.getInstance().log(5, "EVENT, rewriterules AddEditRule ok onclick");
        						
        						String name = input.getText().toString();
                                if (name==null || name.trim().length()<1 ){
                                    showToast(getResources().getString(R.string.rwr_err_invalid_name));
                                    return;
                                }
                                // A non-blank name is passed through AppCore.cleanString with
                                // argument 2 before it is stored.
                                name = AppCore.cleanString(name, 2);
                                
                                // The call type code comes from matching the label text. If no
                                // label matches, the code stays "0".
                                String calltypes = Integer.toString(0);
                                String calltypes_string = calltype_spinner.getSelectedItem().toString();
                                if (calltypes_string.equals(calltype_out)){
                                	calltypes = Integer.toString(0);
                                }
                                else if (calltypes_string.equals(calltype_in)){
                                	calltypes = Integer.toString(1);
                                }
                                else if (calltypes_string.equals(calltype_all_calls)){
                                	calltypes = Integer.toString(2);
                                }
                                else if (calltypes_string.equals(calltype_outgoing_all)){
                                	calltypes = Integer.toString(3);
                                }
                                else if (calltypes_string.equals(calltype_incoming_all)){
                                	calltypes = Integer.toString(4);
                                }
                                else if (calltypes_string.equals(calltype_all)){
                                	calltypes = Integer.toString(5);
                                }
                                
                                // Match code 0 to 6 from the label. An unknown label is logged and
                                // the handler returns with the dialog still open.
                                String apply = Integer.toString(0);
                                String item = apply_spinner.getSelectedItem().toString();                                
                                if (item.equals(apply_all)){
                                	apply = Integer.toString(0);
                                }
                                else if (item.equals(apply_startswith)){
                                	apply = Integer.toString(1);
                                }
                                else if (item.equals(apply_ends_with)){
                                	apply = Integer.toString(2);
                                }
                                else if (item.equals(apply_containes)){
                                	apply = Integer.toString(3);
                                }
                                else if (item.equals(apply_matches)){
                                	apply = Integer.toString(4);
                                }
                                else if (item.equals(apply_not_containes)){
                                	apply = Integer.toString(5);
                                }
                                else if (item.equals(apply_not_begins)){
                                	apply = Integer.toString(6);
                                }
                                else{ 
                                	AppCore.getInstance().log(5, "ERROR, rewriterules AddEditRule Apply invalid value: "+item);
                                	return;
                                }
                                
                                String str = "";
                                // Match text is read only while its section is visible. It is
                                // required for every mode except 0. A hidden section stores an
                                // empty string.
                                if (layout_apply_additional.getVisibility()==LinearLayout.VISIBLE){
                                	str = apply_additional_input.getText().toString();
                                    if ((str==null || str.trim().length()<1) && !(apply.equals(Integer.toString(0))) ) {
                                        showToast(getResources().getString(R.string.rwr_err_apply_input)+" "+apply_spinner.getSelectedItem().toString());
                                        return;
                                    }
                                }
                                String apply_additional = str.trim();

                                
                                str = "";

                                // Minimum length must be a number from 0 to 30 inclusive. toInt's
                                // fallback of -100 makes unparsable text fail the range test as
                                // well. For example, "7" passes and "31" shows the range message.
                                // A hidden section stores an empty string.
                                if (layout_minlen.getVisibility()==LinearLayout.VISIBLE){
                                    str = minlen_input.getText().toString();
                                    if (str==null || str.trim().length()<1 || !AppCore.isNumeric(str)) {
                                        showToast(getResources().getString(R.string.rwr_err_minlen_input));
                                        return;
                                    }

                                    int mlen = AppCore.toInt(str, -100);
                                    if ((mlen<0) || (mlen>30)) {
                                        showToast(getResources().getString(R.string.rwr_err_minlen_input2)+" 0 "+getResources().getString(R.string.and)+" 30");
                                        return;
                                    }
                                }
                                String minlen = str.trim();

                                // Action code 0 to 9 from the label. Unknown labels log and
                                // return, as for the match code.
                                String action = "";
                                item = action_spinner.getSelectedItem().toString();                                
                                if (item.equals(action_rewrite)){
                                	action = Integer.toString(0);
                                }
                                else if (item.equals(action_rewrite_all)){
                                	action = Integer.toString(1);
                                }
                                else if (item.equals(action_remove)){
                                	action = Integer.toString(2);
                                }
                                else if (item.equals(action_add_prefix)){
                                	action = Integer.toString(3);
                                }
                                else if (item.equals(action_add_suffix)){
                                	action = Integer.toString(4);
                                }
                                else if (item.equals(action_auto_answer)){
                                    action = Integer.toString(5);
                                }
                                else if (item.equals(action_auto_ignore)){
                                    action = Integer.toString(6);
                                }
                                else if (item.equals(action_forward)){
                                    action = Integer.toString(7);
                                }
                                else if (item.equals(action_transfer)){
                                    action = Integer.toString(8);
                                }
                                else if (item.equals(action_reject)){
                                    action = Integer.toString(9);
                                }
                                else{ 
                                	AppCore.getInstance().log(5, "ERROR, rewriterules AddEditRule Action invalid value: "+item);
                                	return;
                                }
                                		
                                str = "";
                                // Rewrite-from and rewrite-to are each required only while
                                // visible, which the action listener controls; hidden ones store
                                // an empty string.
                                if (layout_action_rewrite_from.getVisibility()==LinearLayout.VISIBLE){
                                	str = action_rewrite_from_input.getText().toString(); 
                                	if (str==null || str.trim().length()<1){
                                		showToast(getResources().getString(R.string.rwr_action_rewrite_from)+" "+getResources().getString(R.string.rwr_err_action));
                                		return;
                                	}
                                }
                                String action_rewrite_from = str.trim();

                                str = "";
                                if (layout_action_rewrite_to.getVisibility()==LinearLayout.VISIBLE){
                                	str = action_rewrite_to_input.getText().toString(); 
                                	if (str==null || str.trim().length()<1){
                                		showToast(getResources().getString(R.string.rwr_action_string)+" "+getResources().getString(R.string.rwr_err_action));
                                		return;
                                	}
                                }
                                String action_rewrite_to = str.trim();

                                // Stored as "1" or "0", the exact values the edit pre-fill checks
                                // for.
                                String stop = stop_checkbox.isChecked() ? "1" : "0";

                                // Indexes 0 to 8 follow the order that saveRules and the edit
                                // pre-fill read.
                                ArrayList<String> rule = new ArrayList<String>();
                                rule.add(0, name);
                                rule.add(1, calltypes);
                                rule.add(2, apply);
                                rule.add(3, apply_additional);
                                rule.add(4, minlen);
                                rule.add(5, action);
                                rule.add(6, action_rewrite_from);
                                rule.add(7, action_rewrite_to);
                                rule.add(8, stop);
                                
                                // Edit replaces the rule in place, and anything else appends.
                                // The list is saved right after the change.
                                if (mode.equals("edit") && position>=0){
                                	rules.set(position, rule);
                                }	
                                else{									
									rules.add(rule);					
								}
								
								saveRules();
								// refreshList gets the edited position, so editing a row past the
								// fourth selects the row just before it. Adding passes -1 and
								// keeps the current scroll.
								refreshList(position);	
								
        					}
        					catch(Throwable e)
        					{
        						AppCore.getInstance().logException(2, "rewriterules AddEditRule OK click",e);
        					}	  
        					dialog.cancel();
                        }
                    });
                }
            });

            // Title and icon are set on the created dialog. A mode other than add or edit leaves
            // the title empty.
            dialog.setTitle(title);

            dialog.setIcon(R.drawable.dropdown);

            dialog.show();
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "rewriterules AddEditRule",e);
		}
        
    }

    /**
     * Appends one map per rule to displayItems, using only index 0, the name. It does not clear
     * the list first. It stops at the first rule that throws, and the catch logs the exception.
     */
    public final void populateDisplayItems()
    {
		try
		{
	        if (rules==null || rules.size()<0) return;
	
	        for (int i = 0; i < rules.size(); i++){
	            HashMap<String, Object> map = new HashMap<String, Object>();
	            map.put("rule_name", rules.get(i).get(0));
	        	displayItems.add(map);
	        }
	        
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "populate rewriterules page",e);
		}

    }

    /**
     * Only forwards to the superclass; the rows are not rebuilt on a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		try
		{
	        super.onConfigurationChanged(newConfig);
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "rewriterules onConfigurationChanged",e);
		}
    }

    /**
     * Registers the activity with AppCore, sets the layout and theme, publishes current, then
     * loads the rules and fills the list. current is set before any row is drawn, since
     * RuleRowAdapter styles rows with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		try
		{
	        super.onCreate(savedInstanceState);

            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().initContext(this, "");  
	        setContentView(R.layout.rewriterules_list);

            AppCore.applyTheme(this);

            AppCore.getInstance().applyTheme(this);
            AppCore.getInstance().log(5, "EVENT, rewriterules created");
            current = this;
	        
			ImageButton add_new_rule = (ImageButton) findViewById(R.id.add_filter);
			add_new_rule.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					AppCore.getInstance().log(5, "EVENT, rewriterules onCreate addfilter onclick");
					showAddEditDialog("add", -1);
				}
			});	        
			
			// Any previous list is cleared and replaced by the list that AppCore.loadRewriteRules
			// returns.
			if (rules!=null) rules.clear();
			rules = null;
			rules = AppCore.getInstance().loadRewriteRules();
			
	        SimpleAdapter adapter = new RuleRowAdapter(this, displayItems, R.layout.rewriterules_row, new String[] {"rule_name" }, new int[] {R.id.rule_name});
     
	        populateDisplayItems();
	
	        ListView lv = getListView();
	        setListAdapter(adapter);
	        registerForContextMenu(getListView());
	        lv.setTextFilterEnabled(false);

            // recordingOn is switched in pairs across the lifecycle while chatVisible is set: on
            // in create, restart and resume, and off in pause, stop and destroy.
            if (PhoneService.chatVisible) PhoneService.recordingOn = true;
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "create rewriterules",e);
		}
    }

    /**
     * Inflates menu_rewriterules. Returning false after an error means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		try
		{
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.menu_rewriterules, menu);
	        super.onCreateOptionsMenu(menu);
	
	        return true;
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "rewriterules onCreateOptionsMenu",e);
			return false;
		}
    }

    /**
     * Clears current, detaches the rows and saves the rules once more, so the stored setting
     * matches the list as the screen closes.
     */
    @Override
    public void onDestroy() {
		try
		{
	        super.onDestroy();
            current = null;
            AppCore.getInstance().log(5, "EVENT, rewriterules destroyed");
            
            if (PhoneService.chatVisible) PhoneService.recordingOn = false;

			// An adapter over the emptied displayItems leaves the list with no rows.
			SimpleAdapter adapter = new RuleRowAdapter(this, displayItems, R.layout.rewriterules_row, new String[] {"rule_name" }, new int[] {R.id.rule_name});
		    displayItems.clear();
		    
		    setListAdapter(adapter);
	
            saveRules();
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "rewriterules destroy",e);
		}
    }

    /**
     * SimpleAdapter that binds rule_name into each row, then styles the row's
     * rewriterules_row_layout through AppCore with argument 3 and the current screen.
     */
    public static class RuleRowAdapter extends SimpleAdapter {
        
	    public RuleRowAdapter(Context context,
                 List<HashMap<String, Object>> data, int resource,
                 String[] from, int[] to) {
	    	super(context, data, resource, from, to);
		}
	

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View view=null;
			try {
			    view = super.getView(position, convertView, parent);
	 
			    if (view!=null) {
			    	LinearLayout ll = (LinearLayout) view.findViewById(R.id.rewriterules_row_layout);

		            AppCore.getInstance().styleLayout(RewriteRules.current, ll, 3);
			    }
		    } 
			catch (Throwable e) {
				AppCore.getInstance().logException(2, "rewriterules SpecialAdapter getView",e);
				// A failure while building or styling a row returns null instead of a view.
				return null;
		    }
		    
		    return view;
	    }

	}
    

    /**
     * Row positions equal rules indexes, so a tap opens the edit dialog for that rule.
     */
    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
		try
		{
	        super.onListItemClick(lv, v, position, id);
	        showAddEditDialog("edit", position);
	            
	        AppCore.getInstance().log(5, "EVENT, rewriterules onListItemClick");
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "rewriterules list onclick",e);
		}
    }

    /**
     * The add_rules menu entry opens the same add dialog as the add button. Other items go to the
     * superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try
		{
	        switch (item.getItemId()) {
	            case (R.id.add_rules):
					showAddEditDialog("add", -1);
	                return true;
	            default:
	                return super.onMenuItemSelected(featureId, item);
	        }
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "rewriterules onMenuItemSelected",e);
			return false;
		}
    }

    /**
     * Turns recordingOn off when chatVisible is set; onResume and onRestart turn it back on.
     */
    @Override
    public void onPause() {
		try
		{
	        super.onPause();
            if (PhoneService.chatVisible) PhoneService.recordingOn = false;
            AppCore.getInstance().log(5, "EVENT, rewriterules paused");
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "rewriterules pause",e);
		}
    }

    @Override
    public void onRestart() {
		try
		{
	        super.onRestart();
            if (PhoneService.chatVisible) PhoneService.recordingOn = true;
            AppCore.getInstance().log(5, "EVENT, rewriterules restarted");
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "rewriterules restart",e);
		}
    }

    @Override
    public void onResume() {
		try
		{
	        super.onResume();
            if (PhoneService.chatVisible) PhoneService.recordingOn = true;
            AppCore.getInstance().log(5, "EVENT, rewriterules resumed");
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "rewriterules resume",e);
		}
    }

    @Override
    public void onStop() {
		try
		{
            super.onStop();
            if (PhoneService.chatVisible) PhoneService.recordingOn = false;
            AppCore.getInstance().log(5, "EVENT, rewriterules stopped");
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "rewriterules stop",e);
		}
    }

    /**
     * Passes the trim level to PhoneService with this screen's tag, but only when the service
     * instance exists.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (PhoneService.instance!=null) PhoneService.instance.handleTrimMemory(level, "rewriterules");
    }   

    /**
     * Stores the time of each user interaction on this screen, from Engine.nowMillis, in
     * PhoneService.lastFlagTime.
     */
    @Override
    public void onUserInteraction()
    {
  	  try {
  		  PhoneService.lastFlagTime = Engine.nowMillis();
  	  }
  	  catch(Throwable e) {AppCore.getInstance().logException(3, "rewriterules onUserInteraction",e);}        
    }


}
