package cn.com.iosdialog;

import java.util.Calendar;
import java.util.Locale;

import android.view.View;
import android.widget.NumberPicker;

import com.cn.selnerix.R;

/**
 * Drives the date wheels of R.layout.timepicker: year, month and day NumberPickers (ids year,
 * month, day). The day wheel follows the length of the picked month; getTime() gives the picked
 * date as yyyy-MM-dd.
 */
public class WheelMain {

	/** Set by callers from ScreenInfo; the NumberPickers size themselves, so nothing reads it. */
	public int screenheight;
	private final NumberPicker year;
	private final NumberPicker month;
	private final NumberPicker day;

	/** @param mode always "date": the wheels pick a date */
	public WheelMain(View timepickerview, String mode) {
		year = (NumberPicker) timepickerview.findViewById(R.id.year);
		month = (NumberPicker) timepickerview.findViewById(R.id.month);
		day = (NumberPicker) timepickerview.findViewById(R.id.day);
	}

	/** Opens the wheels on this date; the month is zero-based, as Calendar.MONTH. */
	public void initDateTimePicker(int y, int m, int d) {
		year.setMinValue(1900);
		year.setMaxValue(2100);
		year.setValue(y);
		month.setMinValue(1);
		month.setMaxValue(12);
		month.setValue(m + 1);
		day.setMinValue(1);
		fitDays();
		day.setValue(d);
		NumberPicker.OnValueChangeListener fit = new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				fitDays();
			}
		};
		year.setOnValueChangedListener(fit);
		month.setOnValueChangedListener(fit);
	}

	private void fitDays() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year.getValue(), month.getValue() - 1, 1);
		day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public String getTime() {
		return String.format(Locale.US, "%04d-%02d-%02d", year.getValue(), month.getValue(), day.getValue());
	}
}
