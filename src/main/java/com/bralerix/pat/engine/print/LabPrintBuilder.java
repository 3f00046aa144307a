/*
 * Builds printable lab-test HTML by filling a raw-resource template with patient, doctor, date and
 * test data. Callers set inputs through the chained setters and then call toHTML. It first turns
 * each input into an HTML-escaped string held in a field. It then streams the chosen template line
 * by line, replacing every placeholder code with the matching string. The int constants, the
 * TEMPLATE_CODES array and getReplacedCode are tied together by index.
 */
package com.bralerix.pat.engine.print;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.bralerix.pat.R;
import com.bralerix.pat.engine.data.Doctor;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.data.PatientLabTestRef;
import com.bralerix.pat.engine.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LabPrintBuilder {
    private static final String TAG = "LabPrintBuilder";

    /**
     * Some data about the document
     */
    Patient mPatient;
    Date mTime;
    List<PatientLabTestRef> mLabList;
    Doctor mDoctor;
    private final Context mContext;

    /**
     * These are the code templates in the HTML
     */
    final int DOC_NAME = 0;
    final int DOC_SPL = 1;
    final int PAT_NAME = 2;
    final int TEST_DATE = 3;
    final int TEST_TABLE_CONTENT = 4;
    final int PAT_ID = 5;
    final int PAT_DETAIL = 6;
    final int PAT_ADDRESS = 7;
    final int TEST_RECEIPT = 8;
    /**
     * Each code's position must equal its constant above, because loadContent passes the array
     * index to getReplacedCode.
     */
    final String[] TEMPLATE_CODES = {"$DOC_NAME",
            "$DOC_SPL",
            "$PAT_NAME",
            "$TEST_DATE",
            "$TEST_TABLE_CONTENT",
            "$PAT_ID",
            "$PAT_DETAIL",
            "$PAT_ADDRESS",
            "$TEST_RECEIPT"};

    /**
     * String data that will be inserted into the HTML template
     */
    private String mStrDate = "";
    private String mStrDocName = "";
    private String mStrDocSpl = "";
    private String mStrLabTable = "";
    private String mStrPatName = "";
    private String mStrPatId = "";
    private String mStrPatDetail = "";
    private String mStrPatAddress = "";
    private String mStrTestReceipt = "";

    public LabPrintBuilder(Context context) {
        mContext = context;
    }

    public LabPrintBuilder setPatient(Patient patient) {
        mPatient = patient;
        return this;
    }

    public LabPrintBuilder setTime(Date time) {
        mTime = time;
        return this;
    }

    public LabPrintBuilder setLabList(List<PatientLabTestRef> lab) {
        mLabList = lab;
        return this;
    }

    public LabPrintBuilder setDoctor(Doctor doctor) {
        mDoctor = doctor;
        return this;
    }

    public static Calendar getCalendar(Date date) {
        // Wrap the date in a US-locale calendar.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    /**
     * Counts whole years: the year difference, less one when the current month is before the birth
     * month, or is the same month with an earlier day. Calendar months are zero-based, so a birth
     * month index of 7 and a current month index of 2 give diff_month 5, and a year difference of
     * 34 becomes 33. The same month with equal days keeps 34.
     */
    public static int getAge (Date dob, Date today) {

        Calendar birthDay = getCalendar(dob);
        Calendar now = getCalendar(today);

        int diff_year = now.get(Calendar.YEAR) - birthDay.get(Calendar.YEAR);
        int diff_month = birthDay.get(Calendar.MONTH) - now.get(Calendar.MONTH);
        int diff_day = birthDay.get(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH);

        // If the birthday has not yet come this year, decrement age by one year
        if (diff_month > 0 || (diff_month == 0 && diff_day > 0))
        {
            diff_year--;
        }

        return diff_year;
    }

    /**
     * Turns the inputs into the template strings. A section runs only when its input is set;
     * otherwise its field keeps its previous value, which is empty until first filled. Text from
     * the data objects passes through escapeHtml so that markup in names or values prints as text.
     */
    private void processData() {
        if (mTime != null) {
            // Formats the date as a two-digit day, a two-digit month and a four-digit year
            // separated by slashes, using the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            mStrDate = dateFormat.format(mTime);
        }

        if (mDoctor != null) {
            // escapeHtml returns "" for null input, so a null field prints as blank.
            mStrDocName = escapeHtml(mDoctor.getName());
            mStrDocSpl = escapeHtml(mDoctor.getSpeciality());
        }

        if (mPatient != null) {
            mStrPatName = escapeHtml(mPatient.getName());
            mStrPatAddress = escapeHtml(mPatient.getAddress());
            mStrPatId = escapeHtml(mPatient.getId());

            // Gender and age are separated by a non-breaking space, and age is counted against the
            // current time rather than mTime.
            mStrPatDetail = escapeHtml(String.valueOf(mPatient.getGender())) + ", &nbsp; " + getAge(mPatient.getDob(), new Date()) + " yrs";
        }

        if (mLabList != null && mLabList.size() > 0) {
            StringBuilder labTableStrBuilder = new StringBuilder();

            // Each reference with at least one test adds a bold, underlined heading row spanning
            // all three columns. It then adds one row per test: parameter, value with unit, and
            // normal range. References with a null or empty test list add nothing.
            for (PatientLabTestRef scan : mLabList) {
                List<PatientLabTestRef.PatientLabTest> list = scan.getTests();
                if (list != null && list.size() > 0) {
                    for (int index = 0; index < list.size(); index++) {
                        if (index == 0) {
                            labTableStrBuilder.append("<tr>");
                            labTableStrBuilder.append("<td colspan='3'> <u> <b>");
                            labTableStrBuilder.append(escapeHtml(String.valueOf(scan.getTestName())) + " </b> </u> </td>\n");
                            labTableStrBuilder.append("</tr> \n");
                        }

                        labTableStrBuilder.append("<tr>");
                        labTableStrBuilder.append("<td> &nbsp;&nbsp;" +
                                escapeHtml(String.valueOf(list.get(index).getParam())) + "</td> \n");
                        // A missing or empty value leaves the whole cell blank, so the unit is not
                        // printed on its own.
                        if (list.get(index).getValue() == null || list.get(index).getValue().isEmpty()) {
                            labTableStrBuilder.append("<td> &nbsp; </td> \n");
                        } else {
                            labTableStrBuilder.append("<td> " +
                                    escapeHtml(String.valueOf(list.get(index).getValue())) + " " +
                                    escapeHtml(String.valueOf(list.get(index).getUnit())) + "</td> \n");
                        }

                        // The range is shown as "min - max", for example "70 - 110", only when
                        // both ends are non-empty; if either end is missing the cell is blank.
                        if (list.get(index).getRangeMin() == null ||
                                list.get(index).getRangeMin().isEmpty() ||
                                list.get(index).getRangeMax() == null ||
                                list.get(index).getRangeMax().isEmpty()) {

                            labTableStrBuilder.append("<td> &nbsp; </td> \n");
                        } else {
                            labTableStrBuilder.append("<td> " +
                                    escapeHtml(String.valueOf(list.get(index).getRangeMin())) + " - " +
                                    escapeHtml(String.valueOf(list.get(index).getRangeMax())) + "</td> \n");
                        }
                        labTableStrBuilder.append("</tr> \n");
                    }
                }
            }
            mStrLabTable = labTableStrBuilder.toString();
        }

        // Receipt rows: one per reference that has tests, showing its name and cost. References
        // with no tests are neither listed nor added to the total.
        if (mLabList != null && mLabList.size() > 0) {
            double totalCost = 0.0;
            StringBuilder testReceiptStrBuilder = new StringBuilder();

            for (PatientLabTestRef scan : mLabList) {
                List<PatientLabTestRef.PatientLabTest> list = scan.getTests();
                if (list != null && list.size() > 0) {
                    testReceiptStrBuilder.append("<tr>");
                    testReceiptStrBuilder.append("<td> " + escapeHtml(String.valueOf(scan.getTestName())) + "</td>\n");
                    testReceiptStrBuilder.append("<td> " + scan.getCost() + "</td>\n");
                    testReceiptStrBuilder.append("</tr> \n");
                    totalCost += scan.getCost();
                }
            }

            // The total is a double, so it prints with a decimal point; costs of 200 and 350 give
            // "550.0".
            testReceiptStrBuilder.append("<tr>")
                    .append("<td> <b>TOTAL COST</b>  </td>\n")
                    .append("<td> <b>" + totalCost + " </b>  </td>\n")
                    .append("</tr>\n");

            mStrTestReceipt = testReceiptStrBuilder.toString();
        }

    }

    /**
     * Type 0 selects the lab-results template and any other value selects the receipt template.
     * All nine codes are replaced on each line in array order. Lines are joined without newlines
     * because readLine drops line terminators. If reading fails, the text read so far is returned.
     */
    private String loadContent(int type) {
        LogUtils.d(TAG, "Loading HTML content");
        Resources res = mContext.getResources();
        InputStream in_s;
        if (type == 0) {
            in_s = res.openRawResource(R.raw.labtest_general);
        } else {
            in_s = res.openRawResource(R.raw.labtest_receipt_general);
        }

        BufferedReader reader = null;
        reader = new BufferedReader(new InputStreamReader(in_s));

        // do reading, usually loop until end of file reading
        StringBuilder mLines = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                for (int index = 0; index < TEMPLATE_CODES.length; index++) {
                    line = line.replace(TEMPLATE_CODES[index], getReplacedCode(index));
                }
                mLines.append(line);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception opening file " + e);
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                //log the exception
                e.printStackTrace();
            }
        }

        LogUtils.d(TAG, "DONE loading HTML.");
        return mLines.toString();
    }

    private static String escapeHtml(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /**
     * Maps a TEMPLATE_CODES index to its prepared string; an index with no case yields an empty
     * replacement.
     */
    private String getReplacedCode(int id) {
        switch (id) {
            case DOC_NAME:
                return mStrDocName;
            case DOC_SPL:
                return mStrDocSpl;
            case PAT_NAME:
                return mStrPatName;
            case TEST_DATE:
                return mStrDate;
            case TEST_TABLE_CONTENT:
                return mStrLabTable;
            case PAT_ID:
                return mStrPatId;
            case PAT_DETAIL:
                return mStrPatDetail;
            case PAT_ADDRESS:
                return mStrPatAddress;
            case TEST_RECEIPT:
                return mStrTestReceipt;
            default:
                return "";
        }
    }

    /**
     * Prepare the data by processing these parts, after that load the sample html and replace the codes one by one
     * Returns the HTML as string
     */
    public String toHTML(int type) {
        // loadContent reads the fields that processData fills, so the order matters. A repeat call
        // re-renders from the current inputs, but an input since set to null keeps its old string.
        processData();
        return loadContent(type);
    }
}
