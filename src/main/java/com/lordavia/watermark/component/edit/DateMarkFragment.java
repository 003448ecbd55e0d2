/*
 * Lets the user pick a date and time and offers that moment in six text formats to add as a
 * watermark. A single Calendar is the shared state: the date and time pickers each set their own
 * fields on it and then call updateDisplay, which reformats the moment into the list and the two
 * button labels. setupViews resets the Calendar to the current time before the first display.
 * Tapping a formatted line wraps it in a non-editable TextMark and passes it to the host's
 * addMark.
 */
package com.lordavia.watermark.component.edit;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lordavia.watermark.R;
import com.lordavia.watermark.adapter.BaseViewHolder;
import com.lordavia.watermark.adapter.TextAdapter;
import com.lordavia.watermark.provider.TextMark;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * DateMark
 */

public class DateMarkFragment extends BaseFragment {

    /**
     * Only the fields a picker sets are changed. All other fields, including seconds, keep their
     * earlier values.
     */
    private Calendar calendar = Calendar.getInstance();
    private TextAdapter adapter;
    private TextView dateText;
    private TextView timeText;

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // DatePicker and Calendar both count months from 0, so month passes through unchanged.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDisplay(calendar.getTimeInMillis());
        }
    };

    private void updateDisplay(long timeInMillis) {
        // List order is the locale's default date-time format first, then the five patterns in
        // array order, six items in all. For example, 14:07 renders as 14:07 under HH:mm and, in
        // an English locale, as PM 02:07 under a hh:mm.
        String[] formats = {"EEE, dd MMM yyyy a hh:mm",
                "yyyy/MM/dd EEE",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd a hh:mm",
                "yyyy/MM/dd"};
        List<String> items = new ArrayList<>();
        items.add(SimpleDateFormat.getDateTimeInstance().format(timeInMillis));
        for (String format : formats) {
            items.add(new SimpleDateFormat(format, Locale.getDefault()).format(timeInMillis));
        }

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        // The button labels show the current choice: the locale's default date format and a
        // 24-hour time.
        dateText.setText(SimpleDateFormat.getDateInstance().format(timeInMillis));
        timeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(timeInMillis));
    }

    /**
     * Create new instance of DateMarkFragment
     * @return a new instance of DateMarkFragment
     */
    public static final Fragment newInstance() {
        return new DateMarkFragment();
    }


    private void showTimePicker() {
        // The picker opens at the calendar's current hour and minute, in 24-hour mode because the
        // last argument is true.
        TimePickerDialog dialog = new TimePickerDialog(getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        updateDisplay(calendar.getTimeInMillis());
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        dialog.show();
    }

    private void showDatePicker() {
        // Starts at the currently chosen date, so repeated picks build on the previous choice.
        DatePickerDialog dialog = new DatePickerDialog(getContext(),
                dateSetListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /** {@inheritDoc} */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_date_mark;
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    protected void setupViews(Bundle savedInstanceState) {
        getActionBarCompat().setTitle(R.string.date);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = findView(R.id.list);
        adapter = new TextAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The date text is fixed, so the mark is created non-editable. Nothing happens
                // when no listener is attached.
                TextMark item = new TextMark();
                item.setEditable(false);
                item.setText(adapter.getItem(position));

                if(getListener() != null) {
                    getListener().addMark(item);
                }
            }
        });

        dateText = findView(R.id.btn_choose_date);
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        timeText = findView(R.id.btn_choose_time);
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        // Reset to the current time on each view setup, which discards any earlier choice.
        calendar.setTimeInMillis(System.currentTimeMillis());
        updateDisplay(calendar.getTimeInMillis());
    }

    @Override
    protected boolean usesFakeStatusBar() {
        // This screen never resizes the fake status bar.
        return false;
    }
}
