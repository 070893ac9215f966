/*
 * Binds a mixed list of month markers and real orders to rows of the single layout
 * item_order_history. getView inflates a row once, caches its views in a ViewHolder kept as the
 * row's tag, and on every bind switches that row between the heading shape and the order shape.
 * Because rows are recycled, each branch must set the visibility of every view it uses. Dividers
 * depend on the caller placing each marker just before its month's orders.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Order;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Order history rows. A marker Order whose Note is "MoNtHhEaDeRoRdEr" (inserted by
 * OrderHistoryActivity) is drawn as a month heading from its CreateTime; every other Order is
 * drawn with its date, subject, note, fee, payment state and kind (new team, upgrade, renewal).
 */
public class OrderHistoryAdapter extends BaseAdapter {

	private static final String MONTH_HEADER = "MoNtHhEaDeRoRdEr";
	/**
	 * StatusCode 1 gets Order_alreadypay in blue; null and 0 get Order_Payment in red; any other
	 * value gets Order_PaymentFailure in grey.
	 */
	private static final int STATUS_PAID = 1;

	Context context;
	List<Order> orders;
	/**
	 * The formatters hold state and are used only from getView. dayFormat pads month and day to
	 * two digits, while headerFormat leaves the month unpadded after the year and 年.
	 */
	SimpleDateFormat headerFormat = new SimpleDateFormat("yyyy年M月", Locale.getDefault());
	SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());
	SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

	public OrderHistoryAdapter(Context context, List<Order> orders) {
		this.context = context;
		this.orders = orders;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getItem and getView are never reached to index it.
		return orders == null ? 0 : orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when there is none to recycle. A recycled row brings its
		// ViewHolder as its tag, so findViewById runs once per row.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_order_history, parent, false);
			holder = new ViewHolder();
			holder.month = (TextView) view.findViewById(R.id.order_history_month);
			holder.year = (TextView) view.findViewById(R.id.order_history_year);
			holder.note = (TextView) view.findViewById(R.id.order_history_note);
			holder.body = (TextView) view.findViewById(R.id.order_history_body);
			holder.state = (TextView) view.findViewById(R.id.order_history_state);
			holder.state2 = (TextView) view.findViewById(R.id.order_history_state2);
			holder.yearAndMonth = (TextView) view.findViewById(R.id.order_history_yearandmonth);
			holder.pay = (TextView) view.findViewById(R.id.order_history_pay);
			holder.line = view.findViewById(R.id.order_history_view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Order order = orders.get(position);
		if (isHeader(order)) {
			holder.yearAndMonth.setVisibility(View.VISIBLE);
			// A marker with no CreateTime shows an empty heading.
			holder.yearAndMonth.setText(order.CreateTime == null ? "" : headerFormat.format(order.CreateTime));
			// The divider is hidden as well, because a recycled row may still show it from an
			// order.
			setOrderViewsVisibility(holder, View.GONE);
			holder.line.setVisibility(View.GONE);
			return view;
		}

		holder.yearAndMonth.setVisibility(View.GONE);
		setOrderViewsVisibility(holder, View.VISIBLE);
		if (order.CreateTime != null) {
			holder.month.setText(dayFormat.format(order.CreateTime));
			holder.year.setText(yearFormat.format(order.CreateTime));
		} else {
			holder.month.setText("");
			holder.year.setText("");
		}
		holder.body.setText(order.Subject == null ? "" : order.Subject);
		holder.note.setText(order.Note == null ? "" : order.Note);
		// Two decimals after ¥, so 12.5 shows as ¥12.50. The default locale's decimal separator is
		// used.
		holder.pay.setText(String.format(Locale.getDefault(), "¥%.2f", order.Fee));

		// The null check comes first because comparing a null Integer with 0 unboxes it and
		// throws.
		if (order.StatusCode == null || order.StatusCode == 0) {
			holder.state.setText(context.getString(R.string.Order_Payment));
			holder.state.setTextColor(context.getResources().getColor(R.color.red));
		} else if (order.StatusCode == STATUS_PAID) {
			holder.state.setText(context.getString(R.string.Order_alreadypay));
			holder.state.setTextColor(context.getResources().getColor(R.color.blue));
		} else {
			holder.state.setText(context.getString(R.string.Order_PaymentFailure));
			holder.state.setTextColor(context.getResources().getColor(R.color.textgray));
		}

		// An order made before its team exists creates the team; one for an existing team buys
		// more tasks or space (upgrade) or, buying neither, extends the team's time (renewal).
		if (order.TeamId == null) {
			holder.state2.setText(context.getString(R.string.Order_new));
		} else if ((order.TaskCount != null && order.TaskCount > 0)
				|| (order.SpaceSize != null && order.SpaceSize > 0)) {
			holder.state2.setText(context.getString(R.string.Order_up));
		} else {
			holder.state2.setText(context.getString(R.string.Order_teampay));
		}

		// No line under the last order of a month.
		boolean lastOfGroup = position == orders.size() - 1 || isHeader(orders.get(position + 1));
		// position + 1 is read only when position is not the last index, so it stays in range. For
		// example, with [marker, A, B, marker, C], only A shows a line.
		holder.line.setVisibility(lastOfGroup ? View.GONE : View.VISIBLE);
		return view;
	}

	private static boolean isHeader(Order order) {
		// The constant is on the left, so an order with a null Note is simply not a marker.
		return MONTH_HEADER.equals(order.Note);
	}

	/**
	 * Leaves out yearAndMonth and line, which callers set themselves.
	 */
	private static void setOrderViewsVisibility(ViewHolder holder, int visibility) {
		holder.month.setVisibility(visibility);
		holder.year.setVisibility(visibility);
		holder.note.setVisibility(visibility);
		holder.body.setVisibility(visibility);
		holder.state.setVisibility(visibility);
		holder.state2.setVisibility(visibility);
		holder.pay.setVisibility(visibility);
	}

	static class ViewHolder {
		TextView month;
		TextView year;
		TextView note;
		TextView body;
		TextView state;
		TextView state2;
		TextView yearAndMonth;
		TextView pay;
		View line;
	}
}
