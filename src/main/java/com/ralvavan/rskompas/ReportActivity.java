/*
 * Lets the user set a recipient e-mail address, a start date and an end date for a report on one
 * drug, then builds a PDF in the background and hands it to an e-mail chooser. A fixed four-row
 * list drives it: ReportAdapter draws the rows and itemClicked dispatches taps by row position.
 * Two fields hold the shared state. `report` carries the e-mail and the start in millis and is
 * saved with saveReportSettings after each change. `currentDay` holds the end, kept at the last
 * millisecond of a day and held only in memory. After an export the start moves just past the old
 * end and the end moves one day on, so the next report continues where the last one stopped.
 */
package com.ralvavan.rskompas;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ralvavan.rskompas.model.Report;
import com.ralvavan.rskompas.util.DrugReporter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReportActivity extends BaseActivity {

    /**
     * Chosen from the nactiLeky list by the intent's index; the first entry of its listUzivani
     * supplies the start when none is stored.
     */
    private Lek drug;
    /**
     * End of the report range; each assignment leaves it at 23:59:59.999 of some day, and on each
     * onCreate it starts at the end of today.
     */
    private Calendar currentDay;
    /**
     * Holds the e-mail and the start (getLastReport); a start of 0 counts as unset.
     */
    private Report report;
    private SimpleDateFormat dateFormat;
    private ListView listView;
    /**
     * Every state change calls notifyDataSetChanged on it, so getView redraws the rows from
     * `report` and `currentDay`.
     */
    private BaseAdapter adapter;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        Intent incomingIntent = getIntent();
        // The extra picks the drug by its position in the list nactiLeky returns; -1 is only the
        // default when the extra is absent.
        int drugIndex = incomingIntent.getIntExtra("cisloLeku", -1);
        drug = nactiLeky(this).get(drugIndex);

        currentDay = Calendar.getInstance();
        setMaximumOfDay(currentDay);
        report = loadReportFromSettings(this);
        // Must run after `drug` is assigned, because the fallback reads drug.listUzivani to
        // replace a stored start of 0.
        report.setLastReport(getLastReportDateOrFirstUsage(report.getLastReport()));

        // Only day.month.year is shown, both in the rows and in the e-mail body.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy");

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Stays hidden until ExportReportTask runs.
        progressBar.setVisibility(View.INVISIBLE);

        listView = (ListView) findViewById(R.id.list_view);
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(1);

        // The ArrayAdapter's own item list stays empty; the rows come from the overridden getCount
        // and getView.
        adapter = new ReportAdapter(this, R.layout.row_universal);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Turns the picked date into midnight of that day, saves it as the new start at once, and
     * redraws the rows. The redraw can push the end forward (see getView row 2).
     */
    private DatePickerDialog.OnDateSetListener onBeginDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // getInstance starts at the current time; only the date fields are replaced, so
            // setMinimumOfDay has to clear the time of day.
            Calendar beginTime = Calendar.getInstance();
            beginTime.set(Calendar.YEAR, year);
            beginTime.set(Calendar.MONTH, monthOfYear);
            beginTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            setMinimumOfDay(beginTime);

            report.setLastReport(beginTime.getTimeInMillis());
            saveReportSettings(ReportActivity.this, report);

            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Sets the end to 23:59:59.999 of the picked day so that the whole day falls in the range;
     * unlike the start, it is not saved.
     */
    private DatePickerDialog.OnDateSetListener onEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            Calendar endTime = Calendar.getInstance();
            endTime.set(Calendar.YEAR, year);
            endTime.set(Calendar.MONTH, month);
            endTime.set(Calendar.DAY_OF_MONTH, day);
            setMaximumOfDay(endTime);

            currentDay = endTime;

            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Sets each time field to its smallest value, giving 00:00:00.000 on the same date in the
     * calendar's zone.
     */
    private void setMinimumOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
    }

    /**
     * Sets each time field to its largest value, giving 23:59:59.999 on the same date.
     */
    private void setMaximumOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            itemClicked(position);
        }
    };

    /**
     * Positions match the rows in ReportAdapter: 0 e-mail, 1 start, 2 end, 3 create; any other
     * position does nothing.
     */
    private void itemClicked(int position) {
        switch (position) {
            case 0:
                setEmail();
                break;
            case 1:
                setStartDate();
                break;
            case 2:
                setEndDate();
                break;
            case 3:
                // From API 23 the storage permissions are checked at runtime through the
                // dispatcher; older platforms grant them at install, so the export runs directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ReportActivityPermissionsDispatcher.getReportFileAndMailItWithCheck(this);
                } else {
                    getReportFileAndMailIt();
                }
                break;
        }
    }

    /**
     * Opens a dialog with the current address pre-filled and selected; the value is stored only
     * when OK is pressed and the text passes the pattern.
     */
    private void setEmail() {
        String okText = getResources().getString(R.string.button_ok);
        String cancelText = getResources().getString(R.string.button_cancel);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("E-mail");

        final EditText input = new EditText(this);
        input.setText(report.getEmail());
        input.selectAll();

        input.setLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        alert.setView(input);

        alert.setNegativeButton(cancelText, null);

        alert.setPositiveButton(okText, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // String.matches needs the whole text to match: one or more letters, digits or . _
                // % + -, then @, then a domain of letters, digits, dots or hyphens, then a dot and
                // 2 to 6 letters. On a mismatch a toast is shown and the old address is kept.
                boolean emailParsed = value.matches("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}");
                if (emailParsed) {
                    report.setEmail(value);
                    saveReportSettings(ReportActivity.this, report);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(ReportActivity.this, getString(R.string.report_wrong_email),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // The dialog is created before the focus listener is attached, because that listener needs
        // the dialog's window.
        final AlertDialog dialog = alert.create();

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the soft keyboard to show as soon as the field gains focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
    }

    /**
     * The picker opens on the stored start, or on the first usage date when no start is stored,
     * which is the same value row 1 shows.
     */
    private void setStartDate() {

        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(getLastReportDateOrFirstUsage(report.getLastReport()));
        DatePickerDialog mDatePicker = new DatePickerDialog(this,
                onBeginDateSetListener,
                currentTime.get(Calendar.YEAR),
                currentTime.get(Calendar.MONTH),
                currentTime.get(Calendar.DAY_OF_MONTH));
        mDatePicker.setTitle(getString(R.string.report_from));
        mDatePicker.show();
    }

    /**
     * Opens on the current end; the change arrives in onEndDateSetListener.
     */
    private void setEndDate() {
        DatePickerDialog mDatePicker = new DatePickerDialog(this,
                onEndDateSetListener,
                currentDay.get(Calendar.YEAR),
                currentDay.get(Calendar.MONTH),
                currentDay.get(Calendar.DAY_OF_MONTH));
        mDatePicker.setTitle(getString(R.string.report_to));
        mDatePicker.show();
    }

    /**
     * Called directly on older APIs and by the dispatcher once the permissions are held; each call
     * starts a new ExportReportTask.
     */
    void getReportFileAndMailIt() {
        new ExportReportTask().execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands every result to the dispatcher, which acts only on its own request code.
        ReportActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Shows the progress bar on the UI thread, builds the PDF off it in doInBackground, then sends
     * the e-mail and advances the range back on the UI thread.
     */
    private class ExportReportTask extends AsyncTask<Void, Void, Uri> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Uri doInBackground(Void... params) {
            // The range runs from the stored start to the end of currentDay, both in epoch millis,
            // read when the background work starts.
            return new DrugReporter(ReportActivity.this, drug,
                    report.getLastReport(), currentDay.getTimeInMillis()).getPdfReport();
        }

        @Override
        protected void onPostExecute(Uri pdfUri) {
            // Must come before the range is advanced, because startEmailIntent formats the current
            // start and end into the body.
            startEmailIntent(pdfUri);

            // With an end at 23:59:59.999, adding 1 ms makes the next start 00:00:00.000 of the
            // following day, so no moment is reported twice.
            report.setLastReport(currentDay.getTimeInMillis() + 1);
            // Moves the end one calendar day on, so it stays at 23:59:59.999 across a daylight
            // saving change.
            currentDay.add(Calendar.DAY_OF_MONTH, 1);
            // Only the new start is saved; the advanced end lives in currentDay alone.
            saveReportSettings(ReportActivity.this, report);
            adapter.notifyDataSetChanged();

            progressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Sends to the stored address, with the app name as subject, a body reading "<from>
         * <start> <to> <end>" with dates in dd.MM.yyyy, and the PDF attached as EXTRA_STREAM,
         * offered through a chooser.
         */
        private void startEmailIntent(Uri pdfUri) {
            String from = getResources().getString(R.string.report_from);
            String to = getResources().getString(R.string.report_to_word);
            String subject = getResources().getString(R.string.app_name);
            String fromString = dateFormat.format(report.getLastReport());
            String toString = dateFormat.format(currentDay.getTimeInMillis());
            String message = from + " " + fromString + " " + to + " " + toString;

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{report.getEmail()});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, pdfUri);
            // With ACTION_SEND, the MIME type limits the chooser to apps that accept a PDF.
            emailIntent.setType("application/pdf");

            ReportActivity.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
    }

    private class ReportAdapter extends ArrayAdapter {

        public ReportAdapter(@NonNull Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            // Fixed count; it must stay in step with the cases in itemClicked and getView.
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Reuses convertView when one is given, so every field set below has to be reset
                // for each row.
                convertView = getLayoutInflater().inflate(R.layout.row_universal, parent, false);
            }

            TextView labelTextView = (TextView) convertView.findViewById(R.id.treatmentNameLabelText);
            TextView editTextView = (TextView) convertView.findViewById(R.id.treatmentNameText);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            // Hidden by default because a recycled view may come from row 3, which makes it
            // visible.
            imageView.setVisibility(View.INVISIBLE);

            long reportLast = report.getLastReport();
            // Row 1 shows the same fallback start as the picker, so a stored 0 shows the first
            // usage date.
            long lastReportDateOrFirstUsage = getLastReportDateOrFirstUsage(reportLast);

            switch (position) {
                case 0:
                    labelTextView.setText(getString(R.string.report_email));
                    editTextView.setText(report.getEmail());
                    // The hint appears while the stored address is empty.
                    editTextView.setHint(getString(R.string.report_enter_email));
                    break;
                case 1:
                    labelTextView.setText(getResources().getString(R.string.report_from));
                    editTextView.setText(dateFormat.format(lastReportDateOrFirstUsage));
                    break;
                case 2:
                    // If the start lies after the end, the end moves to the end of the start's day,
                    // so a further bind leaves it there.
                    if (lastReportDateOrFirstUsage > currentDay.getTimeInMillis()) {
                        currentDay.setTimeInMillis(lastReportDateOrFirstUsage);
                        setMaximumOfDay(currentDay);
                    }
                    labelTextView.setText(getResources().getString(R.string.report_to));
                    editTextView.setText(dateFormat.format(currentDay.getTimeInMillis()));
                    break;
                case 3:
                    labelTextView.setText(getString(R.string.report_create));
                    // Clears any text a recycled row may carry.
                    editTextView.setText("");
                    imageView.setVisibility(View.VISIBLE);
                    break;
            }

            return convertView;
        }
    }

    /**
     * A stored start of 0 means unset, and then the millis of the first entry in drug.listUzivani
     * are returned, if that list has entries. Any nonzero input, and 0 with no drug or an empty
     * list, comes back unchanged. For example 0 with a first entry at M returns M, and a stored X
     * returns X.
     */
    private long getLastReportDateOrFirstUsage(long reportLast) {
        if (reportLast == 0) {
            if ((drug != null) && (drug.listUzivani != null) && (drug.listUzivani.size() > 0)) {
                reportLast = drug.listUzivani.get(0).millis;
            }
        }
        return reportLast;
    }


}
