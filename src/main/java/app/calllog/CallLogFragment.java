/*
 * Shows the call history as a list, with a filter dialog, row actions and playback of call
 * recordings. populateList copies matching entries of PhoneService.callLog into the static
 * historyList and builds one map per kept entry in rows. It filters by the "historyfilter" setting
 * and by the comma list of numbers in PhoneService.channelSuffix. CallLogAdapter binds rows to
 * call_log_row views, and clicks look up historyList by the same position, so the two lists must
 * stay index-aligned. onResume rebuilds the list after a short delay, and the pause, stop and
 * destroy callbacks update the shared PhoneService.callLogVisible flag.
 */
package app.calllog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.lanmelio.mizudroid.app.Call;
import com.lanmelio.mizudroid.app.CallLogDetails;
import com.lanmelio.mizudroid.app.PhoneService;
import com.lanmelio.mizudroid.app.TabAct;

import app.tunnel.Engine;

import app.util.StringUtil;

import sip.phone.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallLogFragment extends ListFragment {
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static CallLogFragment instance = null;
	/**
	 * Entries are the same List objects held in PhoneService.callLog, in the same order as rows.
	 * Index 0 is the name, 1 the number, 2 the time in milliseconds, 3 the type, 4 the duration, 5
	 * the recording file and 6, when present, the account name.
	 */
	public static List<List<String>> historyList = new ArrayList<List<String>>();
	/**
	 * Taken from the host activity in onCreateView and passed to styleLayout for each row.
	 */
	public static TabAct tabAct = null;

	public TextView emptyView = null;
	/**
	 * The icon of the record button pressed last; resetRecIconTask restores its normal image.
	 */
	public ImageView recordButton = null;
	/**
	 * Adds per-row styling to SimpleAdapter and highlights a missed call the first time its row is
	 * drawn.
	 */
	public static class CallLogAdapter extends SimpleAdapter {
		public CallLogAdapter(Context context, List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;

			// Records how far getView got, so the error log shows which step threw.
			int where = 0;

			try {
				v = super.getView(position, convertView, parent);
				if (v == null && convertView != null)
					v = convertView;
				where = 1;
				// Guards against the adapter asking for a row that historyList no longer holds.
				if (position < historyList.size()) {
					where = 2;
					String cType = historyList.get(position).get(3);
					if (cType.equals("2")) {
						where = 3;
						// Type "2" is drawn highlighted only once and then becomes "3". Because
						// the entry is shared with PhoneService.callLog, the change also shows up
						// there.
						historyList.get(position).set(3, "3"); // execute just once
						where = 4;
						v.setBackgroundColor(0x30FF7500);
					} else if (v != null)
						v.setBackgroundColor(0x00000000);
					if (v == null)
						return convertView;
					where = 6;
					LinearLayout layout = (LinearLayout) v.findViewById(R.id.call_log_row_layout);
					where = 7;
					AppCore.getInstance().styleLayout(tabAct, layout, 3);
				} else
					AppCore.getInstance().log(2, "WARNING, calloglist SpecialAdapter getView position is bigger than historyTmp.size()");
			} catch (Throwable t) {
				AppCore.getInstance().logError(2, "calloglist SpecialAdapter getView (" + where + ")", t);
			}
			return v;
		}
	}

	public View mainView = null;
	public final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
	public int lastRecPosition = -1;
	public boolean playRecording = true; // first pressing unlocks start recording,
									// secondone start playback

	public Handler uiHandler = null;
	/**
	 * Posted 100 ms after a record press, to show the pressed icon briefly.
	 */
	public Runnable resetRecIconTask = new Runnable() {
		public void run() {
			try {
				recordButton.setImageResource(R.drawable.btn_callrec);
			} catch (Throwable t) {
				AppCore.getInstance().logError(2, "calloglist on UiTimer2 run", t);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Returns null if inflation or setup throws.
			View v = inflater.inflate(R.layout.call_log_list, container, false);
			mainView = v;
			AppCore.getInstance().initContext(getActivity(), "");

			AppCore.getInstance().log(3, "EVENT, calloglist onCreateView");
			tabAct = (TabAct) getActivity();
			// Starts the phone service only when no instance exists yet.
			if (PhoneService.instance == null)
				AppCore.getInstance().startPhoneService(getActivity(), "calloglist onCreateView");

			return v;
		} catch (Throwable t) {
			AppCore.getInstance().logError(3, "calloglist onCreateView", t);
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// The same timestamp is refreshed in onResume.
			PhoneService.createdAtMillis = Engine.nowMillis();
			instance = this;
		} catch (Throwable t) {
			AppCore.getInstance().logError(2, "calloglist onCreate", t);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		try {
			AppCore.getInstance().log(3, "EVENT, calloglist onViewCreated");
			createCallLogList();
		} catch (Throwable t) {
			AppCore.getInstance().logError(3, "calloglist onViewCreated", t);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Throwable t) {
			AppCore.getInstance().logError(2, "calloglist onConfigurationChanged", t);
		}
	}

	/**
	 * Only logs; nothing is written to outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			Log.v("ALEXDEBUG", "calloglist onSaveInstanceState called");
		} catch (Throwable t) {
			AppCore.getInstance().logError(3, "phone onSaveInstanceState", t);
		}
	}

	/**
	 * Marks the log visible, hides call notifications and binds a new adapter to a freshly filled
	 * rows list. It also installs the long-press menu. It runs from onViewCreated, from the
	 * delayed task in onResume and after clearing the log.
	 */
	public void createCallLogList() {
		try {
			PhoneService.callLogVisible = true;
			CallLogAdapter adapter = null;
			String[] from;
			int[] to;
			try {
				// A null mainView is only logged; the findViewById below then throws, and the
				// outer catch skips the rest.
				if (mainView == null)
					AppCore.getInstance().log(2, "ERROR, calloglist getFview main view is NULL");
			} catch (Throwable t) {
				AppCore.getInstance().logError(3, "calloglist getFview", t);
			}
			emptyView = (TextView) mainView.findViewById(R.id.call_log_empty);
			if (PhoneService.callNotificationActive && PhoneService.instance != null)
				PhoneService.instance.hideCallNotifications();

			AppCore.getInstance().logEvent("EVENT, calloglist created", 5);

			// Keys map to view ids by position; they must match the keys populateList puts into
			// each row map.
			from = new String[]{"call_type", "name", "number", "date", "recording", "duration", "account_name"};
			to = new int[]{R.id.call_type, R.id.name, R.id.number, R.id.date, R.id.callrec, R.id.duration, R.id.account_name};

			// The adapter is given the same rows list, so clearing and refilling it afterwards
			// still reaches the adapter.
			adapter = new CallLogAdapter(getActivity(), rows, R.layout.call_log_row, from, to);

			if (rows != null)
				rows.clear();
			populateList();
			getListView();
			ListView lv = getListView();

			setListAdapter(adapter);
			getListView();
			getListView().setOnCreateContextMenuListener(this);
			lv.setTextFilterEnabled(false);
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
				                               int position, long id) {

					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						// The dialog title is the entry's name field.
						builder.setTitle(historyList.get(position).get(0));
						CharSequence[] items = new CharSequence[2];

						String number = historyList.get(position).get(1);
						// A non-empty contact name means the number is already a contact, so the
						// first option offers editing instead of saving.
						String name = Call.getContactNameFromNumber(number, false);
						if (name.length() > 0)
							items[0] = getResources().getString(R.string.calllog_edit_ct).trim();
						else
							items[0] = getResources().getString(R.string.calllog_save_to_ct).trim();

						items[1] = getResources().getString(R.string.calllog_delete).trim();

						builder.setItems(items, new CallLogOptionsListener(CallLogFragment.this, items, number, position));

						AlertDialog alert = builder.create();
						alert.show();
					} catch (Throwable t) {
						AppCore.getInstance().logError(2, "calloglist ListItemOptionsMenu", t);
					}

					// Returning true consumes the long press, so onListItemClick does not also
					// fire.
					return true;
				}
			});

		} catch (Throwable t) {
			AppCore.getInstance().logError(2, "calloglist CreateCallLogList", t);
		}
	}

	public void showFilterPopup() {
		try {
			CharSequence[] items = new CharSequence[4];
			AppCore.getInstance().log(5, "EVENT, calloglist FilterPopup exec");
			items[0] = getResources().getString(R.string.call_log_all);
			items[1] = getResources().getString(R.string.call_log_missed);
			items[2] = getResources().getString(R.string.call_log_incoming);
			items[3] = getResources().getString(R.string.call_log_outgoing);

			// Stored filter values outside 0..3 leave the first choice ticked.
			int selected = 0;
			int filter = AppCore.getInstance().getIntSetting("historyfilter", 0, false);
			if (filter == 0)
				selected = 0;
			else if (filter == 1)
				selected = 1;
			else if (filter == 2)
				selected = 2;
			else if (filter == 3)
				selected = 3;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.call_log_filter_title));
			builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Picking an option stores it, rebuilds the list under the new filter and
					// closes the dialog.
					if (item == 0)
						AppCore.getInstance().setSetting("historyfilter", "0");
					else if (item == 1)
						AppCore.getInstance().setSetting("historyfilter", "1");
					else if (item == 2)
						AppCore.getInstance().setSetting("historyfilter", "2");
					else if (item == 3)
						AppCore.getInstance().setSetting("historyfilter", "3");
					AppCore.getInstance().log(5, "EVENT, calloglist FilterPopup selected: " + Integer.toString(item));
					refreshList();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
				}
			});

			AlertDialog ad = builder.create();
			ad.show();

		} catch (Throwable t) {
			AppCore.getInstance().logError(2, "calloglist Filter", t);
		}
	}

	/**
	 * Rebuilds the rows under the current filter with a new adapter; the adapter is set both
	 * before and after populateList refills rows.
	 */
	public void refreshList() {
		try {
			CallLogAdapter adapter = null;

			String[] from = new String[]{"call_type", "name", "number", "date", "recording", "duration",
					"account_name"};
			int[] to = new int[]{
					R.id.call_type, R.id.name, R.id.number, R.id.date, R.id.callrec, R.id.duration, R.id.account_name
			};
			adapter = new CallLogAdapter(getActivity(), rows, R.layout.call_log_row, from, to);

			rows.clear();
			setListAdapter(adapter);

			populateList();

			setListAdapter(adapter);
			getListView();
			getListView().setOnCreateContextMenuListener(this);
			getListView();
			getListView().setTextFilterEnabled(false);
		} catch (Throwable t) {
			AppCore.getInstance().logError(2, "calloglist list refresh", t);
		}
	}

	public final void populateList() {
		try {
			String cType, duration, name, callTime, recording;
			int dur = 0;

			// Checks the unfiltered log, so the empty message appears only when the whole log is
			// empty, not when a filter matches nothing.
			if (PhoneService.callLog.size() <= 0) {
				emptyView.setText(getResources().getString(R.string.no_call_log));
			} else
				emptyView.setText("");

			int history_filter = AppCore.getInstance().getIntSetting("historyfilter", 0, false);

			if (historyList != null)
				historyList.clear();
			historyList = null;
			// historyList is replaced by a new list each time, so entries never accumulate across
			// refreshes.
			historyList = new ArrayList<List<String>>();

			for (int i = 0; i < PhoneService.callLog.size(); i++) {
				// Filter 1 keeps types "2" and "3", filter 2 keeps "1" and filter 3 keeps "0".
				// Filter 0, or any other value, keeps every entry.
				if (    (history_filter != 1 || PhoneService.callLog.get(i).get(3).equals("2") || PhoneService.callLog.get(i).get(3).equals("3"))
					&&	(history_filter != 2 || PhoneService.callLog.get(i).get(3).equals("1"))
					&&	(history_filter != 3 || PhoneService.callLog.get(i).get(3).equals("0"))    ) {
					historyList.add(PhoneService.callLog.get(i));
				}
			}

			// Mode 0 means no number filter, mode 1 a single number, mode 2 several. For example
			// "5551,5552" splits into two numbers, giving mode 2, so only rows whose number equals
			// one of them are kept.
			int mode = 0;
			String[] favorites = null;
			if (PhoneService.channelSuffix != null && PhoneService.channelSuffix.length() > 0) {
				favorites = PhoneService.channelSuffix.split(",");
				if (favorites != null && favorites.length > 0) {
					if (favorites.length == 1 && favorites[0] != null && favorites[0].length() > 0)
						mode = 1;
					else if (favorites.length > 1) {
						for(int i=0; i<favorites.length; i++) {
							if (favorites[i] == null)
								favorites[i] = "";
						}
						mode = 2;
					}
				}
			}

			int nAccounts = AppCore.getAccountCount();
			int maxlen = 6;
			String account_name = "";

			// Removing an entry and decrementing i re-examines the entry that moved into slot i.
			// That way only kept entries get a row, and historyList stays aligned with rows.
			for (int i = 0; i < historyList.size(); i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();

				String phoneNumber0 = historyList.get(i).get(1);
				String phoneNumber = (phoneNumber0 != null) ? phoneNumber0 : "";

				if (mode == 1) {
					if (!favorites[0].equals(phoneNumber)) {
						historyList.remove(i--);
						continue;
					}
				}
				else if (mode > 1) {
					boolean found = false;
					for(int j=0; j<favorites.length; j++) {
						if (favorites[j].equals(phoneNumber)) {
							found = true;
							break;
						}
					}
					if (!found) {
						historyList.remove(i--);
						continue;
					}
				}

				String cType0    = historyList.get(i).get(3);
				String duration0 = historyList.get(i).get(4);
				String recrd0    = historyList.get(i).get(5);
				String nm0 		 = historyList.get(i).get(0);
				String callTime0 = historyList.get(i).get(2);

				cType       = (cType0 != null) ? cType0 : "";
				duration    = (duration0 != null) ? duration0 : "0";
				recording   = (recrd0 != null) ? recrd0 : "";
				name 		= (nm0 != null) ? nm0 : "";
				callTime 	= (callTime0 != null) ? callTime0 : "0";

				// The account name is shown only when more than one account exists, and only if
				// the entry has a seventh field.
				if (nAccounts > 1) {
					account_name = "";
					if (historyList.get(i).size() > maxlen) {
						String account_name0 = historyList.get(i).get(maxlen);
						account_name = (account_name0 != null) ? account_name0 : "";
						account_name = account_name.trim();
					}
				} else
					account_name = "";


				// Colons are stripped before parsing; for example "1:05" becomes 105 and "0:00"
				// becomes 0. Only whether the result is above zero is used.
				if (duration.length() > 0)
					dur = AppCore.toInt(duration.replace(":", ""), 0);
				else
					dur = 0;

				// Type "0" shows the outgoing icon, or the failed-outgoing icon when dur is 0 or
				// less. Type "1" shows incoming, and every other type shows the missed icon.
				item.put("call_type", cType.equals("0") ? (dur <= 0 ? R.drawable.icon_call_outgoing_failed : R.drawable.icon_call_outgoing) : (cType
								.equals("1") ? R.drawable.icon_call_incoming :
										(cType.equals("2") || (cType.equals("3")) ? R.drawable.icon_call_missed :
												R.drawable.icon_call_missed)));

				// The spacer drawable fills the record slot when there is no recording or the call
				// had no duration.
				item.put("recording", dur>0 && recording.length() > 0 ? R.drawable.btn_callrec : R.drawable.spacer);

				if (duration.length() > 0) {
					String prefix = getResources().getString(R.string.call_duration);
					item.put("duration", prefix + " "
							+ duration);
				} else
					item.put("duration", "");

				// An entry without a contact name has the number as its name; the number field is
				// blanked so it is not shown twice.
				if (name.equals(phoneNumber))
					phoneNumber = "";
				item.put("name", name);

				item.put("number", phoneNumber);

				if (account_name.length() > 0) {
					item.put("account_name", account_name);
				}

				// A missing or unparsable time falls back to 0 before formatting.
				item.put("date", ""
						+ AppCore.formatDateTime(AppCore.parseLong((callTime), 0L)));

				rows.add(item);
			}
		} catch (Throwable t) {
			AppCore.getInstance().logError(2, "calloglist populateList", t);
		}
	}

	/**
	 * Asks for confirmation. On OK it empties the in-memory log and historyList, deletes the saved
	 * log and rebuilds the list.
	 */
	public void clearCallLog() {
		try {
			String title = getResources().getString(
					R.string.call_log_clear);
			String message = getResources().getString(
					R.string.call_log_clear_msg);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							AppCore.getInstance().log(5, "EVENT, calloglist ClearCallLog ok onclick");
							PhoneService.callLog.clear();
							historyList.clear();
							AppCore.deleteCallLog(AppCore.getInstance().getAppContext());
							createCallLogList();
							refreshList();
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							StringUtil.logDialogClick(dialog, 5, "EVENT, calloglist ClearCallLog cancel onclick");
						}
					});
			AlertDialog alert = builder.create();
			alert.setTitle(title);
			alert.setIcon(R.drawable.icon_warning);
			alert.show();
		} catch (Throwable t) {
			AppCore.getInstance().logError(2, "calloglist ClearCallLog", t);
		}
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			AppCore.getInstance().log(4, "EVENT, calloglist onListItemClick");
			// Positions past historyList are logged and ignored.
			if (position >= historyList.size()) {
				AppCore.getInstance().log(2, "ERROR, calloglist onListItemClick ArrayOutOfBounds, position: " + Integer.toString(position) + "; callLog.length: " + Integer.toString(historyList.size()));
				return;
			}

			Intent x = new Intent(getActivity(), CallLogDetails.class);
			x.putExtra("name", historyList.get(position).get(0));
			x.putExtra("number", historyList.get(position).get(1));
			x.putExtra("date", historyList.get(position).get(2));
			x.putExtra("type", historyList.get(position).get(3));
			startActivity(x);
		} catch (Throwable t) {
			AppCore.getInstance().logError(3, "calloglist onListItemClick", t);
		}
	}

	/**
	 * The record icon is taken to be the first child of the tapped view's parent, and that
	 * parent's list position selects the entry.
	 */
	public void onRecordClick(View view) {// record button
		try {
			getListView();

			int position = getListView().getPositionForView((View) view.getParent());
			AppCore.getInstance().log(5, "EVENT, calloglist RecClickHandle onclick, position: " + position);

			LinearLayout recordLayout = (LinearLayout) view.getParent();
			recordButton = (ImageView) recordLayout.getChildAt(0);
			recordButton.setImageResource(R.drawable.btn_callrec_pressed);

			try {
				if (uiHandler == null)
					uiHandler = new Handler();
				// Removing the pending reset first means repeated presses restore the icon 100 ms
				// after the last one.
				uiHandler.removeCallbacks(resetRecIconTask);
				uiHandler.postDelayed(resetRecIconTask, 100);
			} catch (Throwable t) {
				AppCore.getInstance().logError(2, "calloglist StartUiTimer2", t);
			}

			String filename = historyList.get(position).get(5);
			boolean start;
			// Example: the first press on row 4 passes start=true and sets playRecording to false.
			// A second press on row 4 passes start=false and sets it back to true. A press on
			// another row always passes true.
			if (lastRecPosition >= 0 && lastRecPosition == position) // it's the same row
				start = playRecording;
			else
				start = true;
			playRecording = !start;

			lastRecPosition = position;
			// Presses on rows without a recording file only update the toggle state.
			if (filename != null && filename.length() > 0) {
				if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
					AppCore.getInstance().log(2, "EVENT, calloglist playback call recording, start: " + Boolean.toString(start) + "; filename: " + filename);
					PhoneService.instance.sipStack.playFile(filename, start);
				}

			}


		} catch (Throwable t) {
			AppCore.getInstance().logError(2, "calloglist RecClickHandle", t);
		}


	}

	/**
	 * Ends with callLogVisible false and the list bound to an empty rows list; onResume rebuilds
	 * it.
	 */
	@Override
	public void onPause() {
		try {
			super.onPause();
			PhoneService.callLogVisible = true;
		} catch (Throwable t) {
			AppCore.getInstance().logError(2, "calloglist destroy", t);
		}

		try {
			AppCore.getInstance().logEvent("EVENT, calloglist paused", 5);
			PhoneService.callLogVisible = false;
			CallLogAdapter adapter = new CallLogAdapter(getActivity(), rows, R.layout.call_log_row, new String[]{"call_type", "name", "number", "date", "recording", "duration", "account_name"}, new int[]{R.id.call_type, R.id.name, R.id.number, R.id.date, R.id.callrec, R.id.duration, R.id.account_name});
			rows.clear();
			setListAdapter(adapter);
		} catch (Throwable t) {
			AppCore.getInstance().logError(2, "calloglist destroy", t);
		}
	}

	@Override
	public void onStop() {
		try {
			super.onStop();
			PhoneService.callLogVisible = true;
			AppCore.getInstance().logEvent("EVENT, calloglist stopped", 5);
			// Clears the number filter, so the next populateList shows all numbers again.
			PhoneService.channelSuffix = "";
		} catch (Throwable t) {
			AppCore.getInstance().logError(2, "calloglist stop", t);
		}
	}

	/**
	 * Drops the shared instance and historyList and resets the playback toggle.
	 */
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			instance = null;
			lastRecPosition = 0;
			playRecording = true;
			if (historyList != null)
				historyList.clear();
			historyList = null;
			PhoneService.callLogVisible = false;
			AppCore.getInstance().logEvent("EVENT, calloglist destroyed", 5);
		} catch (Throwable t) {
			AppCore.getInstance().logError(2, "calloglist onDestroy", t);
		}
	}

	@Override
	public void onDestroyView() {
		try {
			super.onDestroyView();
			mainView = null;
		} catch (Throwable t) {
			AppCore.getInstance().logError(3, "calloglist onDestroyView", t);
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			PhoneService.callLogVisible = true;
			PhoneService.createdAtMillis = Engine.nowMillis();
			AppCore.getInstance().logEvent("EVENT, calloglist resumed", 5);
			// Status text and type are read now and shown again after the list is rebuilt.
			final String status = TabAct.statusText;
			final String msgtype = TabAct.statusType;
			new Handler()
					.postDelayed(new Runnable() {
						public void run() {
							try {
								// audioStarted gates this, so the saved log is loaded into
								// PhoneService.callLog at most once while the flag stays true.
								if (!PhoneService.audioStarted && AppCore.hasSavedCallLog(AppCore.getInstance().getAppContext())) {
									PhoneService.callLog = AppCore.loadCallLog(AppCore.getInstance().getAppContext());
									PhoneService.audioStarted = true;
								}
								createCallLogList();
								if (TabAct.instance != null)
									TabAct.instance.DisplayStatus(status, msgtype);
							} catch (Throwable t) {
								AppCore.getInstance().logError(2, "calloglist resume inner run", t);
							}
						}
					}, 110);
		} catch (Throwable t) {
			AppCore.getInstance().logError(2, "calloglist resume", t);
		}
	}

}
