/*
 * Exercises the shared widgets directly on a bare Robolectric activity, with no app data. Each
 * test builds one widget and drives it through code calls, clicks or synthetic touch events. It
 * records what the widget's listener receives in a local list or array. The assertions can then
 * check both the values passed on and how often the listener was called.
 */
package com.quabevel.mobilesheetspro.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.ui.views.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The rules of the common widgets that the dialogs and screens are built from. */
@RunWith(RobolectricTestRunner.class)
public class CommonWidgetsTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void spinnerWrapperReportsUserPicksButNotPositionsSetInCode() {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[]{"a", "b", "c"}));
        SpinnerWrapper wrapper = new SpinnerWrapper(spinner);
        ArrayList<Integer> picks = new ArrayList<>();
        wrapper.setListener((w, s, position) -> picks.add(position));

        // The spinner's own callback for a position set in code is swallowed: the listener hears
        // nothing, yet the wrapper still reports 2 as selected.
        wrapper.setSelection(2, false);
        wrapper.onItemSelected(spinner, null, 2, 2);
        assertTrue(picks.isEmpty());
        assertEquals(2, wrapper.getSelectedPosition());

        // The first user pick of 1 reaches the listener. The repeat call for the same position is
        // not reported again, so picks ends as just [1].
        wrapper.onItemSelected(spinner, null, 1, 1);
        wrapper.onItemSelected(spinner, null, 1, 1);
        assertEquals(1, picks.size());
        assertEquals(1, (int) picks.get(0));
    }

    @Test
    public void numberPickerKeepsItsValueWithinBounds() {
        NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(0);
        picker.setMaxValue(5);
        // A value above the maximum is clamped: 9 with bounds 0..5 reads back as 5.
        picker.setValue(9);
        assertEquals(5, picker.getValue());

        // Increment at the maximum stays at 5 rather than wrapping; decrement then moves to 4.
        picker.findViewById(ViewIds.np__increment).performClick();
        assertEquals(5, picker.getValue());
        picker.findViewById(ViewIds.np__decrement).performClick();
        assertEquals(4, picker.getValue());

        EditText input = picker.findViewById(ViewIds.np__numberpicker_input);
        input.setText("-3");
        // Typed text is applied when the input loses focus, so calling its focus listener with
        // false stands in for leaving the field. Here "-3" is raised to the minimum, 0.
        input.getOnFocusChangeListener().onFocusChange(input, false);
        assertEquals(0, picker.getValue());
        // Text that is not a number is dropped, and the field is rewritten with the current value,
        // "0".
        input.setText("x");
        input.getOnFocusChangeListener().onFocusChange(input, false);
        assertEquals("0", input.getText().toString());
    }

    @Test
    public void itemPickerHandsOnThePickedPositionAndItemId() {
        ItemPickerDialog picker = new ItemPickerDialog(activity);
        picker.addItem(new PickerItem(10, "first", null));
        picker.addItem(new PickerItem(20, "second", null));
        int[] picked = new int[2];
        picker.setOnItemClickListener((dialog, position, id) -> {
            picked[0] = position;
            picked[1] = id;
        });
        View anchor = new View(activity);
        // The anchor is placed in the activity's content before showAt, so the popup has an
        // attached view to show against.
        activity.setContentView(anchor);
        picker.showAt(anchor);

        PopupWindow popup = picker.popup;
        ListView list = (ListView) popup.getContentView();
        // The popup's list is measured and laid out by hand so it has a size. The click then hands
        // it a freshly built view for row 1 along with id 20, the second item's id.
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 20);
        assertEquals(1, picked[0]);
        assertEquals(20, picked[1]);
        // Picking a row closes the popup as well as calling the listener.
        assertFalse(popup.isShowing());
    }

    @Test
    public void tabIndicatorTurnsPagesAndReportsATapOnTheCurrentTab() {
        ViewPager pager = new ViewPager(activity);
        // Three pages, each a plain View; getPageTitle gives the tab labels "Tab 0" to "Tab 2".
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "Tab " + position;
            }
        });
        TabPageIndicator indicator = new TabPageIndicator(activity);
        ArrayList<Integer> selected = new ArrayList<>();
        ArrayList<Integer> reselected = new ArrayList<>();
        // Page changes are heard through the indicator, which passes them on; the selected list
        // counts them.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            public void onPageSelected(int position) {
                selected.add(position);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        indicator.setOnTabReselectedListener(reselected::add);
        indicator.setViewPager(pager);

        // The indicator's first child is the row of tabs, one per page.
        LinearLayout tabs = (LinearLayout) indicator.getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("Tab 2", ((android.widget.TextView) tabs.getChildAt(2)).getText().toString());
        // Tapping the third tab turns the pager to page 2 and reports one selection. Tapping it
        // again, while it is current, reports a reselection of position 2.
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(1, selected.size());
        tabs.getChildAt(2).performClick();
        assertEquals(1, reselected.size());
        assertEquals(2, (int) reselected.get(0));
    }

    @Test
    public void rangeSeekBarKeepsTheStartBeforeTheEndAndReportsTheRangeOnRelease() {
        RangeSeekBar bar = new RangeSeekBar(activity);
        // The bar gets a parent and a 1000 by 100 layout so that touch x positions map onto its
        // width. Its range is set to 0..100 with the end at 50.
        new android.widget.FrameLayout(activity).addView(bar);
        bar.layout(0, 0, 1000, 100);
        bar.setMax(100);
        bar.setEndValue(50);
        int[] range = {-1, -1};
        ArrayList<Integer> starts = new ArrayList<>();
        bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            public void onStartValueChanged(RangeSeekBar b, int value, boolean fromUser) {
                starts.add(value);
            }

            public void onEndValueChanged(RangeSeekBar b, int value, boolean fromUser) {
            }

            public void onRangeFinished(RangeSeekBar b, int low, int high) {
                range[0] = low;
                range[1] = high;
            }
        });

        // The press near the left edge grabs the start thumb, since the start values are what
        // change. The drag to x 900 would carry the start past the end at 50, yet the last start
        // reported is 50. On release both ends of the range report 50.
        bar.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 30, 50, 0));
        bar.onTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 900, 50, 0));
        bar.onTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 900, 50, 0));
        assertEquals(50, (int) starts.get(starts.size() - 1));
        assertEquals(50, range[0]);
        assertEquals(50, range[1]);
    }
}
