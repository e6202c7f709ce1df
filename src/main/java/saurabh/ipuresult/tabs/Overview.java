/*
 * Shows the summary of one student on a tab: the roll number arrives as the "roll" extra of the
 * hosting activity's intent, and it also names a private SharedPreferences file from which the
 * name, college, stream, aggregate and backs count are read, with "error!" for any missing key.
 * When the stored backs count is not exactly "0", a button opens BacksActivity with the same roll;
 * otherwise the button is hidden. The header colours come from the static primary_color field,
 * which must be set before the view is created.
 */
package saurabh.ipuresult.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import saurabh.ipuresult.BacksActivity;
import saurabh.ipuresult.R;
import saurabh.ipuresult.util.SharedPreferenceKeys;
import saurabh.ipuresult.util.TextUtils;

public class Overview extends Fragment {

	/**
	 * Shared by every instance and read only in onCreateView, so a change affects only views
	 * inflated later; if it is never set, it stays 0, which as an Android colour int is fully
	 * transparent.
	 */
	public static int primary_color;

	public Overview() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.overview, container, false);
		TextView roll = (TextView) layout.findViewById(R.id.student_roll);
		TextView name = (TextView) layout.findViewById(R.id.student_name);
		TextView college = (TextView) layout.findViewById(R.id.student_college);
		TextView stream = (TextView) layout.findViewById(R.id.student_stream);
		TextView aggregate_perc = (TextView) layout.findViewById(R.id.student_aggregate_perc);
		TextView backs = (TextView) layout.findViewById(R.id.student_backs);
		TextView enrollment_header = (TextView) layout.findViewById(R.id.enrollment_header);
		TextView percentage_header = (TextView) layout.findViewById(R.id.percentage_header);
		TextView backs_header = (TextView) layout.findViewById(R.id.backs_header);
		Button back = (Button) layout.findViewById(R.id.view_backs);
		// Each student's data lives in its own preferences file whose name is the roll number, so
		// the same roll extra selects both the file and the text shown below.
		SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getIntent().getStringExtra("roll"), Context.MODE_PRIVATE);
		roll.setText(getActivity().getIntent().getStringExtra("roll"));
		name.setText(TextUtils.getCapWords(preferences.getString(SharedPreferenceKeys.STUDENT_NAME, "error!")));
		college.setText(TextUtils.getCapWords(preferences.getString(SharedPreferenceKeys.STUDENT_COLLEGE, "error!")));
		stream.setText(preferences.getString(SharedPreferenceKeys.STUDENT_STREAM, "error!"));
		// The percent sign is appended even to the fallback, so a missing aggregate shows as
		// "error!%".
		aggregate_perc.setText(preferences.getString(SharedPreferenceKeys.STUDENT_AGR, "error!")+"%");
		backs.setText(preferences.getString(SharedPreferenceKeys.STUDENT_BACKS, "error!"));
		// This is an exact string match: only the text "0" hides the button, while a missing key
		// ("error!") or any other value keeps it visible with the click listener.
		if(preferences.getString(SharedPreferenceKeys.STUDENT_BACKS, "error!").equals("0")){
			back.setVisibility(View.GONE);
		} else {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), BacksActivity.class);
					// The same roll is passed on under the same "roll" key that this fragment
					// reads from its own activity.
					intent.putExtra("roll",getActivity().getIntent().getStringExtra("roll"));
					// The options Bundle overload of startActivity needs API 16, so older devices
					// take the plain start below; the backs header is the shared element, under
					// the transition name "backs".
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						getActivity().startActivity(intent,
								ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), layout.findViewById(R.id.backs_header),
										"backs").toBundle());
					} else {
						startActivity(intent);
					}
				}
			});
		}
		enrollment_header.setTextColor(primary_color);
		percentage_header.setTextColor(primary_color);
		backs_header.setTextColor(primary_color);
		return layout;
	}
}
