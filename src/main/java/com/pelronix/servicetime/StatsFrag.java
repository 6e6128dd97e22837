/*
 * Builds a text report of one calendar month's totals and lets the user step between months and
 * send it. onActivityCreated points month at the current month, wires the previous, next and send
 * buttons, and shows the first report. Each step moves month and calls showReport, which rebuilds
 * the text from the database through buildReport. sendReport builds the same text again and hands
 * it to startReport, inside an email chooser or an SMS intent.
 */
package com.pelronix.servicetime;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One month's report from the hours, placements and returnvisits tables, opening on the current
 * month. The report is sent by SMS or email, as reportSendChoicePref chooses.
 */
public class StatsFrag extends Fragment {

	// Midnight of the first day of the month shown
	Calendar month;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.statsmain, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		GregorianCalendar now = new GregorianCalendar();
		// Only year and month are taken from now, so the time of day is dropped and every query
		// starts at the month's first instant.
		month = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);

		getView().findViewById(R.id.statsPrevButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Calendar.add carries into the year, so January steps back to December of the
				// year before; the day stays 1, which every month has.
				month.add(Calendar.MONTH, -1);
				showReport();
			}
		});
		getView().findViewById(R.id.statsNextButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				month.add(Calendar.MONTH, 1);
				showReport();
			}
		});
		getView().findViewById(R.id.statsSendButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendReport();
			}
		});
		showReport();
	}

	private void showReport() {
		((TextView) getView().findViewById(R.id.statsReport)).setText(buildReport());
	}

	/**
	 * Totals of the rows dated in the month shown. Hours are stored in minutes; placements count
	 * pubqty, NULL as 1; return visits leave out notes; studies count each call once.
	 */
	private String buildReport() {
		// Cloned so that moving end leaves month alone; end is the exclusive upper bound, so a row
		// stamped exactly at the next month's first instant belongs to the next month.
		Calendar end = (Calendar) month.clone();
		end.add(Calendar.MONTH, 1);
		// The same two bounds in milliseconds feed every query below as its two selection
		// arguments.
		String[] range = {String.valueOf(month.getTimeInMillis()), String.valueOf(end.getTimeInMillis())};
		SharedPreferences prefs = getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE);

		DBControl dbc = new DBControl(getActivity());
		dbc.open("hours");
		// A month with no rows sums to NULL and comes back as 0, which the test shows as "RBC
		// hours: 0:00"; for example, 90 minutes marked 's' plus 30 with no type give 120.
		long service = total(dbc, "SELECT SUM(hours) FROM hours WHERE (hourstype='s' OR hourstype IS NULL) AND datecode>=? AND datecode<?", range);
		long rbc = total(dbc, "SELECT SUM(hours) FROM hours WHERE hourstype='r' AND datecode>=? AND datecode<?", range);
		// Study visits count here too: rows flagged True, True and False plus one NOTE give 3.
		long rvs = total(dbc, "SELECT COUNT(*) FROM returnvisits WHERE (studyflag IS NULL OR studyflag<>'NOTE') AND datecode>=? AND datecode<?", range);
		// Two True visits on refid 5 make 1 study.
		long studies = total(dbc, "SELECT COUNT(DISTINCT refid) FROM returnvisits WHERE studyflag='True' AND datecode>=? AND datecode<?", range);
		// Placement types in the order of the labels below
		String[] types = {"B", "Br", "M", "T", "V"};
		int[] labels = {R.string.stats_books_label, R.string.stats_brochures_label, R.string.stats_magazines_label,
				R.string.stats_tracts_label, R.string.stats_videos_label};
		long[] placed = new long[types.length];
		// GROUP BY yields one row per pubtype; a type not in types is skipped, and a type with no
		// row keeps its 0.
		Cursor c = dbc.queryDb("placements", "SELECT pubtype, SUM(IFNULL(pubqty,1)) FROM placements WHERE placedate>=? AND placedate<? GROUP BY pubtype", range);
		for (; !c.isAfterLast(); c.moveToNext()) {
			for (int i = 0; i < types.length; i++) {
				if (types[i].equals(c.getString(0))) placed[i] = c.getLong(1);
			}
		}
		c.close();
		dbc.close();

		// Preferences are read on every build, so a change shows on the next previous or next
		// press without reopening the screen.
		boolean combine = prefs.getBoolean("rbcCombinePref", false);
		boolean decimal = prefs.getBoolean("statsTimeFormatPref", false);
		// With combine on, 120 service minutes plus 45 RBC minutes print as one 165-minute total
		// ("2.75" in decimal), and the RBC line is left out.
		String report = String.format("%tB %tY", month, month) + "\n"
				+ getString(R.string.stats_hours_label) + ": " + timeText(combine ? service + rbc : service, decimal) + "\n";
		if (!combine) {
			report += getString(R.string.stats_rbc_label) + ": " + timeText(rbc, decimal) + "\n";
		}
		for (int i = 0; i < types.length; i++) {
			report += getString(labels[i]) + ": " + placed[i] + "\n";
		}
		return report + getString(R.string.stats_returnvisits_label) + ": " + rvs + "\n"
				+ getString(R.string.stats_studies_label) + ": " + studies;
	}

	/**
	 * Reads the single value of an aggregate query; the first argument is always "hours", whatever
	 * table the SQL names.
	 */
	private long total(DBControl dbc, String query, String[] range) {
		Cursor c = dbc.queryDb("hours", query, range);
		long value = c.getLong(0);
		c.close();
		return value;
	}

	// 135 minutes gives "2:15", or "2.25" as decimal hours
	private String timeText(long minutes, boolean decimal) {
		if (decimal) return String.format("%.2f", minutes / 60.0);
		// Integer division and a zero-padded remainder, so 45 minutes prints as "0:45" and 600 as
		// "10:00".
		return (minutes / 60) + ":" + String.format("%02d", minutes % 60);
	}

	/**
	 * reportSendChoicePref 1 sends by email; anything else asks for a number and sends an SMS.
	 */
	private void sendReport() {
		// Final so the SMS listener sends the text built when Send was pressed.
		final String report = buildReport();
		// The default of 0 picks SMS when the preference was never set.
		if (getActivity().getSharedPreferences("servicetime", Context.MODE_PRIVATE).getInt("reportSendChoicePref", 0) == 1) {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("text/plain");
			email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + String.format("%tB %tY", month, month));
			email.putExtra(Intent.EXTRA_TEXT, report);
			startReport(Intent.createChooser(email, getText(R.string.stats_sendvia_text)));
			return;
		}
		final Dialog smsDialog = new Dialog(getActivity());
		smsDialog.setContentView(R.layout.sendsms);
		smsDialog.setTitle(R.string.stats_send_button);
		smsDialog.findViewById(R.id.statssmssendbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String number = ((EditText) smsDialog.findViewById(R.id.statssmsnumber)).getText().toString().trim();
				// The dialog closes before the number is checked, so a blank entry ends with a
				// toast and Send must be pressed again.
				smsDialog.dismiss();
				if (number.length() == 0) {
					Toast.makeText(getActivity(), R.string.stats_nonumber_toast, Toast.LENGTH_SHORT).show();
				} else {
					// The number goes into an smsto URI and the report into the sms_body extra.
					startReport(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)).putExtra("sms_body", report));
				}
			}
		});
		smsDialog.findViewById(R.id.statssmscancelbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				smsDialog.dismiss();
			}
		});
		smsDialog.show();
	}

	private void startReport(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), R.string.stats_sendfailed_toast, Toast.LENGTH_SHORT).show();
		}
	}
}
