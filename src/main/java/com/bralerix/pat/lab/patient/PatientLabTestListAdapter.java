/*
 * Turns a flat list of PatientLabTestRef records into an ExpandableListView where each group is
 * one calendar day and its children are that day's tests. setData stores the list, and
 * recreateTestMap rebuilds mTests, a map from group position to TestHolder that every getter and
 * view method reads. Group rows show the day and the test count, and offer a report view in a
 * WebView dialog or printing, both built from the same LabPrintBuilder HTML. Child rows show a
 * test's first measurement and how many more it has.
 */
package com.bralerix.pat.lab.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerix.pat.R;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.data.PatientLabTestRef;
import com.bralerix.pat.engine.print.HTMLPrinter;
import com.bralerix.pat.engine.print.LabPrintBuilder;
import com.bralerix.pat.engine.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PatientLabTestListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "PatientLabTestListAd";
    private Activity activity;

    /**
     * Keys run from 0 to size minus one, one per group, so get(i) works as a lookup by group
     * position.
     */
    private HashMap<Integer, TestHolder> mTests = new HashMap<>();

    private LayoutInflater inflater = null;
    private List<PatientLabTestRef> mList;

    /**
     * One day's group: the tests created that day, plus the created timestamp of the ref that
     * opened the group.
     */
    class TestHolder {
        List<PatientLabTestRef> mTests;
        Date date;
    }

    public PatientLabTestListAdapter(Activity a) {
        activity = a;
        mList = new ArrayList<>();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        if (mTests != null) {
            return mTests.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getChildrenCount(int i) {
        if (mTests != null) {
            return mTests.get(i).mTests.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int i) {
        if (mTests != null) {
            return mTests.get(i);
        } else {
            return null;
        }
    }

    @Override
    public Object getChild(int i, int i1) {
        if (mTests != null) {
            return mTests.get(i).mTests.get(i1);
        } else {
            return null;
        }
    }

    @Override
    public long getGroupId(int i) {
        return 0;
    }

    @Override
    public long getChildId(int i, int i1) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Click listeners are set on every call, not only when the row is inflated, because a recycled
     * row must act on its current groupPosition and not the one it was first built for.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean b, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.list_row_group_lab_test, null);
        }
        TextView date = view.findViewById(R.id.testDate);

        // Formats the date as a two-digit day, an abbreviated month name and a four-digit year,
        // using the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy");
        date.setText(sdf.format(mTests.get(groupPosition).date));

        TextView count = view.findViewById(R.id.txtTestCount);
        count.setText(mTests.get(groupPosition).mTests.size() + " test(s)");

        ImageView imgPrint = view.findViewById(R.id.imgPrint);
        ImageView viewReport = view.findViewById(R.id.viewReport);

        imgPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printLabTest(groupPosition);
            }
        });

        viewReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webview(createHtml(groupPosition));
            }
        });

        return view;
    }

    private void webview(String html) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        WebView webview = new WebView(activity);

        // The HTML goes in as is (not as a URL-encoded data URL, where '#' and '%' would cut or
        // garble it) with an explicit UTF-8 charset so non-ASCII text in the report renders correctly.
        webview.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);

        alertDialog.setView(webview);
        alertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The patient comes from LocalStorage at click time, and the tests and time come from the
     * group's TestHolder, so each report covers exactly one day's group.
     */
    private String createHtml(int groupPosition) {
        Patient p = LocalStorage.getInstance().getPatient();
        LabPrintBuilder builder = new LabPrintBuilder(activity);
        TestHolder holder = (TestHolder) getGroup(groupPosition);

        builder.setPatient(p)
                .setLabList(holder.mTests)
                .setTime(holder.date);
        String html = builder.toHTML(0);
        LogUtils.d(TAG, " HTML : " + html);       return html;
    }

    private void printLabTest(int groupPosition) {
        String html = createHtml(groupPosition);

        HTMLPrinter printer = new HTMLPrinter(activity);
        printer.print(html);
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean b, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_pat_lab_test, null);
        }

        // Each child shows only the first measurement of its test ref. For example, a ref with
        // three measurements shows the first one and a label reading 2 more test(s).
        List<PatientLabTestRef> tf = mTests.get(groupPosition).mTests;
        TextView test = view.findViewById(R.id.labTestRef);
        test.setText(tf.get(childPosition).getTestName());

        TextView moreText = view.findViewById(R.id.more);
        List<PatientLabTestRef.PatientLabTest> tests = tf.get(childPosition).getTests();

        // With no measurements, the param, unit, range and value views are cleared, so a recycled
        // row shows none of another test's values.
        if (tests != null && tests.size() > 0) {
            TextView param = view.findViewById(R.id.param);
            param.setText(tests.get(0).getParam());

            TextView unit = view.findViewById(R.id.unit);
            unit.setText(tests.get(0).getUnit());

            TextView rangeMin = view.findViewById(R.id.txtRangeMin);
            rangeMin.setText(tests.get(0).getRangeMin());

            TextView rangeMax = view.findViewById(R.id.txtRangeMax);
            rangeMax.setText(tests.get(0).getRangeMax());

            TextView value = view.findViewById(R.id.txtValue);
            value.setText(tests.get(0).getValue());

            if (tests.size() > 1) {
                moreText.setVisibility(View.VISIBLE);
                moreText.setText(tests.size() - 1 + " more test(s)");
            } else {
                moreText.setVisibility(View.GONE);
            }
        } else {
            for (int id : new int[]{R.id.param, R.id.unit, R.id.txtRangeMin, R.id.txtRangeMax, R.id.txtValue}) {
                ((TextView) view.findViewById(id)).setText("");
            }
            moreText.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    /**
     * Groups refs by the calendar day of getCreated, comparing year, month and day in local time
     * with the day of the previous group. Only consecutive refs merge, so input order decides the
     * grouping, and an unsorted list can give the same day several groups. Each ref that joins an
     * existing group is inserted at the front: refs A, B and C on one day, then D on the next,
     * give the groups [C, B, A] and [D].
     */
    void recreateTestMap(List<PatientLabTestRef> list) {
        mTests.clear();
        int index = 0;
        // The start of the epoch is the seed, so the first ref opens a group unless it was created
        // on that same local day. In that case no holder exists yet, and the ref is logged and
        // dropped.
        Date date = new Date(0);
        TestHolder holder = null;
        if (list != null) {
            for (PatientLabTestRef ref : list) {
                if (ref.getCreated().getYear() != date.getYear() ||
                        ref.getCreated().getMonth() != date.getMonth() ||
                        ref.getCreated().getDate() != date.getDate()) {
                    holder = new TestHolder();
                    holder.mTests = new ArrayList<>();
                    holder.mTests.add(ref);
                    holder.date = ref.getCreated();
                    mTests.put(index, holder);
                    date = ref.getCreated();
                    index++;
                } else {
                    if (holder != null) {
                        holder.mTests.add(0, ref);
                    } else {
                        LogUtils.e(TAG, "Never come here");
                    }
                }
            }
        }
    }

    /**
     * mList keeps the caller's list, but the adapter serves the grouped mTests. This method
     * doesn't call notifyDataSetChanged, so the caller must, as refresh in the fragment does.
     */
    public void setData(List<PatientLabTestRef> list) {
        mList = list;
        recreateTestMap(list);
    }
}
