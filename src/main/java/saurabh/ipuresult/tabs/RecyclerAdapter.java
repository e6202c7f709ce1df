/*
 * Binds a list of paper results to cards in one of two modes fixed at construction. In semester
 * mode, position 0 is a summary card filled from topValues[0..2], and each later position p shows
 * data[p-1]. In search mode, every position p shows data[p] in a search card that adds a semester
 * label, and changeData can swap the list. Each paper card is styled in one of three ways: grace
 * when internal plus external differs from the total, back when credits are 0, and default
 * otherwise. A static flag lets the null-value report dialog appear once while the class stays
 * loaded.
 */
package saurabh.ipuresult.tabs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import saurabh.ipuresult.R;
import saurabh.ipuresult.util.TextUtils;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * top_item is both the view type of the summary card and its position, 0.
	 */
	private static final int top_item    = 0;
	private static final int normal_item = 1;

	private LayoutInflater inflater;


	private       String[]            topValues;
	private       List<ResultData>    data;
	/**
	 * Starts at -1 so that the row at position 0 is animated on its first bind.
	 */
	private       int                 lastpostion = -1;
	private       Context             context;
	private final boolean             issearch;
	/**
	 * Static, so it is shared by every adapter instance: once one list has shown the dialog, no
	 * other list shows it again.
	 */
	private static boolean            dialog      = false;

	// data is passed into the constructor
	public RecyclerAdapter(Context context, List<ResultData> data, @Nullable String[] topValues, boolean issearch) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.data = data;
		this.topValues = topValues;
		this.issearch = issearch;
	}

	/**
	 * Has no effect in semester mode; in search mode it replaces the list reference and redraws
	 * every row.
	 */
	public void changeData(List<ResultData> data) {
		if (issearch) {
			this.data = data;
			notifyDataSetChanged();
		}
	}

	// inflates the row layout from xml when needed
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		RecyclerView.ViewHolder holder;

		// In search mode the view type is ignored and every row becomes a SearchViewHolder, which
		// extends ViewHolder so that it goes through the same binding path.
		if (!issearch){
			if (viewType == normal_item) {
				View view = inflater.inflate(R.layout.result_item, parent, false);
				holder = new ViewHolder(view);
			} else {
				View view = inflater.inflate(R.layout.sem_top, parent, false);
				holder = new TopViewHolder(view);
			}
		} else {
			View view = inflater.inflate(R.layout.search_item,parent,false);
			holder = new SearchViewHolder(view);
		}

		return holder;
	}

	@Override
	public int getItemViewType(int position) {
		// In search mode the base implementation returns 0 for every position; this equals
		// top_item, but that does no harm because onCreateViewHolder ignores the type in that
		// mode.
		return (issearch) ? super.getItemViewType(position) : (position == top_item) ? top_item : normal_item;
	}

	private void showReportDialog() {

		dialog = true;
		// YES opens an ACTION_SENDTO mailto intent with an encoded subject; when no app handles
		// mailto, the ActivityNotFoundException is caught and a toast is shown instead.
		new AlertDialog.Builder(context).setTitle("Error!").setMessage("We are seeing some null values. would you like to report them?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent mailintent = new Intent(Intent.ACTION_SENDTO);
				String uriText = "mailto:" + Uri.encode("reports@app.example") +
						"?subject=" + Uri.encode("IPU Result App");
				Uri uri = Uri.parse(uriText);
				mailintent.setData(uri);
				try {
					context.startActivity(mailintent);
					Toast.makeText(context, "Please include roll number and brief description of error if you are reporting.", Toast.LENGTH_SHORT).show();
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "No email app found.", Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

		if (holder instanceof ViewHolder) {
			final ViewHolder itemholder = (ViewHolder) holder;

			final ResultData current;
			// The semester mode index is shifted by one because position 0 is the summary card, so
			// position 1 shows data.get(0).
			if(!issearch)
				current = data.get(position - 1);
			else
				current = data.get(position);

			// The fields are compared with the literal text "null". Rows at positions 0 to 5 never
			// raise the dialog: in semester mode the first five papers (positions 1 to 5) are
			// exempt, and in search mode the first six are.
			if ((current.paper_name.equals("null") ||
						current.paper_code.equals("null") ||
						current.paper_id.equals("null"))
						&& !dialog && position > 5) {

				dialog = true;
				showReportDialog();
			}
			itemholder.paper_id.setText(current.paper_id);
			itemholder.paper_code.setText(current.paper_code);
			itemholder.paper_name.setText(TextUtils.getCapWords(current.paper_name));

			// Holders are recycled, and an earlier tap may have expanded the name to 4 lines, so
			// each bind collapses it again.
			itemholder.paper_name.setMaxLines(1);
			itemholder.internal_marks.setText(String.valueOf(current.internal_marks));
			itemholder.external_marks.setText(String.valueOf(current.external_marks));
			itemholder.total_marks.setText(String.valueOf(current.total_marks));
			if(holder instanceof SearchViewHolder) {
				SearchViewHolder searchitemholder = (SearchViewHolder) itemholder;
				searchitemholder.semid.setText("Semester " + current.semid);
			}

			// Example: internal 20 plus external 25 gives 45, which is not the stored total of 50,
			// so the card takes grace colours and its total shows the fixed text "50*" whatever
			// the stored total is.
			if (current.internal_marks + current.external_marks != current.total_marks) {
				itemholder.total_marks.setText("50*");
				// Every coloured view is set in each branch because holders are recycled; leaving
				// one out would keep the colour of whatever row last used the holder.
				itemholder.paper_name.setTextColor(context.getResources().getColor(R.color.subject_name));
				itemholder.card.setCardBackgroundColor(context.getResources().getColor(R.color.grace_bg));
				itemholder.paper_id.setTextColor(context.getResources().getColor(R.color.grace_id));
				itemholder.bullet.setTextColor(context.getResources().getColor(R.color.grace_id));
				itemholder.paper_code.setTextColor(context.getResources().getColor(R.color.grace_id));
				itemholder.internal_marks.setTextColor(context.getResources().getColor(R.color.grace_marks));
				itemholder.external_marks.setTextColor(context.getResources().getColor(R.color.grace_marks));
				itemholder.total_marks.setTextColor(context.getResources().getColor(R.color.grace_marks));
				itemholder.credits.setTextColor(context.getResources().getColor(R.color.grace_marks));
				if(holder instanceof SearchViewHolder) {
					SearchViewHolder searchitemholder = (SearchViewHolder) itemholder;
					searchitemholder.semid.setTextColor(context.getResources().getColor(R.color.grace_id));
				}
			} else {
				// The sums agree but no credits were earned, so the card uses the back colours.
				if (current.credits == 0) {
					itemholder.card.setCardBackgroundColor(context.getResources().getColor(R.color.back_bg));
					itemholder.paper_name.setTextColor(context.getResources().getColor(R.color.card_default_bg));
					itemholder.paper_id.setTextColor(context.getResources().getColor(R.color.back_secondary));
					itemholder.bullet.setTextColor(context.getResources().getColor(R.color.back_secondary));
					itemholder.paper_code.setTextColor(context.getResources().getColor(R.color.back_secondary));
					itemholder.internal_marks.setTextColor(context.getResources().getColor(R.color.back_secondary));
					itemholder.external_marks.setTextColor(context.getResources().getColor(R.color.back_secondary));
					itemholder.total_marks.setTextColor(context.getResources().getColor(R.color.back_secondary));
					itemholder.credits.setTextColor(context.getResources().getColor(R.color.back_secondary));
					if(holder instanceof SearchViewHolder) {
						SearchViewHolder searchitemholder = (SearchViewHolder) itemholder;
						searchitemholder.semid.setTextColor(context.getResources().getColor(R.color.card_default_bg));
					}
				} else {
					itemholder.paper_name.setTextColor(context.getResources().getColor(R.color.subject_name));
					itemholder.card.setCardBackgroundColor(context.getResources().getColor(R.color.card_default_bg));
					itemholder.paper_id.setTextColor(context.getResources().getColor(R.color.paper_id_bg));
					itemholder.bullet.setTextColor(context.getResources().getColor(R.color.paper_id_bg));
					itemholder.paper_code.setTextColor(context.getResources().getColor(R.color.paper_id_bg));
					itemholder.internal_marks.setTextColor(context.getResources().getColor(R.color.paper_id_bg));
					itemholder.external_marks.setTextColor(context.getResources().getColor(R.color.paper_id_bg));
					itemholder.total_marks.setTextColor(context.getResources().getColor(R.color.paper_id_bg));
					itemholder.credits.setTextColor(context.getResources().getColor(R.color.paper_id_bg));
					if(holder instanceof SearchViewHolder) {
						SearchViewHolder searchitemholder = (SearchViewHolder) itemholder;
						searchitemholder.semid.setTextColor(context.getResources().getColor(R.color.paper_id_bg));
					}
				}
			}
			// The credits text is set after the branches; the grace branch's "50*" stays because
			// the total is not set again.
			itemholder.credits.setText(String.valueOf(current.credits));
			// A tap expands the name to four lines, animated on API 19 and above where
			// TransitionManager is available; the expansion lasts until the holder is bound again.
			itemholder.card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						TransitionManager.beginDelayedTransition(itemholder.card);
					}
					itemholder.paper_name.setMaxLines(4);
				}
			});
			startAnimation(itemholder.card, position);

		}

		// A TopViewHolder is only created in semester mode, and in that mode topValues must hold
		// at least three entries.
		if(holder instanceof TopViewHolder && !issearch) {
			TopViewHolder topitem = (TopViewHolder) holder;
			topitem.total_marks.setText(topValues[0]);
			topitem.total_perc.setText(topValues[1]+"%");
			topitem.total_credits.setText(topValues[2]);
		}
	}

	private void startAnimation(View view, int position) {
		// Only positions beyond the furthest one already animated slide in, so scrolling back does
		// not replay the effect: after positions 0 to 7 have been bound, rebinding 3 does nothing.
		// The marker is never reset, not even by changeData.
		if (position > lastpostion) {
			Animation animation= AnimationUtils.loadAnimation(context, R.anim.abc_slide_in_bottom);
			view.startAnimation(animation);
			lastpostion = position;
		}
	}


	// total number of rows
	@Override
	public int getItemCount() {
		// In semester mode one extra row is counted for the summary, so an empty list still shows
		// the summary card.
		return (issearch) ? data.size() : data.size() + 1;
	}

	/**
	 * Caches the views of one paper card; it is not private because SearchViewHolder extends it.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		TextView paper_id, paper_code, paper_name, internal_marks, external_marks, total_marks, credits, bullet;
		CardView card;

		ViewHolder(View itemView) {
			super(itemView);
			paper_id = (TextView) itemView.findViewById(R.id.paper_id);
			paper_code = (TextView) itemView.findViewById(R.id.paper_code);
			paper_name = (TextView) itemView.findViewById(R.id.subject_name);
			internal_marks = (TextView) itemView.findViewById(R.id.internal_marks);
			external_marks = (TextView) itemView.findViewById(R.id.external_marks);
			total_marks = (TextView) itemView.findViewById(R.id.total_marks);
			credits = (TextView) itemView.findViewById(R.id.credits);
			card = (CardView) itemView.findViewById(R.id.card);
			bullet = (TextView) itemView.findViewById(R.id.bullet);

		}

	}

	private class TopViewHolder extends RecyclerView.ViewHolder {
		TextView total_credits,total_perc,total_marks;
		CardView card;
		TopViewHolder(View itemView) {
			super(itemView);
			total_credits = (TextView) itemView.findViewById(R.id.total_credits);
			total_perc= (TextView) itemView.findViewById(R.id.total_perc);
			total_marks = (TextView) itemView.findViewById(R.id.sem_total_marks);
			card = (CardView) itemView.findViewById(R.id.top_card);
		}
	}

	/**
	 * Adds the semester label, which is filled and coloured only when the holder is of this type.
	 */
	private class SearchViewHolder extends ViewHolder {
		TextView semid;
		SearchViewHolder(View itemView) {
			super(itemView);
			this.semid = (TextView) itemView.findViewById(R.id.semester_id);
		}
	}
}
