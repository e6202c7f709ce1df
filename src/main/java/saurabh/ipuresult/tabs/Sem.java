/*
 * Builds one semester's result tab. getInstance stores the semester id in the fragment arguments,
 * and onCreateView reads it back, loads the paper rows and summary values through DBHelper, and
 * gives them to RecyclerAdapter in semester mode.
 */
package saurabh.ipuresult.tabs;

import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import saurabh.ipuresult.R;
import saurabh.ipuresult.util.DBHelper;

public class Sem extends Fragment {

	public static final String KEY_SEMID = "semid";

	public Sem() {}

	/**
	 * The id is kept in the arguments Bundle rather than in a field because the arguments are
	 * restored when the system recreates the fragment.
	 */
	public static Sem getInstance(int semid) {
		Sem sem = new Sem();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_SEMID, semid);
		sem.setArguments(bundle);
		return sem;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.semtab, container, false);
		RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		Bundle bundle = getArguments();
		try {
			List<ResultData> data = DBHelper.getData(getActivity(), bundle.getInt(KEY_SEMID));
			String[] topvalues = DBHelper.getTopValues(getActivity(), bundle.getInt(KEY_SEMID));
			recyclerView.setAdapter(new RecyclerAdapter(getActivity(), data, topvalues, false));
		} catch (SQLiteException e) {
			layout = inflater.inflate(R.layout.nodata, container, false);
		}

		return layout;
	}
}
