/*
 * Holds one paper's result, and RecyclerAdapter in the same package reads the package-private
 * fields directly. The adapter compares internal plus external marks with total_marks to detect
 * grace, treats credits of 0 as a back, and shows semid only in search mode.
 */
package saurabh.ipuresult.tabs;

import android.support.annotation.Nullable;

public class ResultData {
	String paper_id;
	String paper_code;
	String paper_name;
	int    internal_marks;
	int    external_marks;
	int    total_marks;
	int    credits;
	int    semid;

	/**
	 * The argument order differs from the field order: semid comes fourth, before the marks.
	 */
	public ResultData(String paperid, String papercode, String papername, @Nullable int semid, int internal_marks, int external_marks, int total_marks, int credits) {
		this.paper_id = paperid;
		this.paper_code = papercode;
		this.paper_name = papername;
		this.internal_marks = internal_marks;
		this.external_marks = external_marks;
		this.total_marks = total_marks;
		this.credits = credits;
		this.semid = semid;
	}

	@Override
	public String toString() {
		return "ResultData{" +
				"paper_id='" + paper_id + '\'' +
				", paper_code='" + paper_code + '\'' +
				", paper_name='" + paper_name + '\'' +
				", internal_marks=" + internal_marks +
				", external_marks=" + external_marks +
				", total_marks=" + total_marks +
				", credits=" + credits +
				", semid=" + semid +
				'}';
	}
}
